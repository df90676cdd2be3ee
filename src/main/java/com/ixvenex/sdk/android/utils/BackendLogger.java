/*
 * Stores a context, the backend client, the session and an enabled flag for sending the SDK's log
 * to the backend; construction does no network work. The flag is final, so switching backend
 * logging needs a new instance.
 */
package com.ixvenex.sdk.android.utils;

import android.content.Context;

import com.ixvenex.sdk.android.components.http.SesamService;
import com.ixvenex.sdk.android.components.managers.AuthenticationManager;

/**
 * Sends the SDK's log to the backend when enabled. This slice only builds it.
 */
public class BackendLogger {
    private final Context context;
    private final SesamService sesamService;
    private final AuthenticationManager authenticationManager;
    private final boolean enabled;

    public BackendLogger(Context context, SesamService sesamService, AuthenticationManager authenticationManager, boolean enabled) {
        this.context = context;
        this.sesamService = sesamService;
        this.authenticationManager = authenticationManager;
        this.enabled = enabled;
    }
}
