package com.ixvenex.sdk.android.components.managers;

import com.ixvenex.sdk.android.components.ble.BLEScanService;

/**
 * Joins the account's devices with the locks in BLE range. This slice only builds it.
 */
public class DeviceManager {
    private final EDPManager edpManager;
    private final BLEScanService scanService;
    private final AutoActivationManager autoActivationManager;
    private final AuthenticationManager authenticationManager;

    /**
     * Needs the EDP manager, the scan service, auto activation and the session built first; it
     * keeps them and builds none.
     */
    public DeviceManager(EDPManager edpManager, BLEScanService scanService, AutoActivationManager autoActivationManager, AuthenticationManager authenticationManager) {
        this.edpManager = edpManager;
        this.scanService = scanService;
        this.autoActivationManager = autoActivationManager;
        this.authenticationManager = authenticationManager;
    }
}
