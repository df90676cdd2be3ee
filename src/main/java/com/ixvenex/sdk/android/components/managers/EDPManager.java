/*
 * Keeps the signed-in account's devices with effective permissions, both in memory and in storage,
 * and tells registered listeners when that list changes. On login the stored list is loaded once;
 * on logout it is emptied and listeners are told. refreshDevices gets a bearer token, fetches the
 * permissions over HTTP and parses each JSON entry into a Device. It then replaces and persists
 * the cache and completes the waiting callbacks through the shared handler set. Listeners, callers
 * and callbacks all receive the same live list object, which later refreshes clear and refill.
 */
package com.ixvenex.sdk.android.components.managers;

import com.ixvenex.sdk.android.BoldDeviceSDK;
import com.ixvenex.sdk.android.components.http.SesamAPI;
import com.ixvenex.sdk.android.components.http.SesamService;
import com.ixvenex.sdk.android.components.storage.StorageService;
import com.ixvenex.sdk.android.utils.ActionCompleteHandlers;
import com.ixvenex.sdk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDPManager {
    private final AuthenticationManager authenticationManager;
    private final SesamAPI sesamApi;
    private final StorageService storageService;
    /**
     * Each registration gets a fresh random key, so the same callback registered twice is called
     * twice; no entry is ever removed here.
     */
    private final Map<UUID, BoldDeviceSDK.Callback<Collection<BoldDeviceSDK.Device>>> devicesChangedListeners = new ConcurrentHashMap<>();
    /**
     * The cache itself: getDevices, listeners and refresh callbacks all receive this exact object,
     * so its contents change under them on the next logout or refresh.
     */
    private final List<BoldDeviceSDK.Device> edpDevices = new ArrayList<>();
    private final ActionCompleteHandlers<List<BoldDeviceSDK.Device>> refreshCompleteHandlers = new ActionCompleteHandlers<>();
    /**
     * True once the stored list has been loaded for the current login, so a repeated logged-in
     * event does not append the stored devices a second time.
     */
    private boolean cacheInitialized = false;

    public EDPManager(AuthenticationManager authenticationManager, SesamService sesamService, StorageService storageService) {
        this.authenticationManager = authenticationManager;
        this.sesamApi = sesamService.getSesamAPI();
        this.storageService = storageService;

        authenticationManager.onLoginChanged(loggedIn -> {
            if(!loggedIn) {
                Logger.append("Not authenticated, clear cached devices");
                edpDevices.clear();
                callListeners();
                // Reset only after listeners have seen the empty list, so the next login reloads
                // the devices from storage.
                cacheInitialized = false;
            }
            else if(!cacheInitialized){
                cacheInitialized = true;
                // Loads the list that updateEDPDevices persisted; an empty list is the default
                // when nothing is stored.
                edpDevices.addAll(storageService.read("edps_v2", new ArrayList<BoldDeviceSDK.Device>()));
                callListeners();
            }
        });
    }

    public void onDevicesChanged(BoldDeviceSDK.Callback<Collection<BoldDeviceSDK.Device>> callback) {
        devicesChangedListeners.put(UUID.randomUUID(), callback);
    }

    public List<BoldDeviceSDK.Device> getDevices() {
        return edpDevices;
    }

    public void refreshDevices(boolean triggerOnChangeEvent, BoldDeviceSDK.Result<List<BoldDeviceSDK.Device>> callback) {
        // A request starts only when append returns true; otherwise no call is made, and the
        // callback depends on the pending refresh ending the handler set with success or error.
        if(refreshCompleteHandlers.append(callback)) {

            authenticationManager.getBearerToken((token, accessError) -> {
                if(token != null) {
                    SesamService.call(sesamApi.getEffectiveDevicePermissions(token, authenticationManager.getAccountId()), (response, callError) -> {
                        // A failed call or a null response fails the waiting callbacks and leaves
                        // the cache as it was.
                        if(callError != null || response == null) {
                            refreshCompleteHandlers.error(callError);
                            Logger.append("Error fetching devices");
                            return;
                        }

                        ArrayList<BoldDeviceSDK.Device> fetchedDevices = new ArrayList<>();

                        try {
                            JSONArray edps = new JSONArray(new String(response.bytes()));

                            for (int i = 0; i < edps.length(); i++) {
                                JSONObject edp = edps.getJSONObject(i);
                                long id = edp.getJSONObject("device").getLong("id");
                                // Optional fields fall back: a device with id 42 and no name is
                                // named "42", and a missing firmware version becomes 0.
                                String name = edp.getJSONObject("device").has("name") ? edp.getJSONObject("device").getString("name") : String.valueOf(id);
                                // Required: a missing features object or activatable flag throws,
                                // which fails the whole refresh.
                                Boolean activatable = edp.getJSONObject("device").getJSONObject("features").getBoolean("activatable");
                                // Only the presence of a gateway key matters, not its content.
                                Boolean hasGateway = edp.getJSONObject("device").has("gateway");
                                int firmwareVersion = edp.getJSONObject("device").has("actualFirmwareVersion") ? edp.getJSONObject("device").getInt("actualFirmwareVersion") : 0;
                                String permissionHash = edp.getString("permissionHash");
                                String raw = edp.toString();

                                // The locked string must exactly match a LockedState constant
                                // name, or valueOf throws; an absent key gives UNKNOWN.
                                BoldDeviceSDK.LockedState locked = edp.getJSONObject("device").has("locked") ? BoldDeviceSDK.LockedState.valueOf(edp.getJSONObject("device").getString("locked")) : BoldDeviceSDK.LockedState.UNKNOWN;

                                fetchedDevices.add(new BoldDeviceSDK.Device(id, name, permissionHash, activatable, firmwareVersion, hasGateway, raw, locked,null, null));
                            }
                        } catch(Exception e) {
                            refreshCompleteHandlers.error("InternalError", "Could not parse edp devices");
                            Logger.append("Could not convert edp devices to json: " + e);
                            return;
                        }


                        // The cache is replaced and stored before the callbacks run, so they
                        // receive the new list; listeners are told only when the caller asks for
                        // it.
                        updateEDPDevices(fetchedDevices);
                        refreshCompleteHandlers.success(edpDevices);
                        if(triggerOnChangeEvent) {
                            callListeners();
                        }
                        Logger.append("EDPManager: " + edpDevices.size() + " devices found");
                    });
                }
                else {
                    refreshCompleteHandlers.error(accessError);
                }
            });
        }
        else {
            Logger.append("Refresh in progress, wait for completion");
        }
    }

    private void callListeners() {
        for (BoldDeviceSDK.Callback<Collection<BoldDeviceSDK.Device>> listener : devicesChangedListeners.values()) {
            listener.apply(edpDevices);
        }
    }

    //Replaces the cached EDPs with the given list and persists them.
    private void updateEDPDevices(List<BoldDeviceSDK.Device> edps) {
        // A null argument leaves both memory and storage untouched.
        if(edps != null) {
            edpDevices.clear();
            edpDevices.addAll(edps);
            storageService.update("edps_v2", edpDevices);
        }
    }
}
