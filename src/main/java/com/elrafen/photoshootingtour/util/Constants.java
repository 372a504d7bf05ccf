/*
 * Holds the location permission pair that screens request together at runtime.
 */
package com.elrafen.photoshootingtour.util;

import android.Manifest;

public class Constants {

    // 定位权限：登录页和工作台弹窗确认后申请
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
