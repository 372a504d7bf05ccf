/*
 * Retrofit calls that fetch a URL supplied per call and return the raw body as a stream instead of
 * buffering it in memory.
 */
package com.elrafen.photoshootingtour.network.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownLoadApi {

    @Streaming
    @GET
    Call<ResponseBody> downLoadApi(@Url String url);


    /**
     * Same as above, with the map's entries appended as query parameters.
     */
    @Streaming
    @GET
    Call<ResponseBody> downLoadApi(@Url String url, @QueryMap Map<String, String> requestMap);
}
