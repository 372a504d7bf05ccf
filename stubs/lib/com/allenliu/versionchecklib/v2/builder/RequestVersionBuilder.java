// Stand-in for versionchecklib's RequestVersionBuilder (library not served here): URL and headers of the version request.
package com.allenliu.versionchecklib.v2.builder;

import com.allenliu.versionchecklib.core.http.HttpHeaders;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

public class RequestVersionBuilder {
    private String mRequestUrl;
    private HttpHeaders mHttpHeaders;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        mRequestUrl = requestUrl;
        return this;
    }

    public RequestVersionBuilder setHttpHeaders(HttpHeaders httpHeaders) {
        mHttpHeaders = httpHeaders;
        return this;
    }

    /**
     * Nothing is sent yet: DownloadBuilder.executeMission sends the request.
     */
    public DownloadBuilder request(RequestVersionListener listener) {
        return new DownloadBuilder(mRequestUrl, mHttpHeaders, listener);
    }
}
