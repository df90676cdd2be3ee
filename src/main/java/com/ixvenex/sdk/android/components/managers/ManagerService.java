/*
 * Android bound service that builds the SDK's storage, HTTP, authentication, device, handshake,
 * command, BLE and logging components in onCreate. It hands them out through getters to clients
 * bound in the same process via LocalBinder. The components are created in dependency order, each
 * receiving ones built before it. A login listener cancels the periodic background refresh on
 * sign-out, while scheduleBackgroundRefresh enqueues that refresh under the same unique work name.
 * onDestroy releases the protocol, BLE and storage components.
 */
package com.ixvenex.sdk.android.components.managers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixvenex.sdk.android.components.backgroundworkers.BackgroundRefreshWorker;
import com.ixvenex.sdk.android.components.ble.BLEProcessor;
import com.ixvenex.sdk.android.components.ble.BLEScanService;
import com.ixvenex.sdk.android.components.ble.SesamProtocolManager;
import com.ixvenex.sdk.android.components.http.SesamService;
import com.ixvenex.sdk.android.components.storage.StorageService;
import com.ixvenex.sdk.android.utils.BackendLogger;
import com.ixvenex.sdk.android.utils.Logger;
import com.ixvenex.sdk.android.utils.NotificationProvider;

import java.util.concurrent.TimeUnit;

public class ManagerService extends Service {
    /**
     * Returned for every bind request; clients cast it to LocalBinder to reach this instance
     * directly, which works only for callers in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private NotificationProvider notificationProvider;
    private StorageService storageService;
    private SesamService sesamService;
    private BLEScanService scanService;
    private SesamProtocolManager sesamProtocolManager;
    private AuthenticationManager authenticationManager;
    private DeviceManager deviceManager;
    private EDPManager edpManager;
    private HandshakeManager handshakeManager;
    private CommandManager commandManager;
    private BackendLogger backendLogger;
    private BLEProcessor bleProcessor;
    /**
     * Unique work name shared by scheduleBackgroundRefresh and removeBackgroundRefresh, so
     * scheduling keeps a single job and cancelling reaches that job.
     */
    private final String BACKGROUND_REFRESH_WORK_NAME = "com.sesamsolutions.REFRESH";

    @Override
    public IBinder onBind(Intent intent) {
        Logger.append("ManagerService: onBind()");
        return binder;
    }

    public class LocalBinder extends Binder {
        public ManagerService getService() {
            return ManagerService.this;
        }
    }

    private String getBaseUrlFromStorage() {
        // Null when nothing is stored, and SesamService then receives null.
        String baseUrl = storageService.read("base_url", null);

        if (baseUrl != null) {
            // A stored value equal to one fixed default address, or one without "http" in it, is
            // deleted from storage and treated as absent.
            if (baseUrl.equals("https://api.sdkvendor.example") || !baseUrl.contains("http")) {
                storageService.delete("base_url");
                baseUrl = null;
            }
        }
        return baseUrl;
    }

    private void removeBackgroundRefresh(Context context){
        Logger.append("Remove background refresh jobs");
        WorkManager
                .getInstance(context)
                .cancelUniqueWork(BACKGROUND_REFRESH_WORK_NAME);
    }

    @Override
    public void onCreate() {
        Logger.append("ManagerService onCreate");

        // Storage is created first because the notification provider, the base URL lookup and most
        // managers read from it.
        storageService = new StorageService(this);
        notificationProvider = new NotificationProvider(this, storageService);
        sesamService = new SesamService(getBaseUrlFromStorage());
        authenticationManager = new AuthenticationManager(sesamService, storageService);
        // EDPManager must exist before the handshake, command and device managers, which each take
        // it; its constructor also registers its own login listener on the authentication manager.
        edpManager = new EDPManager(authenticationManager, sesamService, storageService);
        handshakeManager = new HandshakeManager(authenticationManager, sesamService, storageService, edpManager);
        commandManager = new CommandManager(authenticationManager, sesamService, storageService, edpManager);
        sesamProtocolManager = new SesamProtocolManager(sesamService.getSesamAPI(), authenticationManager, handshakeManager, commandManager, this);
        scanService = new BLEScanService(this);
        deviceManager = new DeviceManager(edpManager, scanService, new AutoActivationManager(this, storageService, notificationProvider), authenticationManager);
        bleProcessor = new BLEProcessor(deviceManager, sesamProtocolManager, scanService);
        backendLogger = new BackendLogger(this, sesamService, authenticationManager, false);

        // Sign-out cancels the unique periodic refresh; signing in does not reschedule it, which
        // needs a call to scheduleBackgroundRefresh.
        authenticationManager.onLoginChanged((signedIn) -> {
            if (!signedIn) {
                removeBackgroundRefresh(this);
            }

        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.append("ManagerService onDestroy");
        // Releases the protocol manager, BLE processor, scan service and storage before the
        // framework teardown runs.
        sesamProtocolManager.unbind();
        bleProcessor.unbind();
        scanService.unBind();
        storageService.unbind();

        super.onDestroy();
    }

    public void scheduleBackgroundRefresh(){
        Logger.append("Schedule background refresh");
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Runs BackgroundRefreshWorker every 9 hours, and only while a network connection is
        // available.
        PeriodicWorkRequest refreshWork = new PeriodicWorkRequest.Builder(BackgroundRefreshWorker.class, 9, TimeUnit.HOURS).setConstraints(constraints).build();
        WorkManager
                .getInstance(this)
                .enqueueUniquePeriodicWork(BACKGROUND_REFRESH_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, refreshWork);
    }

    /**
     * These getters return null until onCreate has run, because every field except the binder is
     * assigned there.
     */
    @SuppressWarnings("WeakerAccess")
    public NotificationProvider getNotificationProvider() { return notificationProvider; }

    @SuppressWarnings("WeakerAccess")
    public StorageService getStorageService() { return storageService; }

    @SuppressWarnings("WeakerAccess")
    public SesamService getSesamService() { return sesamService; }

    @SuppressWarnings("WeakerAccess")
    public AuthenticationManager getAuthenticationManager() { return authenticationManager; }

    @SuppressWarnings("WeakerAccess")
    public DeviceManager getDeviceManager() { return deviceManager; }

    @SuppressWarnings("WeakerAccess")
    public EDPManager getEdpManager() { return edpManager; }

    @SuppressWarnings("WeakerAccess")
    public HandshakeManager getHandshakeManager() { return handshakeManager; }

    @SuppressWarnings("WeakerAccess")
    public CommandManager getCommandManager() { return commandManager; }

    @SuppressWarnings("WeakerAccess")
    public BackendLogger getBackendLogger() { return backendLogger; }

    @SuppressWarnings("WeakerAccess")
    public SesamProtocolManager getSesamProtocolManager() { return sesamProtocolManager; }

    @SuppressWarnings("WeakerAccess")
    public BLEScanService getScanService() { return scanService; }

    @SuppressWarnings("WeakerAccess")
    public BLEProcessor getBleProcessor() { return bleProcessor; }
}
