/*
 * Tests the shortcut picker activity and its dynamic-shortcut helper under Robolectric. Each
 * picker test stores devices and logs in an account, then opens the activity the way a launcher's
 * create-shortcut request would. It then presses a dialog button and checks the result the
 * activity finishes with. `open` stores the shown dialog in a field that `click` later reads, so
 * `open` must run first. The last test calls the static helper directly and compares the ids and
 * ranks of the dynamic shortcuts it leaves.
 */
package com.ixvenex.sdk.android.components.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.ixvenex.sdk.android.BoldDeviceSDK;
import com.ixvenex.sdk.android.ServiceHost;
import com.ixvenex.sdk.android.components.managers.ManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the latest dialog shown by open(). click() presses its buttons, so it is only valid
     * after an open() call.
     */
    private AlertDialog dialog;

    /**
     * Only the id, name, both flags and the Bluetooth device vary between test devices. Every
     * other argument is fixed, so each test's outcome depends on these alone.
     */
    private static BoldDeviceSDK.Device lock(long id, String name, boolean activatable, boolean gateway, BluetoothDevice ble) {
        return new BoldDeviceSDK.Device(id, name, "h" + id, activatable, 0, gateway, "{}", BoldDeviceSDK.LockedState.UNKNOWN, ble, null);
    }

    private ManagerService serviceWithLocks(BoldDeviceSDK.Device... locks) {
        // Stores the devices under the "edps_v2" key as a mutable ArrayList, then logs in account
        // 5. The picker tests list exactly these stored devices.
        ManagerService service = ServiceHost.start(null);
        service.getStorageService().update("edps_v2", new ArrayList<>(List.of(locks)));
        service.getAuthenticationManager().login(5, "token-5");
        return service;
    }

    // Starts the picker as a launcher does.
    private Activity open() {
        Activity activity = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Idling the main looper runs the posted work, so the dialog is already showing when
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return activity;
    }

    private ShadowActivity click(Activity activity, int button) {
        dialog.getButton(button).performClick();
        // The idle lets the click's handler run to completion before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    private static void assertShortcut(ShadowActivity picked, String name, String device) {
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        Intent result = picked.getResultIntent();
        assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut intent's data must end with "device=" and the lock's id, for example
        // device=3 for Garage, or device=turned for the neutral button.
        assertTrue(((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString().endsWith("device=" + device));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void okGivesTheShortcutOfTheCheckedLock() {
        serviceWithLocks(lock(3, "Garage", true, false, null), lock(1, "Back door", true, false, null),
                lock(2, null, true, false, null), lock(4, "Shed", false, true, null));

        Activity activity = open();
        ListView list = dialog.getListView();
        // Of the four locks only Back door and Garage are listed, in name order. The unnamed lock
        // 2 and the non-activatable Shed are left out, and position 0 starts checked.
        assertEquals(List.of("Back door", "Garage", 0), List.of(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getCheckedItemPosition()));
        assertEquals(2, list.getCount());
        list.setItemChecked(1, true);
        assertShortcut(click(activity, DialogInterface.BUTTON_POSITIVE), "Garage", "3");
    }

    @Test
    public void turnedCancelAndNoLockBranches() {
        ManagerService service = serviceWithLocks(lock(1, "Back door", true, false, null));

        assertShortcut(click(open(), DialogInterface.BUTTON_NEUTRAL), "Turned lock", "turned");
        assertEquals(Activity.RESULT_CANCELED, click(open(), DialogInterface.BUTTON_NEGATIVE).getResultCode());

        // After logout the dialog shows the no-locks message, and its positive button cancels
        // instead of returning a shortcut.
        service.getAuthenticationManager().logout();
        Activity activity = open();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("No locks available"));
        assertEquals(Activity.RESULT_CANCELED, click(activity, DialogInterface.BUTTON_POSITIVE).getResultCode());
    }

    @Test
    public void dynamicShortcutsFollowTheReachableActivatableLocks() {
        // Shortcut "99" is missing from the first result, so shortcuts that existed before the
        // call are not kept.
        ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, "99")
                .setShortLabel("Gone").setIntent(new Intent(Intent.ACTION_VIEW)).build());
        BluetoothDevice inRange = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        BoldDeviceSDK.Device near = lock(1, "Near", true, false, inRange);

        ShortcutActivity.createDynamicShortcuts(context, List.of(near, lock(2, "Gateway", true, true, null),
                lock(3, "Off", false, true, inRange), lock(4, "Away", true, false, null)));
        // Locks 1 and 2 get ranks 1 and 2, and the turned and nearest entries get rank 0. Off is
        // not activatable, and Away has neither a gateway flag nor a Bluetooth device, so neither
        // gets a shortcut.
        assertEquals(Map.of("1", 1, "2", 2, "turned", 0, "nearest", 0), ranks());

        ShortcutActivity.createDynamicShortcuts(context, List.of(near));
        // With a single lock, the turned and nearest shortcuts are not created either.
        assertEquals(Map.of("1", 1), ranks());
    }

    private Map<String, Integer> ranks() {
        // Mapping id to rank makes the comparisons independent of the order in which the shortcut
        // manager returns shortcuts.
        return ShortcutManagerCompat.getDynamicShortcuts(context).stream()
                .collect(Collectors.toMap(ShortcutInfoCompat::getId, ShortcutInfoCompat::getRank));
    }
}
