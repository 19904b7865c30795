/*
 * Builds request signatures from the app id, the current Unix time in seconds and the app key,
 * hashed with Md5Utils.md5 and cut to 16 hex characters. It also keeps the offset between server
 * and local clocks, and getServiceTime returns local time until initServerTime has recorded that
 * offset.
 */
package com.daltenix.Utils;

import android.util.Log;

public class ApiAttestUtils {

    public static final String appkey = "YOUR_APP_KEY";
    public static final String appid = "YOUR_APP_ID";

    private static boolean isServerTime = false;

    private static long differenceTime;

    public static long getTime() {
        // The value is whole seconds, so a signature stays the same within one second and changes
        // after it.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 获取APP的签名,app与服务器通信时校验
     */
    public static String getASign() {
        String str = appid + getTime() + appkey;
        // Keeps the first 16 of the 32 hex characters.
        return Md5Utils.md5(str).substring(0,16);
    }

    public static  String getSign(String appid, String appkey) {
        return Md5Utils.md5(appid + getTime() + appkey).substring(0,16);
    }

    public synchronized long getServiceTime() {
        synchronized (ApiAttestUtils.class) {
            if (!isServerTime) {
                return System.currentTimeMillis();
            } else
                return differenceTime + System.currentTimeMillis();
        }
    }

    public static synchronized long initServerTime(long time) {
        // The offset is in milliseconds; a server clock 1000 ms ahead stores 1000, which
        // getServiceTime then adds.
        differenceTime = time - System.currentTimeMillis();
        isServerTime = true;
        Log.i("ylg", "服务器时间戳差值 = " + differenceTime);
        return time;
    }


    public static String transformation(String originNum){
        // Removes every dot and then drops the last two characters, so "12.50" becomes "1250" and
        // then "12".
        String newStr = originNum.replace(".","");
        String s = newStr.substring(0,newStr.length() - 2);
        Log.d("--stringsub",""+s);
        return s;
    }

}
