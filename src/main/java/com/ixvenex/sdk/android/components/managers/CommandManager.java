/*
 * Holds the session, the backend client, storage and the EDP manager that lock commands draw on,
 * and only stores them when built. HandshakeManager takes the same four instances, so the stored
 * token and device list are common to both.
 */
package com.ixvenex.sdk.android.components.managers;

import com.ixvenex.sdk.android.components.http.SesamService;
import com.ixvenex.sdk.android.components.storage.StorageService;

/**
 * Sends commands to a lock. This slice only builds it.
 */
public class CommandManager {
    private final AuthenticationManager authenticationManager;
    private final SesamService sesamService;
    private final StorageService storageService;
    private final EDPManager edpManager;

    public CommandManager(AuthenticationManager authenticationManager, SesamService sesamService, StorageService storageService, EDPManager edpManager) {
        this.authenticationManager = authenticationManager;
        this.sesamService = sesamService;
        this.storageService = storageService;
        this.edpManager = edpManager;
    }
}
