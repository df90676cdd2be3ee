/*
 * Holds what the BLE lock protocol talks through: the backend interface, the shared session, the
 * handshake and command managers, and a context. The constructor only stores them, so creating it
 * opens no connection and sends nothing.
 */
package com.ixvenex.sdk.android.components.ble;

import android.content.Context;

import com.ixvenex.sdk.android.components.http.SesamAPI;
import com.ixvenex.sdk.android.components.managers.AuthenticationManager;
import com.ixvenex.sdk.android.components.managers.CommandManager;
import com.ixvenex.sdk.android.components.managers.HandshakeManager;

/**
 * Speaks the lock protocol over BLE. This slice only builds and releases it.
 */
public class SesamProtocolManager {
    /**
     * The raw Retrofit interface, so its calls get no status-to-Error mapping unless wrapped with
     * SesamService.call.
     */
    private final SesamAPI sesamApi;
    /**
     * The shared session, the source of the bearer token and account id.
     */
    private final AuthenticationManager authenticationManager;
    private final HandshakeManager handshakeManager;
    private final CommandManager commandManager;
    private final Context context;

    public SesamProtocolManager(SesamAPI sesamApi, AuthenticationManager authenticationManager, HandshakeManager handshakeManager, CommandManager commandManager, Context context) {
        this.sesamApi = sesamApi;
        this.authenticationManager = authenticationManager;
        this.handshakeManager = handshakeManager;
        this.commandManager = commandManager;
        this.context = context;
    }

    public void unbind() {
    }
}
