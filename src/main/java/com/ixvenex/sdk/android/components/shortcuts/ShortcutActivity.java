/*
 * Lets the user pick a lock and returns a home-screen shortcut for it, and also keeps the app's
 * dynamic shortcuts in line with a device list. The activity binds ManagerService, reads the
 * cached devices from its EDPManager once and unbinds. It then shows a single-choice dialog whose
 * buttons set the activity result from createShortcut, and dismissing the dialog finishes the
 * activity. createDynamicShortcuts is a static helper that removes stale dynamic shortcuts and
 * pushes one for each eligible device. It builds them with createShortcutInfo, the same builder
 * used for the pinned ones.
 */
package com.ixvenex.sdk.android.components.shortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.ixvenex.sdk.android.BoldDeviceSDK;
import com.ixvenex.sdk.android.R;
import com.ixvenex.sdk.android.components.managers.EDPManager;
import com.ixvenex.sdk.android.components.managers.ManagerService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ShortcutActivity extends AppCompatActivity {
    /**
     * Set only inside onServiceConnected; onDestroy treats null as the service never having
     * connected.
     */
    AlertDialog alertDialog;
    /**
     * Kept so onDestroy can unbind when the connection callback has not run yet.
     */
    ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ManagerService.LocalBinder binder = (ManagerService.LocalBinder)service;
                EDPManager edpManager = binder.getService().getEdpManager();
                // Only named, activatable devices are offered, sorted by name; their names and ids
                // go into two arrays with matching indexes.
                List<BoldDeviceSDK.Device> devices = edpManager.getDevices().stream()
                    .filter(d -> (d.name != null))
                    .filter(d -> d.activatable)
                    .sorted(Comparator.comparing(d -> d.name))
                    .collect(Collectors.toList());

                // Unbinds right after reading the list, so onDestroy must not unbind again once
                // the dialog exists.
                unbindService(this);

                String[] deviceNames = devices.stream().map(d -> d.name).toArray(String[]::new);
                Long[] deviceIds = devices.stream().map(d -> d.id).toArray(Long[]::new);

                DialogInterface.OnClickListener negativeListener = (dialog, id) -> setResult(RESULT_CANCELED);

                DialogInterface.OnClickListener neutralListener = (dialog, id) -> {
                        // The fixed id "turned" gives a shortcut that is not tied to any one
                        // device id.
                        Intent shortcutResultIntent = createShortcut(getApplicationContext(), "turned", "Turned lock");
                        if(shortcutResultIntent != null) {
                            setResult(RESULT_OK, shortcutResultIntent);
                        }
                        else {
                            setResult(RESULT_CANCELED);
                        }
                };

                DialogInterface.OnClickListener positiveListener = (dialog, id) -> {
                    // With choice items the first entry is preselected, so position 0 is used
                    // unless the user picks another; the empty-list dialog has no choice items, so
                    // its result is cancelled.
                    if(alertDialog.getListView() != null && alertDialog.getListView().getCheckedItemPosition() >= 0) {
                        int selectedIndex = alertDialog.getListView().getCheckedItemPosition();

                        // The index points to the same device in both arrays; a null intent means
                        // pinning is unsupported and yields RESULT_CANCELED.
                        Intent shortcutResultIntent = createShortcut(getApplicationContext(), String.valueOf(deviceIds[selectedIndex]), deviceNames[selectedIndex]);

                        setResult(shortcutResultIntent != null ? RESULT_OK : RESULT_CANCELED, shortcutResultIntent);
                    }
                    else {
                        setResult(RESULT_CANCELED);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ShortcutActivity.this);

                // An empty list gets a message instead of choice items, and its only button runs
                // the positive listener, which then cancels.
                if(deviceNames.length > 0) {
                    builder.setTitle("Select lock for shortcut")
                            .setSingleChoiceItems(deviceNames, 0, null)
                            .setNeutralButton("Turned lock", neutralListener)
                            .setPositiveButton("Ok", positiveListener)
                            .setNegativeButton("Cancel", negativeListener)
                            .setOnDismissListener(dialog -> finish());
                }
                else {
                    builder.setTitle("Select lock for shortcut")
                            .setMessage("No locks available. Please open the Keyhaven app to install a lock.")
                            .setPositiveButton("Ok", positiveListener)
                            .setOnDismissListener(dialog -> finish());
                }

                alertDialog = builder.create();

                alertDialog.show();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // BIND_AUTO_CREATE starts ManagerService if needed, so its onCreate builds the managers
        // before onServiceConnected runs.
        bindService(new Intent(this, ManagerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Not connected yet: release the binding.
        if(alertDialog == null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    private Intent createShortcut(Context context, String lockId, String lockName) {
        Intent shortcutResultIntent = null;

        // Returns null when the launcher cannot pin shortcuts, after telling the user with a
        // toast.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            shortcutResultIntent = ShortcutManagerCompat.createShortcutResultIntent(context, createShortcutInfo(context, lockId, lockName, 0));
        }
        else {
            Toast.makeText(context, "Device doesn't support creating shortcuts.", Toast.LENGTH_SHORT).show();
        }

        return  shortcutResultIntent;
    }

    private static ShortcutInfoCompat createShortcutInfo(Context context, String lockId, String lockName, int priority) {
        // The lock id is both the shortcut id and the device parameter of the view intent, which
        // requests an activate command for that device; rank sets the order among the app's
        // shortcuts.
        return new ShortcutInfoCompat.Builder(context, lockId)
                .setShortLabel(lockName)
                .setLongLabel(lockName)
                .setIcon(IconCompat.createWithResource(context, R.mipmap.button_icon_launcher_foreground))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.lockvendor.example/app?command=activate&origin=widget&device=" + lockId)))
                .setRank(priority)
                .build();
    }

    public static void createDynamicShortcuts(Context context, List<BoldDeviceSDK.Device> devices) {
        List<ShortcutInfoCompat> existingShortcuts = ShortcutManagerCompat.getDynamicShortcuts(context);

        List<String> shortcutIdsToRemove = new ArrayList<>();

        // Ids are compared against every device passed in, not only the eligible ones below; the
        // fixed "turned" and "nearest" ids never equal a numeric device id, so each call removes
        // them and only the end of this method can add them back.
        for (ShortcutInfoCompat shortcut : existingShortcuts) {
            boolean remove = true;
            for (BoldDeviceSDK.Device device : devices) {
                if (shortcut.getId().equals(String.valueOf(device.id))) {
                    remove = false;
                    break;
                }
            }
            if (remove) {
                shortcutIdsToRemove.add(shortcut.getId());
            }
        }

        ShortcutManagerCompat.removeDynamicShortcuts(context, shortcutIdsToRemove);

        int deviceCount = 0;
        for (BoldDeviceSDK.Device device : devices) {
            // Eligible means activatable and reachable over BLE or through a gateway; BLE devices
            // get rank 1 and gateway-only devices get rank 2.
            if (device.activatable && (device.ble != null || device.hasGateway)) {
                ShortcutInfoCompat shortcutInfo = createShortcutInfo(context, String.valueOf(device.id), device.name, device.ble != null ? 1 : 2);
                ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo);
                deviceCount++;
            }
        }

        // For example, an activatable BLE device 7 and a gateway device 9 give shortcuts "7" at
        // rank 1 and "9" at rank 2, a count of 2, and then both rank-0 shortcuts.
        if (deviceCount > 1) {
            // Only add shortcuts for "turned"- and "nearest"-Lock if more than one Lock is available
            ShortcutInfoCompat turnedShortcutInfo = createShortcutInfo(context, "turned", "Turned lock", 0);
            ShortcutManagerCompat.pushDynamicShortcut(context, turnedShortcutInfo);
            ShortcutInfoCompat nearestShortcutInfo = createShortcutInfo(context, "nearest", "Nearest lock", 0);
            ShortcutManagerCompat.pushDynamicShortcut(context, nearestShortcutInfo);
        }
    }
}
