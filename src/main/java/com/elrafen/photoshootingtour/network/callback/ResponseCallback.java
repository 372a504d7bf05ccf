package com.elrafen.photoshootingtour.network.callback;

/**
 * Result of RetrofitUtils.executeAsync, delivered on the main thread. The body is never null.
 */
public interface ResponseCallback<T> {

    void onSuccess(T body);

    void onFailure(Throwable t);
}
