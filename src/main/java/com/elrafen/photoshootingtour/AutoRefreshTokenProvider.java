/*
 * Supplies the Alibaba OSS SDK with temporary credentials by fetching them from the app's own
 * server. getFederationToken sends a request carrying the stored access token, checks the reply,
 * and turns its data into an OSSFederationToken whose expiration tells the SDK when to ask again.
 */
package com.elrafen.photoshootingtour;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.elrafen.photoshootingtour.bean.STSTokenBean;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;

import java.io.IOException;
import java.util.HashMap;

public class AutoRefreshTokenProvider extends OSSFederationCredentialProvider {
    public static final String TAG = "AutoRefreshTokenProvider";
    private OSSAuthCredentialsProvider.AuthDecoder mDecoder;

    public void setDecoder(OSSAuthCredentialsProvider.AuthDecoder decoder) {
        mDecoder = decoder;
    }
    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        // The SDK calls this on its own thread and caches the token until it expires, so the STS
        // call is synchronous.
        ApiService apiService = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
        // The header is built from whatever is stored under "access_token"; the request sends an
        // empty map as its body.
        String bearerToken = String.format("Bearer %s", SharedPreferenceUtils.getString("access_token"));
        STSTokenBean bean;
        try {
            // execute() blocks this thread until the reply arrives, and body() is null when the
            // HTTP status is not successful.
            bean = apiService.getSTSToken(bearerToken, new HashMap<>()).execute().body();
        } catch (IOException e) {
            throw new ClientException(e);
        }
        // A missing body, a business code other than 200, or missing data all fail the same way,
        // so the SDK never gets partial credentials.
        if (bean == null || bean.getCode() != 200 || bean.getData() == null) {
            throw new ClientException("no STS credentials: " + bean);
        }
        STSTokenBean.DataDTO data = bean.getData();
        return new OSSFederationToken(data.getAccessKeyId(), data.getAccessKeySecret(),
                data.getSecurityToken(), data.getExpiration());
    }
}
