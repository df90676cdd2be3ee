/*
 * A WorkManager job that refreshes the device list with listeners told. doWork runs on a worker
 * thread and binds ManagerService. The binder arrives on the main thread, where the refresh is
 * started. The worker thread blocks on a future until the refresh answers: a list means success,
 * and no list asks WorkManager to retry later.
 */
package com.ixvenex.sdk.android.components.backgroundworkers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvenex.sdk.android.components.managers.ManagerService;
import com.ixvenex.sdk.android.utils.Logger;

import java.util.concurrent.CompletableFuture;

/**
 * The periodic background refresh: binds ManagerService and refreshes the account's device list.
 */
public class BackgroundRefreshWorker extends Worker {
    public BackgroundRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.append("Background refresh");
        Context context = getApplicationContext();
        CompletableFuture<Boolean> refreshed = new CompletableFuture<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Listeners hear the refreshed list; a failed refresh answers no list.
                ((ManagerService.LocalBinder) service).getService().getEdpManager()
                        .refreshDevices(true, (devices, error) -> refreshed.complete(devices != null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service when it isn't running, so the refresh has managers
        // to use.
        context.bindService(new Intent(context, ManagerService.class), connection, Context.BIND_AUTO_CREATE);
        try {
            // join waits here on the worker thread; the answer completes the future from another
            // thread, so nothing here can deadlock on the binding callback.
            return refreshed.join() ? Result.success() : Result.retry();
        } finally {
            // Unbinding sits in finally, so the binding is released on success, on retry and when
            // join throws.
            context.unbindService(connection);
        }
    }
}
