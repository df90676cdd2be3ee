/*
 * Test helpers that stand ManagerService up under Robolectric and wait for its asynchronous work.
 * start seeds storage, installs a fresh WorkManager, creates the service and registers its binder,
 * so the worker's bindService reaches this very service. Tests then mark the network validated
 * before scheduled work, and use idleUntil or await to wait for answers.
 */
package com.ixvenex.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ixvenex.sdk.android.components.managers.ManagerService;
import com.ixvenex.sdk.android.components.storage.StorageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// The host's part that Robolectric leaves out: WorkManager, the service's bind, a validated network.
public final class ServiceHost {
    public static ManagerService start(String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // The URL is written and this connection closed before the service exists, so the service
        // finds the URL in storage when it starts.
        if (baseUrl != null) {
            StorageService storage = new StorageService(app);
            storage.update("base_url", baseUrl);
            storage.unbind();
        }
        // As WorkManager.initialize does, which refuses a second test in one JVM.
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate replaces the instance on each start, so WorkManager.getInstance in the
        // service, the worker and the tests all reach this one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        ManagerService service = Robolectric.setupService(ManagerService.class);
        // Maps the service's component to its binder, so Robolectric's bindService, as in
        // BackgroundRefreshWorker, delivers this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManagerService.class), service.onBind(null));
        return service;
    }

    public static void validateNetwork() {
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network internet and validated capabilities, the state the
        // scheduled-refresh tests set before they schedule work.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), caps);
    }

    // Idles the main looper until done.
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; it returns without failing when time
        // runs out, so callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static <T> T await(CompletableFuture<T> future) throws Exception {
        // After ten seconds get throws TimeoutException, so a missing answer fails the test
        // instead of hanging it.
        return future.get(10, TimeUnit.SECONDS);
    }
}
