package com.ixvenex.sdk.android.components.ble;

import com.ixvenex.sdk.android.components.managers.DeviceManager;

/**
 * Hands scanned locks to the protocol. This slice only builds and releases it.
 */
public class BLEProcessor {
    private final DeviceManager deviceManager;
    private final SesamProtocolManager sesamProtocolManager;
    private final BLEScanService scanService;

    /**
     * Takes its three parts ready built and builds none of them.
     */
    public BLEProcessor(DeviceManager deviceManager, SesamProtocolManager sesamProtocolManager, BLEScanService scanService) {
        this.deviceManager = deviceManager;
        this.sesamProtocolManager = sesamProtocolManager;
        this.scanService = scanService;
    }

    public void unbind() {
    }
}
