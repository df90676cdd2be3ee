/*
 * Tests ManagerService's lifecycle and its periodic background refresh. One test checks that start
 * builds every part and that onDestroy closes the storage database. Another checks that a stored
 * base URL equal to the default or lacking an http scheme is removed. Two drive the refresh
 * through WorkManager: it runs, stays scheduled once, is cancelled on logout and is retried after
 * a failure.
 */
package com.ixvenex.sdk.android.components.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvenex.sdk.android.ServiceHost;
import com.ixvenex.sdk.android.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManagerServiceTest {
    @Test
    public void startBuildsEveryPartAndDestroyReleasesThem() {
        ManagerService service = ServiceHost.start(null);

        // The binder hands back this very instance, which BackgroundRefreshWorker needs to reach
        // the managers.
        assertSame(service, ((ManagerService.LocalBinder) service.onBind(null)).getService());
        for (Object part : List.of(service.getNotificationProvider(), service.getStorageService(), service.getSesamService(),
                service.getAuthenticationManager(), service.getDeviceManager(), service.getEdpManager(), service.getHandshakeManager(),
                service.getCommandManager(), service.getBackendLogger(), service.getSesamProtocolManager(), service.getScanService(),
                service.getBleProcessor())) {
            assertNotNull(part);
        }
        // Opening the database before destroy lets isOpen false prove that onDestroy closed it.
        SQLiteDatabase database = service.getStorageService().getReadableDatabase();
        service.onDestroy();
        assertFalse(database.isOpen());
    }

    @Test
    public void defaultOrNonHttpBaseUrlIsDeletedAndTheDefaultUsed() {
        // Both values are dropped: the first is the default host without its trailing slash, the
        // second has no http scheme.
        for (String stored : new String[]{"https://api.sdkvendor.example", "localhost:8080"}) {
            ManagerService service = ServiceHost.start(stored);

            assertNull(service.getStorageService().read("base_url", null));
            // request() builds the HTTP request without sending it, so its host shows which base
            // URL the service chose.
            assertEquals("api.sdkvendor.example", service.getSesamService().getSesamAPI()
                    .getEffectiveDevicePermissions("Bearer t", 1).request().url().host());
        }
    }

    @Test
    public void scheduledRefreshRunsThroughWorkManagerAndLogoutCancelsIt() throws Exception {
        try (BackendStub backend = new BackendStub()) {
            backend.putAccount(5, "token-5", EDPManagerTest.DEVICES);
            ManagerService service = ServiceHost.start(backend.baseUrl());
            service.getAuthenticationManager().login(5, "token-5");
            List<Integer> heard = new CopyOnWriteArrayList<>();
            service.getEdpManager().onDevicesChanged(devices -> heard.add(devices.size()));
            ServiceHost.validateNetwork();

            service.scheduleBackgroundRefresh();
            // A second schedule must not add a second work; state asserts exactly one entry.
            service.scheduleBackgroundRefresh();
            // After a successful run a periodic work goes back to ENQUEUED with 0 attempts, so
            // this waits for that and for the listener's call.
            ServiceHost.idleUntil(() -> !heard.isEmpty() && state(service).equals(List.of(WorkInfo.State.ENQUEUED, 0)));
            assertEquals(List.of(3), heard);
            assertEquals(List.of(WorkInfo.State.ENQUEUED, 0), state(service));

            service.getAuthenticationManager().logout();
            ServiceHost.idleUntil(() -> state(service).get(0) == WorkInfo.State.CANCELLED);
            assertEquals(WorkInfo.State.CANCELLED, state(service).get(0));
        }
    }

    @Test
    public void failedBackgroundRefreshIsRetried() throws Exception {
        // No base URL and no login: the refresh answers NotAuthenticated, the worker returns
        // retry, and the work stays ENQUEUED with 1 attempt.
        ManagerService service = ServiceHost.start(null);
        ServiceHost.validateNetwork();

        service.scheduleBackgroundRefresh();
        ServiceHost.idleUntil(() -> state(service).equals(List.of(WorkInfo.State.ENQUEUED, 1)));
        assertEquals(List.of(WorkInfo.State.ENQUEUED, 1), state(service));
    }

    // The state and run attempts of the one periodic refresh work.
    private static List<Object> state(ManagerService service) {
        try {
            // get blocks on WorkManager's future for the infos of the refresh's unique work name.
            List<WorkInfo> infos = WorkManager.getInstance(service).getWorkInfosForUniqueWork("com.sesamsolutions.REFRESH").get();
            assertEquals(1, infos.size());
            return List.of(infos.get(0).getState(), infos.get(0).getRunAttemptCount());
        } catch (Exception e) {
            // Checked exceptions are wrapped so state can run inside the BooleanSupplier lambdas
            // given to idleUntil.
            throw new AssertionError(e);
        }
    }
}
