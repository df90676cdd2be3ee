package com.ixvenex.sdk.android.components.http;

import com.ixvenex.sdk.android.BoldDeviceSDK;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The backend client. A null base URL means the default backend.
 */
public class SesamService {
    /**
     * Used when no base URL is given; it already ends in "/".
     */
    private static final String DEFAULT_BASE_URL = "https://api.sdkvendor.example/";
    private final SesamAPI sesamAPI;

    public SesamService(String baseUrl) {
        String url = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        // Retrofit takes only a base URL that ends in "/"; a stored one may have none.
        sesamAPI = new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .build()
                .create(SesamAPI.class);
    }

    public SesamAPI getSesamAPI() {
        return sesamAPI;
    }

    // Answers the body, or an error for an HTTP status other than 2xx or a failed connection.
    public static <T> void call(Call<T> call, BoldDeviceSDK.Result<T> result) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful means a 2xx status; the body of a 2xx answer may still be null.
                if (response.isSuccessful()) {
                    result.apply(response.body(), null);
                } else {
                    result.apply(null, new BoldDeviceSDK.Error("HttpError", "HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // String.valueOf gives the throwable's class and message, so the message is never
                // null.
                result.apply(null, new BoldDeviceSDK.Error("ConnectionError", String.valueOf(t)));
            }
        });
    }
}
