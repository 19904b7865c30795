// Stand-in for the work inside libLSIot.so (the vendor's native MQTT and LAN library): the Java half that
// stubs/lsiot/lsiot.c hands each native of com.daltenix.LSIotLib.LSIot to. MQTT goes through Eclipse Paho;
// the LAN scan asks the device stand-in over UDP on this machine.
package standin.lsiot;

import com.daltenix.LSIotLib.LSIot;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LSIotBridge implements MqttCallback {
    // LAN scan: request "LSIOT-SCAN[ filter]" to the device stand-in's UDP port; each device answers
    // "LSIOT-FOUND uid model ip port swver hwver".
    public static final String SCAN_PORT_PROPERTY = "ifishtank.scan.port";
    public static final int SCAN_PORT_DEFAULT = 18267;
    private static final int RECONNECT_DELAY_MS = 2000;

    private final LSIot mLSIot;
    private final MqttAsyncClient mClient;
    private final MqttConnectOptions mOptions = new MqttConnectOptions();
    // Callbacks and reconnects run here, one at a time, in arrival order.
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LSIot");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean mRunning;
    private volatile DatagramSocket mScanSocket;

    public LSIotBridge(LSIot lsIot, String host, int port, String clientId, String user, String pwd, boolean tls,
                       int keepAlive, int cleanSession) throws MqttException {
        mLSIot = lsIot;
        mClient = new MqttAsyncClient((tls ? "ssl://" : "tcp://") + host + ":" + port, clientId, new MemoryPersistence());
        mClient.setCallback(this);
        if (user != null) {
            mOptions.setUserName(user);
        }
        if (pwd != null) {
            mOptions.setPassword(pwd.toCharArray());
        }
        mOptions.setKeepAliveInterval(keepAlive);
        mOptions.setCleanSession(cleanSession != 0);
    }

    public int Connect() {
        mRunning = true;
        mExecutor.execute(this::tryConnect);
        return 0;
    }

    private void tryConnect() {
        if (!mRunning || mClient.isConnected()) {
            return;
        }
        try {
            mClient.connect(mOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    mExecutor.execute(() -> mLSIot.EvtCb(LSIot.EVT_ID_SERVER_CONNECT_OK, null, null));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    retryLater();
                }
            });
        } catch (MqttException e) {
            retryLater();
        }
    }

    private void retryLater() {
        if (mRunning) {
            mExecutor.schedule(this::tryConnect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    public int Disconnect() {
        mRunning = false;
        StopScanDev();
        try {
            if (mClient.isConnected()) {
                mClient.disconnect().waitForCompletion(2000);
            }
        } catch (MqttException e) {
            return -1;
        }
        return 0;
    }

    public int Subscribe(String topic, int qos) {
        try {
            mClient.subscribe(topic, qos);
            return 0;
        } catch (MqttException e) {
            return -1;
        }
    }

    public int UnSubscribe(String topic) {
        try {
            mClient.unsubscribe(topic);
            return 0;
        } catch (MqttException e) {
            return -1;
        }
    }

    public int Publish(String topic, byte[] data, int qos, int retained) {
        try {
            mClient.publish(topic, data, qos, retained != 0);
            return 0;
        } catch (MqttException e) {
            return -1;
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        mExecutor.execute(() -> mLSIot.EvtCb(LSIot.EVT_IDSERVER_CONNECT_LOST, null, null));
        retryLater();
    }

    // Payload: [uint16 LE uid length][sender uid][TLV]; Java gets the topic, the sender uid and the bare TLV.
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        byte[] data = message.getPayload();
        if (data.length < 2) {
            return;
        }
        int len = (data[0] & 0xFF) + 256 * (data[1] & 0xFF);
        if (data.length < 2 + len) {
            return;
        }
        String uid = new String(data, 2, len, StandardCharsets.UTF_8);
        byte[] tlv = new byte[data.length - 2 - len];
        System.arraycopy(data, 2 + len, tlv, 0, tlv.length);
        mExecutor.execute(() -> mLSIot.DataInCb(topic, uid, tlv, null));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void ScanDev(String filter) {
        StopScanDev();
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(500);
            byte[] req = ("LSIOT-SCAN" + (filter == null ? "" : " " + filter)).getBytes(StandardCharsets.US_ASCII);
            int port = Integer.getInteger(SCAN_PORT_PROPERTY, SCAN_PORT_DEFAULT);
            socket.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), port));
        } catch (Exception e) {
            return;
        }
        mScanSocket = socket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (mScanSocket == socket) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (Exception e) {
                    break;
                }
                byte[] record = ScanRecord(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
                if (record != null && mScanSocket == socket) {
                    mExecutor.execute(() -> mLSIot.EvtCb(LSIot.EVT_ID_SCAN_FOUND, record, null));
                }
            }
            socket.close();
        }, "LSIot-scan");
        t.setDaemon(true);
        t.start();
    }

    public void StopScanDev() {
        mScanSocket = null;
    }

    // The 82-byte scan record: [9..41) uid, [41] uid length, [42..44) port LE, [44..48) IPv4,
    // [62..78) model, [78..80) SW version LE, [80..82) HW version LE.
    static byte[] ScanRecord(String answer) {
        String[] f = answer.trim().split(" ");
        if (f.length != 7 || !f[0].equals("LSIOT-FOUND")) {
            return null;
        }
        byte[] r = new byte[82];
        try {
            byte[] uid = f[1].getBytes(StandardCharsets.US_ASCII);
            byte[] model = f[2].getBytes(StandardCharsets.US_ASCII);
            byte[] ip = InetAddress.getByName(f[3]).getAddress();
            int port = Integer.parseInt(f[4]);
            int sw = Integer.parseInt(f[5]);
            int hw = Integer.parseInt(f[6]);
            System.arraycopy(uid, 0, r, 9, Math.min(uid.length, 31));
            r[41] = (byte) Math.min(uid.length, 31);
            r[42] = (byte) port;
            r[43] = (byte) (port >> 8);
            System.arraycopy(ip, 0, r, 44, 4);
            System.arraycopy(model, 0, r, 62, Math.min(model.length, 15));
            r[78] = (byte) sw;
            r[79] = (byte) (sw >> 8);
            r[80] = (byte) hw;
            r[81] = (byte) (hw >> 8);
        } catch (Exception e) {
            return null;
        }
        return r;
    }
}
