/*
 * Keeps a context, the shared storage and the notification provider for activating locks that come
 * in range. Its constructor only stores them, so building it reads nothing and shows nothing.
 */
package com.ixvenex.sdk.android.components.managers;

import android.content.Context;

import com.ixvenex.sdk.android.components.storage.StorageService;
import com.ixvenex.sdk.android.utils.NotificationProvider;

/**
 * Activates a lock when it comes in range. This slice only builds it.
 */
public class AutoActivationManager {
    private final Context context;
    private final StorageService storageService;
    private final NotificationProvider notificationProvider;

    public AutoActivationManager(Context context, StorageService storageService, NotificationProvider notificationProvider) {
        this.context = context;
        this.storageService = storageService;
        this.notificationProvider = notificationProvider;
    }
}
