// Stand-in for versionchecklib's RequestVersionListener (library not served here): the answer of the version request.
package com.allenliu.versionchecklib.v2.callback;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {
    /**
     * Called on the main thread with the response body; a non-null UIData means "offer an update".
     */
    UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result);

    void onRequestVersionFailure(String message);
}
