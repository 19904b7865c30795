/*
 * Both checks read the active network from ConnectivityManager and answer false when there is none
 * or it is not connected; isWifiConnected also requires the type to be Wi-Fi, so a phone on mobile
 * data gets true only from isNetworkConnected.
 */
package com.zennevex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the phone has a network connection, and whether it is Wi-Fi.
 */
public class NetWorkUtils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null, which both callers treat the same as having no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
