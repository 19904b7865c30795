package com.zennevex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission requests. The location permission is needed to read the Wi-Fi SSID and scan
 * results.
 */
public class MyAndroidPermission {
    private static final int REQ_POSITION = 100;
    // Asked once per run: callers ask on every onResume, and the request itself pauses and
    // resumes the screen.
    private static boolean mPositionAsked = false;

    public static void ReqPositionPermission(Activity activity) {
        if (mPositionAsked || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mPositionAsked = true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_POSITION);
    }
}
