// Stand-in for versionchecklib's ForceUpdateListener (library not served here): a forced update was turned down.
package com.allenliu.versionchecklib.v2.callback;

public interface ForceUpdateListener {
    void onShouldForceUpdate();
}
