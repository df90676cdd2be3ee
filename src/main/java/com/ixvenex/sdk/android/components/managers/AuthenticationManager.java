package com.ixvenex.sdk.android.components.managers;

import com.ixvenex.sdk.android.BoldDeviceSDK;
import com.ixvenex.sdk.android.components.http.SesamService;
import com.ixvenex.sdk.android.components.storage.StorageService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the session (account id and access token) in storage and tells listeners when it starts
 * or ends. Signing in is the app's: it hands the session over with login.
 */
public class AuthenticationManager {
    private final SesamService sesamService;
    private final StorageService storageService;
    /**
     * CopyOnWriteArrayList lets a listener add another listener while listeners are being called;
     * the new one misses that round.
     */
    private final List<BoldDeviceSDK.Callback<Boolean>> loginListeners = new CopyOnWriteArrayList<>();

    public AuthenticationManager(SesamService sesamService, StorageService storageService) {
        this.sesamService = sesamService;
        this.storageService = storageService;
    }

    // Answers at once with the current state, then on every change.
    public void onLoginChanged(BoldDeviceSDK.Callback<Boolean> callback) {
        loginListeners.add(callback);
        // Logged in means an access token is stored; the account id is not looked at.
        callback.apply(storageService.read("access_token", null) != null);
    }

    public void login(long accountId, String accessToken) {
        storageService.update("account_id", accountId);
        storageService.update("access_token", accessToken);
        // Listeners hear true on every login, also when the same session is stored twice.
        callListeners(true);
    }

    public void logout() {
        storageService.delete("account_id");
        storageService.delete("access_token");
        callListeners(false);
    }

    /**
     * The "Bearer " prefix is what the Authorization header takes; without a stored token the
     * answer is NotAuthenticated with no value.
     */
    public void getBearerToken(BoldDeviceSDK.Result<String> result) {
        String token = storageService.read("access_token", null);
        if (token != null) {
            result.apply("Bearer " + token, null);
        } else {
            result.apply(null, new BoldDeviceSDK.Error("NotAuthenticated", "No account is logged in"));
        }
    }

    public long getAccountId() {
        // 0 when no account is stored; login stores the id as a Long, which read casts back.
        return storageService.read("account_id", 0L);
    }

    /**
     * Listeners run in the order they were added, on the caller's thread.
     */
    private void callListeners(boolean loggedIn) {
        for (BoldDeviceSDK.Callback<Boolean> listener : loginListeners) {
            listener.apply(loggedIn);
        }
    }
}
