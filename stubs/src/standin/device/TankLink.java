// Stand-in for the link between the vendor's aquarium controller and its cloud: the simulated aquarium (a Device of
// model X1) reports its state and readings into the cloud stand-in's parameter store and history, and takes on what
// the app sets there (Device/RtSetParam), when the cloud stand-in runs in the same process.
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.cloud.CloudServer;

public final class TankLink {
    static final String PID = "Aquarium";
    // TLV tags of the aquarium (notes: TAG_SW, TAG_TEMP .. TAG_PHCAL, TAG_TELLIST).
    static final int SW = 0x30, TEMP = 0x31, TEMPMIN = 0x32, TEMPMAX = 0x33, PH = 0x34, PHMIN = 0x35, PHMAX = 0x36,
            PHCAL = 0x37, TEL = 0x3b;

    private static Device sTank;

    private TankLink() {
    }

    /** Links the aquarium: it reports now and after each change, and takes the cloud's sets for its uid. */
    static void link(final Device tank) {
        sTank = tank;
        tank.mOnSet = () -> report(tank);
        CloudServer.addSetParamListener((pid, did, params) -> {
            if (PID.equals(pid) && tank.Uid.equals(did)) {
                take(tank, params);
                report(tank);
            }
        });
        report(tank);
    }

    /** The probe now reads this pH (the user moved it into another solution); the cloud hears of it. */
    public static void setPh(float ph) {
        sTank.put(PH, u16(Math.round(ph * 100)));
        report(sTank);
    }

    private static void take(Device tank, Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String v = e.getValue();
            try {
                switch (e.getKey()) {
                    case "Sw": tank.put(SW, new byte[]{(byte) Integer.parseInt(v), 0, (byte) 0xFF, 0}); break;
                    case "TempMin": tank.put(TEMPMIN, u16(Math.round(Float.parseFloat(v) * 10))); break;
                    case "TempMax": tank.put(TEMPMAX, u16(Math.round(Float.parseFloat(v) * 10))); break;
                    case "PhMin": tank.put(PHMIN, u16(Math.round(Float.parseFloat(v) * 100))); break;
                    case "PhMax": tank.put(PHMAX, u16(Math.round(Float.parseFloat(v) * 100))); break;
                    case "PhCal": {
                        JsonArray a = JsonParser.parseString(v).getAsJsonArray();
                        int[] cal = new int[a.size()];
                        for (int i = 0; i < cal.length; i++) {
                            cal[i] = Math.round(a.get(i).getAsFloat() * 100);
                        }
                        tank.put(PHCAL, u16(cal));
                        break;
                    }
                    case "Tel": {
                        StringBuilder b = new StringBuilder();
                        for (JsonElement t : JsonParser.parseString(v).getAsJsonArray()) {
                            b.append(t.isJsonNull() ? "" : t.getAsString()).append('\0');
                        }
                        tank.put(TEL, b.toString().getBytes(StandardCharsets.US_ASCII));
                        break;
                    }
                    default:
                        break;
                }
            } catch (RuntimeException ex) {
                // a value the device cannot take: it keeps its own
            }
        }
    }

    /** Writes the tank's state into the cloud's store and its readings into the cloud's history. */
    private static void report(Device tank) {
        Map<String, String> m = new LinkedHashMap<>();
        byte[] sw = tank.get(SW);
        m.put("Sw", String.valueOf(sw[0] & 0xFF));
        m.put("Temp", String.valueOf(u16(tank.get(TEMP), 0) / 10.0));
        m.put("TempMin", String.valueOf(u16(tank.get(TEMPMIN), 0) / 10.0));
        m.put("TempMax", String.valueOf(u16(tank.get(TEMPMAX), 0) / 10.0));
        m.put("Ph", String.valueOf(u16(tank.get(PH), 0) / 100.0));
        m.put("PhMin", String.valueOf(u16(tank.get(PHMIN), 0) / 100.0));
        m.put("PhMax", String.valueOf(u16(tank.get(PHMAX), 0) / 100.0));
        byte[] cal = tank.get(PHCAL);
        JsonArray a = new JsonArray();
        for (int i = 0; i + 1 < cal.length; i += 2) {
            a.add(u16(cal, i) / 100.0);
        }
        m.put("PhCal", a.toString());
        byte[] tel = tank.get(TEL);
        if (tel != null) {
            JsonArray t = new JsonArray();
            for (int i = 0, s = 0; i < tel.length; i++) {
                if (tel[i] == 0) {
                    t.add(new String(tel, s, i - s, StandardCharsets.US_ASCII));
                    s = i + 1;
                }
            }
            m.put("Tel", t.toString());
        }
        for (Map.Entry<String, String> e : m.entrySet()) {
            CloudServer.setParam(PID, tank.Uid, e.getKey(), e.getValue());
        }
        Map<String, Double> rec = new LinkedHashMap<>();
        rec.put("Temp", Double.valueOf(m.get("Temp")));
        rec.put("Ph", Double.valueOf(m.get("Ph")));
        CloudServer.addRecord(PID, tank.Uid, System.currentTimeMillis() / 1000, rec);
    }

    private static byte[] u16(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }
}
