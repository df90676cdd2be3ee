package com.ixvenex.sdk.android.utils;

import android.content.Context;

import com.ixvenex.sdk.android.components.storage.StorageService;

/**
 * Shows the SDK's notifications. This slice only builds it.
 */
public class NotificationProvider {
    private final Context context;
    private final StorageService storageService;

    /**
     * Needs only the context and storage, so it can be built before the managers that take it.
     */
    public NotificationProvider(Context context, StorageService storageService) {
        this.context = context;
        this.storageService = storageService;
    }
}
