/*
 * The public types of the SDK. Callback and Result carry answers back to apps, and Error is a kind
 * plus a text. Device is the value the SDK parses from the account's permissions and stores as a
 * list through StorageService. Result calls pass a value with a null error, or a null value with
 * an Error.
 */
package com.ixvenex.sdk.android;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * The SDK's public types: callbacks, errors and the devices of the account.
 */
public final class BoldDeviceSDK {
    /**
     * One-argument listener, used for instance by AuthenticationManager for the logged-in flag.
     */
    public interface Callback<T> {
        void apply(T value);
    }

    public interface Result<T> {
        void apply(T value, Error error);
    }

    /**
     * The type is a short kind that callers compare, such as HttpError, ConnectionError or
     * NotAuthenticated; the message is for people.
     */
    public static class Error {
        public final String type;
        public final String message;

        public Error(String type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    public enum LockedState {
        LOCKED, UNLOCKED, UNKNOWN
    }

    /**
     * Serializable because StorageService Java-serialises what it stores; a Device read back has
     * null ble and rssi.
     */
    public static class Device implements Serializable {
        public final long id;
        public final String name;
        public final String permissionHash;
        public final Boolean activatable;
        public final int firmwareVersion;
        public final Boolean hasGateway;
        public final String raw;
        public final LockedState locked;
        // Set by the BLE side while the lock is in range; never stored.
        public final transient BluetoothDevice ble;
        public final transient Integer rssi;

        public Device(long id, String name, String permissionHash, Boolean activatable, int firmwareVersion, Boolean hasGateway, String raw, LockedState locked, BluetoothDevice ble, Integer rssi) {
            this.id = id;
            this.name = name;
            this.permissionHash = permissionHash;
            this.activatable = activatable;
            this.firmwareVersion = firmwareVersion;
            this.hasGateway = hasGateway;
            this.raw = raw;
            this.locked = locked;
            this.ble = ble;
            this.rssi = rssi;
        }
    }
}
