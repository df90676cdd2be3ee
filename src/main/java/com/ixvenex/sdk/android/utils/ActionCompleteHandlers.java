package com.ixvenex.sdk.android.utils;

import com.ixvenex.sdk.android.BoldDeviceSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the handlers of one action that is running, and answers them all when it ends.
 */
public class ActionCompleteHandlers<T> {
    /**
     * Guarded by this object's lock.
     */
    private final List<BoldDeviceSDK.Result<T>> handlers = new ArrayList<>();

    // True when nothing was pending, so the caller starts the action.
    public synchronized boolean append(BoldDeviceSDK.Result<T> handler) {
        handlers.add(handler);
        // Two appends before an answer give true, then false; both handlers hear the one answer.
        return handlers.size() == 1;
    }

    public void success(T value) {
        // Handlers are answered outside the lock, in the order they were appended.
        for (BoldDeviceSDK.Result<T> handler : takePending()) {
            handler.apply(value, null);
        }
    }

    public void error(BoldDeviceSDK.Error error) {
        for (BoldDeviceSDK.Result<T> handler : takePending()) {
            handler.apply(null, error);
        }
    }

    public void error(String type, String message) {
        error(new BoldDeviceSDK.Error(type, message));
    }

    // The handlers are taken out before any is answered, so a handler may start the next action.
    private synchronized List<BoldDeviceSDK.Result<T>> takePending() {
        List<BoldDeviceSDK.Result<T>> pending = new ArrayList<>(handlers);
        handlers.clear();
        return pending;
    }
}
