/*
 * Holds app-wide constants: integer result codes, server endpoint strings, the paths of the Wi-Fi
 * setup web pages, and device category labels with the product names grouped under each.
 */
package com.zennevex;

import java.util.Arrays;
import java.util.List;

public class Common {
    /**
     * Failure codes are the distinct negatives -1 to -7, while SUCCESS is 0.
     */
    public static final int ERR_AUTH_FAIL = -2;

    public static final int ERR_DATA_FORMAT = -4;
    public static final int ERR_PARAM_ERROR = -6;
    public static final int ERR_PARAM_MISSING = -7;
    public static final int ERR_SEND_FAIL = -5;
    public static final int ERR_TIMEOUT = -3;
    public static final int ERR_UNKNOW = -1;    // 一般错误

    // AP 配网的配置网页路径
    public static final String aplink_url = "wificonfig/aplink/android/index.html";
    /**
     * baseUrl and the other non-final URL fields can be reassigned at runtime by any code; all of
     * them but prouctidUrl end in a slash, while prouctidUrl ends at a full path.
     */
    public static String baseUrl = "http://api.vendor.example/Iot/";
    public static String deviceUrl = "http://api.vendor.example/IotV1/public/index.php/api/Device/";
    public static final boolean isDebug = false;
    public static String prouctidUrl = "http://api.vendor.example/IotV1/public/index.php/api/Product/Get";

    // Smartlink 配网的配置网页路径
    public static final String smarklink_url = "wificonfig/smartlink/android/index.html";
    /**
     * Read once when the class initializes, and getProperty returns the given default when the
     * property is unset; unlike wifiUrl, the result can still be reassigned later.
     */
    public static String smartLockUrl = System.getProperty("ifishtank.smartLockUrl", "http://192.168.0.123/smartlock/index.php/Home/SmartLock/");

    public static final int SUCCESS = 0;
    public static String userUrl = "http://api.vendor.example/IotV1/public/index.php/api/User/";
    public static String utilsUrl = "http://api.vendor.example/IotV1/public/index.php/api/Utils/";
    public static final String wifiUrl = System.getProperty("ifishtank.wifiUrl", "http://192.168.8.1/WifiCfg/");

    /**
     * Seven category labels, declared in the same order as the seven product-name lists below.
     */
    public static final String[] types = new String[]{"黑匣子", "摄像头", "加热棒", "潜水泵", "环流泵", "增氧泵", "插排"};
    /**
     * Arrays.asList returns fixed-size lists, so add or remove on any of these throws
     * UnsupportedOperationException.
     */
    public final static List<String> ifishtank = Arrays.asList("黑匣子");
    public final static List<String> camera = Arrays.asList("摄像头");
    public final static List<String> heater = Arrays.asList("圣盾加热棒","圣光加热棒");
    public final static List<String> water = Arrays.asList("影流变频水泵");
    public final static List<String> wave = Arrays.asList("潮汐环流泵");
    public final static List<String> oxygen = Arrays.asList("飓风交直流气泵","红鲸纳米气泵");
    public final static List<String> outlet = Arrays.asList("智能插排");
}
