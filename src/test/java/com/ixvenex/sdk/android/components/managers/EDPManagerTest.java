/*
 * Tests the device-list refresh against a backend stub, with a fresh stub and service per test.
 * They cover parsing the permissions JSON into Devices, storing them under edps_v2 and telling
 * listeners. They also cover failed refreshes that keep the list, two concurrent refreshes sharing
 * one request, and the list loaded on login and emptied on logout. Listener calls gather in heard,
 * a thread-safe list, because they may come from other threads.
 */
package com.ixvenex.sdk.android.components.managers;

import static com.ixvenex.sdk.android.ServiceHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvenex.sdk.android.BoldDeviceSDK;
import com.ixvenex.sdk.android.ServiceHost;
import com.ixvenex.sdk.android.components.storage.StorageService;
import com.ixvenex.sdk.android.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EDPManagerTest {
    /**
     * Three entries: a full one with id 7 and a gateway object, a bare one with id 42 and only
     * features, and id 9 unlocked; StartExample and ManagerServiceTest reuse it.
     */
    public static final String DEVICES = "[{\"permissionHash\":\"h7\",\"device\":{\"id\":7,\"name\":\"Front door\",\"features\":{\"activatable\":true},"
            + "\"actualFirmwareVersion\":12,\"gateway\":{},\"locked\":\"LOCKED\"}},"
            + "{\"permissionHash\":\"h42\",\"device\":{\"id\":42,\"features\":{\"activatable\":false}}},"
            + "{\"permissionHash\":\"h9\",\"device\":{\"id\":9,\"name\":\"Back door\",\"features\":{\"activatable\":true},\"locked\":\"UNLOCKED\"}}]";
    private BackendStub backend;
    private ManagerService service;
    private final List<Integer> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.putAccount(5, "token-5", DEVICES);
        // The stub's URL is put into storage before the service starts, so every request of the
        // test reaches the stub.
        service = ServiceHost.start(backend.baseUrl());
    }

    @After
    public void tearDown() {
        backend.close();
    }

    // Completes with the devices, or with the error.
    private CompletableFuture<Object> refresh(boolean triggerOnChangeEvent) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The error is checked first because a failed refresh passes a null list, which the
        // ArrayList copy constructor would reject.
        service.getEdpManager().refreshDevices(triggerOnChangeEvent, (devices, error) -> answer.complete(error != null ? error : new ArrayList<>(devices)));
        return answer;
    }

    @Test
    public void refreshFetchesParsesStoresAndTellsListeners() throws Exception {
        service.getAuthenticationManager().login(5, "token-5");
        // The listener is added after login, so only the refresh's announcement reaches it.
        service.getEdpManager().onDevicesChanged(devices -> heard.add(devices.size()));

        List<?> devices = (List<?>) await(refresh(true));

        BoldDeviceSDK.Device front = (BoldDeviceSDK.Device) devices.get(0);
        BoldDeviceSDK.Device bare = (BoldDeviceSDK.Device) devices.get(1);
        // Device 7 traced: name and hash come from the entry, activatable from features, firmware
        // 12 from actualFirmwareVersion, hasGateway true because a gateway object is present, and
        // LOCKED from the string.
        assertEquals(List.of(7L, "Front door", "h7", true, 12, true, BoldDeviceSDK.LockedState.LOCKED),
                List.of(front.id, front.name, front.permissionHash, front.activatable, front.firmwareVersion, front.hasGateway, front.locked));
        // Device 42 lacks a name, firmware, gateway and lock, so the parsed defaults show: the id
        // as text, firmware 0, no gateway and UNKNOWN.
        assertEquals(List.of(42L, "42", false, 0, false, BoldDeviceSDK.LockedState.UNKNOWN),
                List.of(bare.id, bare.name, bare.activatable, bare.firmwareVersion, bare.hasGateway, bare.locked));
        // Listeners hear the list after the callback, on the same thread.
        ServiceHost.idleUntil(() -> !heard.isEmpty());
        // A single call with size 3: the listener heard the whole list once.
        assertEquals(List.of(3), heard);
        // A new StorageService opens the same database file, so this checks what was stored under
        // edps_v2.
        List<BoldDeviceSDK.Device> stored = new StorageService(RuntimeEnvironment.getApplication()).read("edps_v2", null);
        assertEquals("Front door", stored.get(0).name);
    }

    @Test
    public void refreshAnswersErrorsAndKeepsTheList() throws Exception {
        // NotAuthenticated is the type getBearerToken answers when no token is stored.
        assertEquals("NotAuthenticated", ((BoldDeviceSDK.Error) await(refresh(true))).type);

        service.getAuthenticationManager().login(5, "token-5");
        // A silent refresh fills the list with three devices before the failing ones.
        await(refresh(false));
        service.getEdpManager().onDevicesChanged(devices -> heard.add(devices.size()));
        String broken = "[{\"permissionHash\":\"h\",\"device\":{\"id\":1,\"features\":{}}}]";
        backend.putAccount(5, "token-5", broken);
        // An entry the parsing can't accept, answered as InternalError.
        assertEquals("InternalError", ((BoldDeviceSDK.Error) await(refresh(true))).type);
        // The refused token's answer comes after the broken answer's thread is done with it.
        backend.putAccount(5, "token-6", broken);
        // The stub's account now expects token-6 while the session still sends token-5, and the
        // refused request comes back as HttpError.
        assertEquals("HttpError", ((BoldDeviceSDK.Error) await(refresh(true))).type);

        // All three failures left the earlier three-device list in place and called no listener.
        assertEquals(3, service.getEdpManager().getDevices().size());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void refreshesStartedTogetherShareOneRequestAndTellNoListener() throws Exception {
        service.getAuthenticationManager().login(5, "token-5");
        service.getEdpManager().onDevicesChanged(devices -> heard.add(devices.size()));
        // hold delays the stub's answer until counted down, so both refreshes start before the
        // first one answers.
        backend.hold = new CountDownLatch(1);

        CompletableFuture<Object> first = refresh(false);
        CompletableFuture<Object> second = refresh(false);
        backend.hold.countDown();

        assertEquals(3, ((List<?>) await(first)).size());
        assertEquals(3, ((List<?>) await(second)).size());
        // The stub saw a single request for the two refreshes, and both got the full list.
        assertEquals(1, backend.requests.get());
        // Both refreshes passed false, so the listener stays silent although the list was fetched.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void loginLoadsStoredDevicesOnceAndLogoutEmptiesThem() {
        // A one-device list is stored before login, as an earlier session would leave it.
        service.getStorageService().update("edps_v2", new ArrayList<>(List.of(
                new BoldDeviceSDK.Device(1, "Back door", "h1", true, 3, false, "{}", BoldDeviceSDK.LockedState.UNLOCKED, null, null))));
        service.getEdpManager().onDevicesChanged(devices -> heard.add(devices.size()));

        service.getAuthenticationManager().login(5, "token-5");
        // The repeated login with the same session must not load the list or call listeners a
        // second time.
        service.getAuthenticationManager().login(5, "token-5");
        assertEquals(1, service.getEdpManager().getDevices().size());

        service.getAuthenticationManager().logout();
        assertTrue(service.getEdpManager().getDevices().isEmpty());
        // The calls were 1 from the first login's load and 0 from logout.
        assertEquals(List.of(1, 0), heard);
    }
}
