// Stand-in for the simulated devices' Wi-Fi set-up as the app reaches it: each device's own access point with its
// HTTP API at Common.wifiUrl (GetDevInfo, ApConnect), the esptouch (SmartLink) receiver, the radio the phone
// stand-in scans and joins (GET/POST /air), and the QR sticker each device carries (registered with the cloud
// stand-in, written as a PNG). A device given the router's SSID and password joins the network: it comes on MQTT
// and the LAN scan, and online in the cloud stand-in (same process).
package standin.device;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.broker.Broker;
import standin.cloud.CloudServer;

/**
 * Every device is in set-up mode (as if its button was pressed): it shows its access point "IFT-MODEL-NNNN"
 * (NNNN = the uid's last four characters; a WATERPUMPHV shows "IFT-WATERPUMP-HVNNNN") and listens for esptouch.
 * The devices of Devices.NewDevs are still off the network until they get the router's settings.
 *
 * HTTP on 127.0.0.1:PORT (-Difishtank.ap.port, default 8088), form-encoded POST, JSON answer:
 *   /WifiCfg/GetDevInfo            -> {"Ret":0,"Uid":..,"Model":..} of the device whose access point the phone joined
 *   /WifiCfg/ApConnect  Ssid, Pwd  -> {"Ret":0}; the device then joins the network if they are the router's
 *   GET /air                       -> one line per network in range: "SSID BSSID FREQUENCY", the router first
 *   POST /air  Ssid                -> the phone joined this network (a device's access point or another one)
 * esptouch: UDP 127.0.0.1:18266 (-Difishtank.esptouch.port), see com.espressif.iot.esptouch.EsptouchTask.
 * QR stickers: text "IFT:UID" (Utils/GetQrCodeInfo gives CommType 1, the product id and the uid), image
 * DIR/UID.png (-Difishtank.qrDir, default target/qr).
 */
public class Provisioning {
    public static final String ROUTER_SSID = "HomeWiFi";
    public static final String ROUTER_PWD = "wifi1234";
    static final String ROUTER_BSSID = "02:00:00:00:00:01";

    private final Devices mDevices;
    private HttpServer mServer;
    private DatagramSocket mTouchSocket;
    private Device mJoined;    // the device whose access point the phone is on

    Provisioning(Devices devices) {
        mDevices = devices;
    }

    static String productId(String model) {
        switch (model) {
            case "X1": return "Aquarium";
            case "HEATER": return "Heater";
            case "HTRSG": return "HeaterSg";
            case "LIGHT": return "Light";
            case "WATERPUMP": case "WATERPUMPHV": return "WaterPump";
            case "WAVEPUMP": return "WavePump";
            case "OUTLET": return "Outlet";
            default: return model.equals("OXYGENPUMPHJ") ? "OxygenPumpHj" : "OxygenPumpHz";
        }
    }

    private List<Device> all() {
        List<Device> l = new ArrayList<Device>(mDevices.Devs);
        l.addAll(mDevices.NewDevs);
        return l;
    }

    private static String apSsid(Device d) {
        String last4 = d.Uid.substring(d.Uid.length() - 4);
        // A high-pressure pump shows under the water pump's prefix, which the app scans for both pump models.
        return d.Model.equals("WATERPUMPHV") ? "IFT-WATERPUMP-HV" + last4 : "IFT-" + d.Model + "-" + last4;
    }

    private String mac(Device d) {
        int i = all().indexOf(d) + 16;
        return String.format("02:00:00:00:%02x:%02x", i >> 8, i & 0xFF);
    }

    synchronized void start() throws IOException {
        for (Device d : all()) {
            CloudServer.registerQr("IFT:" + d.Uid, 1, productId(d.Model), d.Uid);
            CloudServer.setOnline(productId(d.Model), d.Uid, mDevices.Devs.contains(d));
            writeSticker(d);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("ifishtank.ap.port", 8088)), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mTouchSocket = new DatagramSocket(Integer.getInteger("ifishtank.esptouch.port", 18266), InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::answerTouch, "device-esptouch");
        t.setDaemon(true);
        t.start();
    }

    synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mTouchSocket.close();
            mServer = null;
        }
    }

    // The router's settings bring a device on the network: MQTT, the LAN scan and online in the cloud.
    private boolean join(Device d, String ssid, String pwd) {
        if (!ROUTER_SSID.equals(ssid) || !ROUTER_PWD.equals(pwd)) {
            return false;
        }
        synchronized (mDevices) {
            if (mDevices.NewDevs.remove(d)) {
                try {
                    d.start("tcp://127.0.0.1:" + Broker.PORT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDevices.Devs.add(d);
            }
        }
        CloudServer.setOnline(productId(d.Model), d.Uid, true);
        System.out.println(d.Model + " " + d.Uid + " joined " + ssid);
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] a = kv.split("=", 2);
            if (a.length == 2) {
                p.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), URLDecoder.decode(a[1], StandardCharsets.UTF_8));
            }
        }
        String path = ex.getRequestURI().getPath();
        String answer = null;
        Device d;
        synchronized (this) {
            d = mJoined;
        }
        if (path.equals("/air") && ex.getRequestMethod().equals("GET")) {
            StringBuilder b = new StringBuilder(ROUTER_SSID + " " + ROUTER_BSSID + " 2437\n"
                    + ROUTER_SSID + "-5G 02:00:00:00:00:02 5180\n");
            for (Device x : all()) {
                b.append(apSsid(x)).append(' ').append(mac(x)).append(" 2412\n");
            }
            answer = b.toString();
        } else if (path.equals("/air")) {
            synchronized (this) {
                mJoined = null;
                for (Device x : all()) {
                    if (apSsid(x).equals(p.get("Ssid"))) {
                        mJoined = x;
                    }
                }
            }
            answer = "";
        } else if (path.endsWith("/GetDevInfo") && d != null) {
            answer = "{\"Ret\":0,\"Uid\":\"" + d.Uid + "\",\"Model\":\"" + d.Model + "\"}";
        } else if (path.endsWith("/ApConnect") && d != null) {
            answer = p.containsKey("Ssid") && p.containsKey("Pwd") ? "{\"Ret\":0}" : "{\"Ret\":-1}";
            final Device dev = d;
            // The device leaves its access point and tries the router a moment after answering.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                join(dev, p.get("Ssid"), p.get("Pwd"));
            }).start();
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);   // no device on the other end
        } else {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    // esptouch request "SSID\nBSSID\nPASSWORD": each device that joins the router with them answers "MAC IP".
    private void answerTouch() {
        byte[] buf = new byte[512];
        while (!mTouchSocket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                mTouchSocket.receive(p);
                String[] req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", 3);
                if (req.length < 3 || !ROUTER_BSSID.equalsIgnoreCase(req[1])) {
                    continue;
                }
                for (Device d : all()) {
                    if (join(d, req[0], req[2])) {
                        byte[] a = (mac(d) + " 127.0.0.1").getBytes(StandardCharsets.UTF_8);
                        mTouchSocket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed by stop(), or a bad packet
            }
        }
    }

    private static void writeSticker(Device d) throws IOException {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode("IFT:" + d.Uid, BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File dir = new File(System.getProperty("ifishtank.qrDir", "target/qr"));
        dir.mkdirs();
        ImageIO.write(img, "png", new File(dir, d.Uid + ".png"));
    }
}
