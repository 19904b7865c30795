/*
 * Stands in for the phone's Wi-Fi radio, through Robolectric's WifiManager and ConnectivityManager: the networks in
 * range are those the device stand-in's radio lists (GET /air next to Common.wifiUrl: the router first, then each
 * device's access point); the phone is on the first one (the router) at start. When the app enables a network it
 * added (addNetwork + enableNetwork), the phone joins it: the connection info shows it and the radio is told (POST
 * /air), so the device whose access point was joined answers at Common.wifiUrl.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

class PhoneWifi {
    private final WifiManager wm;
    private final ShadowWifiManager sw;
    private final List<ScanResult> inRange = new ArrayList<>();
    private URL air;
    private Pair<Integer, Boolean> lastEnabled;

    PhoneWifi(Application app) {
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        sw = shadowOf(wm);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        try {
            air = new URL(new URL(System.getProperty("ifishtank.wifiUrl", "http://127.0.0.1:8088/WifiCfg/")), "/air");
            HttpURLConnection c = (HttpURLConnection) air.openConnection();
            c.setConnectTimeout(2000);
            for (String line : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] w = line.trim().split(" ");
                if (w.length == 3) inRange.add(ShadowScanResult.newInstance(w[0], w[1], "[ESS]", -50, Integer.parseInt(w[2])));
            }
        } catch (Exception e) {
            System.err.println("phone Wi-Fi: no radio at " + air + " (" + e + ")");
        }
        sw.setScanResults(inRange);
        if (!inRange.isEmpty()) {
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"" + inRange.get(0).SSID + "\"";
            wm.enableNetwork(wm.addNetwork(home), true);
            step();
        }
    }

    /** Joins the network the app enabled last, when that changed. */
    void step() {
        Pair<Integer, Boolean> enabled = sw.getLastEnabledNetwork();
        if (enabled == null || enabled.equals(lastEnabled)) return;
        lastEnabled = enabled;
        WifiConfiguration c = sw.getWifiConfiguration(enabled.first);
        if (c == null) return;
        String ssid = c.SSID.replaceAll("^\"|\"$", "");
        for (ScanResult r : inRange) {
            if (!r.SSID.equals(ssid)) continue;
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo si = shadowOf(info);
            si.setSSID(ssid);
            si.setBSSID(r.BSSID);
            si.setFrequency(r.frequency);
            si.setNetworkId(enabled.first);
            sw.setConnectionInfo(info);
            try {
                HttpURLConnection h = (HttpURLConnection) air.openConnection();
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                try (OutputStream os = h.getOutputStream()) {
                    os.write(("Ssid=" + URLEncoder.encode(ssid, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
                h.getResponseCode();
            } catch (Exception e) {
                System.err.println("phone Wi-Fi: " + e);
            }
            return;
        }
    }
}
