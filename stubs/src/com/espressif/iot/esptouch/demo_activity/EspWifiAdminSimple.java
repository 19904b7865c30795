// Stand-in for com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple (from Espressif's esptouch demo app, not served by any registry).
package com.espressif.iot.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Reads the Wi-Fi network the phone is on from Android's WifiManager; connected means it has a BSSID. */
public class EspWifiAdminSimple {
    private final WifiManager mWifiManager;

    public EspWifiAdminSimple(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiInfo connectedInfo() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info != null && info.getBSSID() != null ? info : null;
    }

    /** The SSID without the quotes Android puts around it, or null when not connected. */
    public String getWifiConnectedSsid() {
        WifiInfo info = connectedInfo();
        if (info == null)
            return null;
        String ssid = info.getSSID();
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** The BSSID of the access point, or null when not connected. */
    public String getWifiConnectedBssid() {
        WifiInfo info = connectedInfo();
        return info != null ? info.getBSSID() : null;
    }
}
