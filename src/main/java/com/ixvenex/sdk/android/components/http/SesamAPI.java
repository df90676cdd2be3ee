/*
 * Retrofit declaration of a single GET: an account's effective device permissions, with the bearer
 * token as Authorization header and a raw body.
 */
package com.ixvenex.sdk.android.components.http;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface SesamAPI {
    @GET("accounts/{accountId}/effective-device-permissions")
    Call<ResponseBody> getEffectiveDevicePermissions(@Header("Authorization") String bearerToken, @Path("accountId") long accountId);
}
