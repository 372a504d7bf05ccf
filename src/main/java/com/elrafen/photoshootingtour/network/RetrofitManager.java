package com.elrafen.photoshootingtour.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance of the app. MyApplication sets the base URL (it must end with
 * "/", see ApiService); the beans are read from JSON with Gson.
 */
public class RetrofitManager {
    public static final String TAG = "RetrofitManager";

    private static final RetrofitManager INSTANCE = new RetrofitManager();

    private Retrofit mRetrofit;

    private RetrofitManager() {
    }

    public static RetrofitManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setBaseUrl(String baseUrl) {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public synchronized Retrofit getRetrofit() {
        // No default host: a call before setBaseUrl would otherwise go to a made-up address.
        if (mRetrofit == null) {
            throw new IllegalStateException("base url not set");
        }
        return mRetrofit;
    }
}
