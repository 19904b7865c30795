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

    public static void start() throws IOException {
        start("127.0.0.1", 80);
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
     * The known user's devices, one for each device the device stand-in simulates (its uids and models, user admin,
     * password 12345678) and one camera, built as the app builds them before AddOrUpdateDev, all online.
     */
    public static void seedDevices() {
        device("Aquarium", 1, DeviceProto.IFishTankDev.newBuilder().setUid("X10001").setName("智能监控系统").setSubType(1)
                .setModel("X1").setDevType(DeviceProto.DEV_TYPE.IFISHTANK).setUser("admin").setPwd("12345678").build());
        device("IpCameraHx", 2, DeviceProto.IpCameraDev.newBuilder().setUid("CAMERA0001").setName("网络摄像头")
                .setModel("CM-01").setDevType(DeviceProto.DEV_TYPE.IP_CAMERA).setUser("admin").setPwd("admin").build());
        device("Heater", 5, DeviceProto.HeaterDev.newBuilder().setUid("HEATER0001").setName("加热棒").setSubType(1)
                .setModel("HEATER").setDevType(DeviceProto.DEV_TYPE.HEATER).setUser("admin").setPwd("12345678").build());
        device("HeaterSg", 5, DeviceProto.HeaterDev.newBuilder().setUid("HTRSG0001").setName("加热棒SG").setSubType(2)
                .setModel("HTRSG").setDevType(DeviceProto.DEV_TYPE.HEATER).setUser("admin").setPwd("12345678").build());
        device("Light", 6, DeviceProto.LightDev.newBuilder().setUid("LIGHT0001").setName("鳞影灯").setSubType(3)
                .setModel("LIGHT").setDevType(DeviceProto.DEV_TYPE.LIGHT).setUser("admin").setPwd("12345678").build());
        device("WaterPump", 7, DeviceProto.WaterPumpDev.newBuilder().setUid("WATERPUMP0001").setName("潜水泵").setSubType(1)
                .setModel("WATERPUMP").setDevType(DeviceProto.DEV_TYPE.WATER_PUMP).setUser("admin").setPwd("12345678").build());
        device("WaterPump", 7, DeviceProto.WaterPumpDev.newBuilder().setUid("WATERPUMPHV0001").setName("高压水泵").setSubType(2)
                .setModel("WATERPUMPHV").setDevType(DeviceProto.DEV_TYPE.WATER_PUMP).setUser("admin").setPwd("12345678").build());
        device("OxygenPumpHj", 8, DeviceProto.OxygenPumpDev.newBuilder().setUid("OXYGENPUMPHJ0001").setName("增氧泵").setSubType(1)
                .setModel("OXYGENPUMPHJ").setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP).setUser("admin").setPwd("12345678").build());
        device("OxygenPumpHz", 8, DeviceProto.OxygenPumpDev.newBuilder().setUid("OXYGENPUMPHZ0001").setName("增氧泵HZ").setSubType(2)
                .setModel("OXYGENPUMPHZ").setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP).setUser("admin").setPwd("12345678").build());
        device("WavePump", 9, DeviceProto.WavePumpDev.newBuilder().setUid("WAVEPUMP0001").setName("造浪泵").setSubType(1)
                .setModel("WAVEPUMP").setDevType(DeviceProto.DEV_TYPE.WAVE_PUMP).setUser("admin").setPwd("12345678").build());
        device("Outlet", 10, DeviceProto.OutletDev.newBuilder().setUid("OUTLET0001").setName("智能插座").setSubType(1)
                .setModel("OUTLET").setDevType(DeviceProto.DEV_TYPE.OUTLET).setUser("admin").setPwd("12345678").build());
    }

    private static void device(String pid, int type, com.google.protobuf.Message dev) {
        String uid = (String) dev.getField(dev.getDescriptorForType().findFieldByName("uid"));
        STORE.addDevice("demo", pid, uid, type, dev.toByteArray());
        STORE.setOnline(pid, uid, true);
    }

    /** Binds a device (a DeviceProto *Dev message with a uid) to a user, online, as AddOrUpdateDev does. */
    public static void addDevice(String user, String pid, int type, com.google.protobuf.Message dev) {
        String uid = (String) dev.getField(dev.getDescriptorForType().findFieldByName("uid"));
        STORE.addDevice(user, pid, uid, type, dev.toByteArray());
        STORE.setOnline(pid, uid, true);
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

    /** A device's parameters: its product defaults overlaid with what RtSetParam or setParam stored. */
    public static Map<String, String> getParams(String productId, String deviceId) {
        return STORE.getParams(productId, deviceId);
    }

    /** Stores one parameter of a device, as RtSetParam does (for a device stand-in reporting its state). */
    public static void setParam(String productId, String deviceId, String name, String value) {
        STORE.setParam(productId, deviceId, name, value);
    }

    public static void main(String[] args) throws Exception {
        seed();
        seedDevices();
        start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 80);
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
