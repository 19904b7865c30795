// Stand-in for the vendor's cloud API: the product table (Product/Get) and each product's default device
// parameters (Device/RtGetParam before anything was set). Names and values are plain and made up.
package standin.cloud;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Catalog {
    static final String VENDOR = "Generic Aquatics";

    /** ProductId -> the fields Product/Get answers with. */
    static final Map<String, Map<String, String>> PRODUCTS = new LinkedHashMap<>();
    /** ProductId -> parameter name -> default value, as RtGetParam answers before any RtSetParam. */
    static final Map<String, Map<String, String>> DEFAULTS = new LinkedHashMap<>();

    static {
        product("Aquarium", "X1", "Aquarium Controller", "1", "IFT-X1-");
        product("IpCameraHx", "CM-01", "IP Camera", "2", "");
        product("Heater", "HEATER", "Heater", "1", "IFT-HEATER-");
        product("HeaterSg", "HTRSG", "Heater SG", "1", "IFT-HTRSG-");
        product("Light", "LIGHT", "Aquarium Light", "1", "IFT-LIGHT-");
        product("WaterPump", "WATERPUMP", "Water Pump", "1", "IFT-WATERPUMP-");
        product("WavePump", "WAVEPUMP", "Wave Pump", "1", "IFT-WAVEPUMP-");
        product("OxygenPumpHj", "OXYGENPUMPHJ", "Air Pump HJ", "1", "IFT-OXYGENPUMPHJ-");
        product("OxygenPumpHz", "OXYGENPUMPHZ", "Air Pump HZ", "1", "IFT-OXYGENPUMPHZ-");
        product("Outlet", "OUTLET", "Power Strip", "1", "IFT-OUTLET-");

        defaults("WaterPump", "Power", "50", "RealTimePower", "50", "PumpStatus", "0", "Mode", "0", "WavePeriod", "5",
                "FeedTime", "10", "NightModeEnable", "0", "NightModePower", "5", "KeyLock", "0", "TidalFlg", "0",
                "CfgTidal", tidal(2));
        defaults("WavePump", "Power", "50", "MasterSlave", "0", "Mode", "0", "WavePeriod", "5", "FeedTime", "10",
                "NightModeEnable", "0", "NightModePower", "5", "PumpStatus", "0", "Alarm", b64(new byte[]{16}),
                "TidalFlg", "0", "CfgTidal", tidal(1), "RealTimePower", "50", "KeyLock", "0");
        defaults("Heater", "TempTarget", "25.0", "TempMax", "28.0", "TempMin", "22.0", "WarningFlg", "0",
                "RealTimePower", "0", "Temp", "24.5", "WorkStatus", "0");
        // HeaterSg answers temperatures in 1/100 °C and power in 1/10 W (HeaterSgActivity divides them).
        defaults("HeaterSg", "TempTarget", "2500", "TempMax", "2800", "TempMin", "2200", "WarningFlg", "0",
                "RealTimePower", "0", "Temp", "2450", "WorkStatus", "0", "NightMode", "0");
        defaults("Outlet", "Sw", "0", "Temp", "250", "TempMin", "200", "TempMax", "300", "Cop", "0",
                "DevSwVer", "1", "DevModel", "OUTLET", "DevHwVer", "1");
        for (int i = 0; i < 16; i++) {
            DEFAULTS.get("Outlet").put("SwAlarm" + i, b64(new byte[]{(byte) i}));
        }
        defaults("OxygenPumpHj", "Power", "5", "Mode", "0", "PumpStatus", "0", "FeedTime", "0",
                "IntervalParam", b64(new byte[]{0, 0, 0}), "PumpInfo", b64(new byte[]{1, 10, 10, 60}));
        defaults("OxygenPumpHz", "Power", "5", "WorkMode", "0", "Status", "0", "PowerAtBatt", "5", "BattCap", "100",
                "IntervalParam", b64(new byte[]{0, 0, 0}), "PumpInfo", b64(new byte[]{1, 10, 10, 60}));
        defaults("Aquarium", "Sw", "0", "Temp", "25.0", "Ph", "7.20", "TempMax", "28.0", "TempMin", "22.0",
                "PhMax", "8.00", "PhMin", "6.50", "PhCal", "[4.00,6.86,9.18]");
        for (int i = 0; i < 8; i++) {
            DEFAULTS.get("Aquarium").put("SwAlarm" + i, "{\"Data\":[]}");
        }
    }

    private static void product(String pid, String model, String name, String commType, String apSsid) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ProductId", pid);
        p.put("Model", model);
        p.put("Venodr", VENDOR);
        p.put("ProductName", name);
        p.put("Url", "http://h5.example/app/ifishtank/" + pid.toLowerCase() + "/");
        p.put("CommType", commType);
        p.put("ProductDesc", name + " with Wi-Fi control");
        p.put("Remark", "");
        p.put("ApSsid", apSsid);
        p.put("SsdpModel", model);
        PRODUCTS.put(pid, p);
    }

    private static void defaults(String pid, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        DEFAULTS.put(pid, m);
    }

    /** 24 hourly tidal points at 50 %: [n] + n x {minute of day u16LE, power (powerBytes wide, LE)}. */
    private static String tidal(int powerBytes) {
        byte[] b = new byte[1 + 24 * (2 + powerBytes)];
        b[0] = 24;
        for (int i = 0, o = 1; i < 24; i++) {
            int t = i * 60;
            b[o++] = (byte) t;
            b[o++] = (byte) (t >> 8);
            b[o++] = 50;
            if (powerBytes == 2) {
                b[o++] = 0;
            }
        }
        return b64(b);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private Catalog() {
    }
}
