package com.elrafen.photoshootingtour.network.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Bodies come back as a plain String, so the Retrofit instance needs a converter that produces
 * String.
 */
public interface StringApi {

    /**
     * Executes Get request with optional set of query parameters
     *
     * @param url - final URL
     * @param requestMap set of key-value parameters
     * @return ServiceMethod call
     */
    @GET
    Call<String> executeGet(@Url String url, @QueryMap Map<String, String> requestMap);

    @GET
    Call<String> executeGet(@Url String url);


    /**
     * Executes POST request with Field data
     *
     * @param url - final URL
     * @param fieldMap - fields
     * @return ServiceMethod call
     */
    @POST
    @FormUrlEncoded
    Call<String> executePost(@Url String url, @FieldMap Map<String, String> fieldMap);

    @POST
    Call<String> executePost(@Url String url);

}
