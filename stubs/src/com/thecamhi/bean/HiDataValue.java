// Stand-in for the CamHi demo app's globals com.thecamhi.bean.HiDataValue (not served by any registry).
package com.thecamhi.bean;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class HiDataValue {
    /** Major Android release, e.g. 6 for "6.0.1". */
    public static int ANDROID_VERSION = majorRelease();
    /** The cameras the demo app keeps; this app adds none to it. */
    public static List<MyCamera> CameraList = new ArrayList<>();
    /** Characters a camera uid may not contain. */
    public static String[] zifu = {"~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "+", "=", "|", "\\",
            "{", "}", "[", "]", ":", ";", "\"", "'", "<", ">", ",", ".", "?", "/", " "};

    private static int majorRelease() {
        String release = Build.VERSION.RELEASE;
        int end = 0;
        while (release != null && end < release.length() && Character.isDigit(release.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(release.substring(0, end));
    }
}
