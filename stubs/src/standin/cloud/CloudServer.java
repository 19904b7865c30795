// Stand-in for the vendor's cloud API (api.vendor.example): a plain JDK HttpServer that answers the form-POSTed
// User/*, Device/*, Product/Get, Retailer/FindByLoc and Utils/GetQrCodeInfo calls from its own in-memory store
// (CloudStore). Other stand-ins and tests in the same process use the static methods below.
package standin.cloud;

import com.daltenix.DeviceProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer {
    private static final CloudStore STORE = new CloudStore();
    private static HttpServer server;

    /** Starts answering on host:port (default 127.0.0.1:80). The store survives stop/start. */
    public static synchronized void start(String host, int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", CloudServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("[cloud] listening on " + host + ":" + server.getAddress().getPort());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port actually bound (useful when started on port 0), or -1 when stopped. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Adds (or replaces) a user; the password is plain text, kept as the md5 hex the app sends. */
    public static void addUser(String user, String password, String tel, String nick) {
        STORE.addUser(user, password, tel, nick);
    }

    /** The known user: "demo" / "123456", tel 13800000000, nickname "Demo". Devices come later through the app's calls. */
    public static void seed() {
        STORE.addUser("demo", "123456", "13800000000", "Demo");
    }

    /**
     * The known user's devices, each added through the AddOrUpdateDev call as the app makes it (ProductId, DeviceId,
     * Type, Data = Base64 of the protobuf, user admin, password 12345678): one for each device the device stand-in
     * simulates (its uids and models, online) and one camera, then a second aquarium, camera, heater, light, water
     * pump and air pump (offline). A second user, "guest" / "123456", owns WAVEPUMP0002 and OUTLET0002; demo has added
     * both and guest has shared the wave pump with demo (ShareDev), not the outlet. Guest has added demo's HEATER0001,
     * which waits for demo's grant.
     */
    public static void seedDevices() {
        STORE.addUser("guest", "123456", "13900000000", "Guest");
        for (String uid : new String[]{"X10001", "CAMERA0001", "HEATER0001", "HTRSG0001", "LIGHT0001", "WATERPUMP0001",
                "WATERPUMPHV0001", "OXYGENPUMPHJ0001", "OXYGENPUMPHZ0001", "WAVEPUMP0001", "OUTLET0001", "X10002",
                "CAMERA0002", "HEATER0002", "LIGHT0002", "WATERPUMP0002", "OXYGENPUMPHJ0002"}) {
            device("demo", uid);
        }
        device("guest", "WAVEPUMP0002");
        device("guest", "OUTLET0002");
        device("demo", "WAVEPUMP0002");
        device("demo", "OUTLET0002");
        device("guest", "HEATER0001");
        STORE.callAs("guest", "User/ShareDev", form("ProductId", "WavePump", "DeviceId", "WAVEPUMP0002", "TargetUser", "demo", "Act", "0"));
    }

    /**
     * user adds the device uid through AddOrUpdateDev as the app builds it; uid is a model of the device stand-in and
     * digits (X1, CAMERA, HEATER, HTRSG, LIGHT, WATERPUMP, WATERPUMPHV, OXYGENPUMPHJ, OXYGENPUMPHZ, WAVEPUMP,
     * OUTLET); the first user to add it owns it, later ones wait for the owner's grant. *0001 ones are online.
     */
    public static void device(String user, String uid) {
        String model = "";
        for (String k : KINDS.keySet()) {
            model = uid.matches(k + "\\d+") ? k : model;
        }
        String[] kind = KINDS.get(model);
        DeviceProto.DEV_TYPE type = DeviceProto.DEV_TYPE.forNumber(Integer.parseInt(kind[1]));
        int sub = Integer.parseInt(kind[2]);
        com.google.protobuf.Message dev;
        switch (type) {
            case IFISHTANK: dev = DeviceProto.IFishTankDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            case IP_CAMERA: dev = DeviceProto.IpCameraDev.newBuilder().setUid(uid).setName(kind[3]).setModel("CM-01")
                    .setDevType(type).setUser("admin").setPwd("admin").build(); break;
            case HEATER: dev = DeviceProto.HeaterDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            case LIGHT: dev = DeviceProto.LightDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            case WATER_PUMP: dev = DeviceProto.WaterPumpDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            case OXYGEN_PUMP: dev = DeviceProto.OxygenPumpDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            case WAVE_PUMP: dev = DeviceProto.WavePumpDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
            default: dev = DeviceProto.OutletDev.newBuilder().setUid(uid).setName(kind[3]).setSubType(sub).setModel(model)
                    .setDevType(type).setUser("admin").setPwd("12345678").build(); break;
        }
        STORE.callAs(user, "User/AddOrUpdateDev", form("ProductId", kind[0], "DeviceId", uid, "Type", kind[1],
                "Data", java.util.Base64.getEncoder().encodeToString(dev.toByteArray())));
        STORE.setOnline(kind[0], uid, uid.endsWith("0001"));
    }

    /** Model (the uid's letters) -> ProductId, Type, SubType, name, as the app's add screens save them. */
    private static final Map<String, String[]> KINDS = new LinkedHashMap<>();

    static {
        for (String[] k : new String[][]{{"X1", "Aquarium", "1", "1", "智能监控系统"}, {"CAMERA", "IpCameraHx", "2", "0", "网络摄像头"},
                {"HEATER", "Heater", "5", "1", "加热棒"}, {"HTRSG", "HeaterSg", "5", "2", "加热棒SG"}, {"LIGHT", "Light", "6", "3", "鳞影灯"},
                {"WATERPUMP", "WaterPump", "7", "1", "潜水泵"}, {"WATERPUMPHV", "WaterPump", "7", "2", "高压水泵"},
                {"OXYGENPUMPHJ", "OxygenPumpHj", "8", "1", "增氧泵"}, {"OXYGENPUMPHZ", "OxygenPumpHz", "8", "2", "增氧泵HZ"},
                {"WAVEPUMP", "WavePump", "9", "1", "造浪泵"}, {"OUTLET", "Outlet", "10", "1", "智能插座"}}) {
            KINDS.put(k[0], new String[]{k[1], k[2], k[3], k[4]});
        }
    }

    private static Map<String, List<String>> form(String... kv) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], new ArrayList<>(List.of(kv[i + 1])));
        }
        return m;
    }

    /** A user's devices as GetDevList lists them: DeviceId -> DevData (Base64 of the protobuf message). */
    public static Map<String, String> devices(String user) {
        return STORE.devices(user);
    }

    /** Device/Get answers IsOnline from this. */
    public static void setOnline(String productId, String deviceId, boolean online) {
        STORE.setOnline(productId, deviceId, online);
    }

    /** Appends one record to a device's history (Device/GetRecord); fields such as "Temp" -> 25.1. */
    public static void addRecord(String productId, String deviceId, long timeSeconds, Map<String, ?> fields) {
        STORE.addRecord(productId, deviceId, timeSeconds, fields);
    }

    /** Utils/GetQrCodeInfo answers {CommType, ProductId, DeviceId} for this QR text. */
    public static void registerQr(String text, int commType, String productId, String deviceId) {
        STORE.registerQr(text, commType, productId, deviceId);
    }

    /** CheckNewVersion offers url when code is above the VerCode the app sends. */
    public static void setLatestVersion(int code, String url) {
        STORE.setLatestVersion(code, url);
    }

    /** The SMS code last sent to tel and not used yet, or null (what the phone's owner reads off the SMS). */
    public static String smsCode(String tel) {
        return STORE.smsCode(tel);
    }

    /** Whether the user has a session that Logout has not ended. */
    public static boolean signedIn(String user) {
        return STORE.signedIn(user);
    }

    /** A device's parameters: its product defaults overlaid with what RtSetParam or setParam stored. */
    public static Map<String, String> getParams(String productId, String deviceId) {
        return STORE.getParams(productId, deviceId);
    }

    /** Stores one parameter of a device, as RtSetParam does (for a device stand-in reporting its state). */
    public static void setParam(String productId, String deviceId, String name, String value) {
        STORE.setParam(productId, deviceId, name, value);
    }

    /**
     * The temperature history the simulated heaters and outlet report (Device/GetRecord, in °C): a record every 30
     * minutes over the last two days at once, then their current temperature every periodSeconds.
     */
    public static void reportTemperatures(long periodSeconds) {
        String[][] devs = {{"Heater", "HEATER0001", "1"}, {"HeaterSg", "HTRSG0001", "100"}, {"Outlet", "OUTLET0001", "10"}};
        long now = System.currentTimeMillis() / 1000;
        for (String[] d : devs) {
            for (int i = 96; i > 0; i--) {
                addRecord(d[0], d[1], now - i * 1800L, Map.of("Temp", Math.round((temperature(d) + Math.sin(i / 8.0)) * 10) / 10.0));
            }
        }
        Thread t = new Thread(() -> {
            try {
                for (;;) {
                    for (String[] d : devs) {
                        addRecord(d[0], d[1], System.currentTimeMillis() / 1000, Map.of("Temp", temperature(d)));
                    }
                    Thread.sleep(periodSeconds * 1000);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "cloud-history");
        t.setDaemon(true);
        t.start();
    }

    /** The device's current temperature in °C: its Temp parameter over the product's scale. */
    private static double temperature(String[] d) {
        return Double.parseDouble(getParams(d[0], d[1]).get("Temp")) / Integer.parseInt(d[2]);
    }

    /** Hears each RtSetParam a device's parameters get (e.g. a simulated device in this process taking them on). */
    public interface SetParamListener {
        void onSetParam(String productId, String deviceId, Map<String, String> params);
    }

    public static void addSetParamListener(SetParamListener l) {
        synchronized (STORE) {
            STORE.setParamListeners.add(l);
        }
    }

    /**
     * The cloud as a start runs it (this main, and standin.device.Devices's): the known users and their devices, the
     * temperature history, -Dcloud.newVersion, answering on 127.0.0.1:port.
     */
    public static void startSeeded(int port) throws IOException {
        seed();
        seedDevices();
        reportTemperatures(60);
        String v = System.getProperty("cloud.newVersion"); // CODE,URL: CheckNewVersion offers URL below CODE
        if (v != null) {
            setLatestVersion(Integer.parseInt(v.split(",", 2)[0].trim()), v.split(",", 2)[1].trim());
        }
        start("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception {
        startSeeded(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int i = path.indexOf("/api/");
            Map<String, List<String>> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                parseForm(q).forEach((k, v) -> p.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            }
            String sid = null;
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(CloudStore.COOKIE)) {
                        sid = kv[1];
                    }
                }
            }
            CloudStore.Reply r = i < 0 ? null : STORE.call(path.substring(i + 5), p, sid);
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (r.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", CloudStore.COOKIE + "=" + r.setCookie + "; Path=/");
            }
            byte[] out = r.json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }
}
