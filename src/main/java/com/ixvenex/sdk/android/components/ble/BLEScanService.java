package com.ixvenex.sdk.android.components.ble;

import android.content.Context;

/**
 * Scans for locks in BLE range. This slice only builds and releases it.
 */
public class BLEScanService {
    private final Context context;

    /**
     * Keeps the context it is given; it builds nothing.
     */
    public BLEScanService(Context context) {
        this.context = context;
    }

    public void unBind() {
    }
}
