// Stand-in for Espressif's com.espressif.iot.esptouch.util.TouchNetUtil (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {
    /** The six bytes of a BSSID written as hex pairs joined by ':', e.g. "aa:bb:cc:dd:ee:ff". */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }
}
