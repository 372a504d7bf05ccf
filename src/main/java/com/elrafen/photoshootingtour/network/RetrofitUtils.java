package com.elrafen.photoshootingtour.network;

import android.os.Handler;
import android.os.Looper;

import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitUtils {
    public static final String TAG = "RetrofitUtils";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs the call on OkHttp's threads and hands the result to the main thread, where every
     * caller touches its views. The server tells errors by the "code" of its JSON (e.g. 401 in an
     * HTTP 200 answer), so any parsed body goes to onSuccess; an HTTP error or an empty body goes
     * to onFailure, so onSuccess never sees null.
     */
    public static <T> void executeAsync(Call<T> call, final ResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                final T body = response.body();
                if (response.isSuccessful() && body != null) {
                    MAIN_HANDLER.post(() -> callback.onSuccess(body));
                } else {
                    fail(new IOException("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                fail(t);
            }

            private void fail(Throwable t) {
                Utils.logW(TAG, "request " + call.request().url() + " failed: " + t);
                MAIN_HANDLER.post(() -> callback.onFailure(t));
            }
        });
    }
}
