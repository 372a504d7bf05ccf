package com.elrafen.photoshootingtour;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

/**
 * Federation credential provider for the OSS client. The decoder passed to setDecoder is only
 * stored here and is never read in this class.
 */
public class AutoRefreshTokenProvider extends OSSFederationCredentialProvider {
    public static final String TAG = "AutoRefreshTokenProvider";
    private OSSAuthCredentialsProvider.AuthDecoder mDecoder;

    public void setDecoder(OSSAuthCredentialsProvider.AuthDecoder decoder) {
        mDecoder = decoder;
    }
    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        return null;
    }
}
