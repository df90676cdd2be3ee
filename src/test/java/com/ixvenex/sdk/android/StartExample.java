/*
 * A walk-through against a backend stub that prints what an app would see and asserts nothing. It
 * seeds account 5 with the test device list, starts the service on the stub's URL, logs in,
 * refreshes and prints each device. It then schedules the background refresh, opens the shortcut
 * activity and prints each lock its picker dialog offers.
 */
package com.ixvenex.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixvenex.sdk.android.components.managers.EDPManagerTest;
import com.ixvenex.sdk.android.components.managers.ManagerService;
import com.ixvenex.sdk.android.components.shortcuts.ShortcutActivity;
import com.ixvenex.sdk.android.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CompletableFuture;

// The README's start: the host's part and what an app does, printed. It asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // try-with-resources closes the stub at the end, even when a step throws.
        try (BackendStub backend = new BackendStub()) {
            backend.putAccount(5, "token-5", EDPManagerTest.DEVICES);
            ManagerService service = ServiceHost.start(backend.baseUrl());
            // The refresh below depends on this session; without it the answer carries an error
            // and no list to loop over.
            service.getAuthenticationManager().login(5, "token-5");

            CompletableFuture<List<BoldDeviceSDK.Device>> refreshed = new CompletableFuture<>();
            service.getEdpManager().refreshDevices(true, (devices, error) -> refreshed.complete(devices));
            for (BoldDeviceSDK.Device device : ServiceHost.await(refreshed)) {
                System.out.println("Device " + device.id + " " + device.name + ": activatable " + device.activatable + ", " + device.locked);
            }
            service.scheduleBackgroundRefresh();
            System.out.println("Background refresh scheduled");

            // The activity is built for the create-shortcut intent, and idling the main looper
            // lets it show its dialog before the list is read.
            Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
            shadowOf(Looper.getMainLooper()).idle();
            ListView locks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < locks.getCount(); i++) {
                System.out.println("Picker offers " + locks.getItemAtPosition(i));
            }
        }
    }
}
