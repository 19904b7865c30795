// Stand-in for the vendor's devices on the local network and the cloud: one simulated device of each model
// (standin.device.Device) on the MQTT broker, and the UDP responder that answers the app's LAN scan; a second one of
// each model still waiting for its Wi-Fi settings, and their set-up (standin.device.Provisioning). Its main also
// runs the cloud stand-in, which the aquarium shares its state with (standin.device.TankLink).
package standin.device;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.broker.Broker;
import standin.cloud.CloudServer;

public class Devices {
    // Same property and default as the scan in standin.lsiot.LSIotBridge.
    public static final String SCAN_PORT_PROPERTY = "ifishtank.scan.port";
    public static final int SCAN_PORT_DEFAULT = 18267;
    static final int SW_VER = 103;
    static final int HW_VER = 2;

    private static final int[][] HEATER_BITS = {{0x31}, {0x3d}, {0x33}, {0x32}, {0x3e}, {0x3f}, {0x40}};

    public final List<Device> Devs = new CopyOnWriteArrayList<Device>();
    /** Devices not on the network yet: Provisioning moves one to Devs once it gets the router's settings. */
    public final List<Device> NewDevs = new CopyOnWriteArrayList<Device>();
    private final Provisioning mProvisioning = new Provisioning(this);
    private DatagramSocket mScanSocket;

    public Devices() {
        // Fish tank: b0 Sw, Temp, Ph, TempParam, PhParam, Alarms, Tel, Time; b1 bit n SwAlarm n.
        Devs.add(new Device("X10001", "X1", SW_VER, HW_VER, 0x08, new int[][]{{0x30}, {0x31}, {0x34}, {0x32, 0x33},
                {0x35, 0x36, 0x37}, {0x39}, {0x3b}, {0x09}}, true)
                .param(0x30, 0x21, 0, 0, 0).param(0x31, u16(253)).param(0x32, u16(240)).param(0x33, u16(280))
                .param(0x34, u16(705)).param(0x35, u16(650)).param(0x36, u16(800)).param(0x37, u16(400, 686, 918)));
        // Heaters: temperatures in 1/100 degC, power in 1/100 W.
        for (String model : new String[]{"HEATER", "HTRSG"}) {
            Devs.add(new Device(model + "0001", model, SW_VER, HW_VER, 0x08, HEATER_BITS, false)
                    .param(0x31, u16(2550)).param(0x3d, u16(2600)).param(0x33, u16(2800)).param(0x32, u16(2400))
                    .param(0x3e, 1).param(0x3f, 0).param(0x40, u16(5000)));
        }
        // Light: CfgLight, Alarms, Action, Mode, CfgTidal, CfgLightId.
        Devs.add(new Device("LIGHT0001", "LIGHT", SW_VER, HW_VER, 0x40, new int[][]{{0x44}, {0x42}, {0x45}, {0x43},
                {0x46}, {0x47}}, false)
                .param(0x44, 0, 100, 0, 100, 0, 100, 0, 100, 0).param(0x42, 0).param(0x45, 100, 100, 100, 100, 100, 0, 0, 1)
                .param(0x43, 0).param(0x46, 0).param(0x47, 1));
        // Oxygen pumps: the 15-byte OXYGEN_PUMP_PARAM.
        for (String model : new String[]{"OXYGENPUMPHJ", "OXYGENPUMPHZ"}) {
            Devs.add(new Device(model + "0001", model, SW_VER, HW_VER, 0x08, new int[][]{{0x43}}, false)
                    .param(0x43, 1, 0, 15, 15, 0, 0, 0, 0, 0, 400 & 0xFF, 400 >> 8, 200, 0, 300 & 0xFF, 300 >> 8));
        }
        // Pumps and outlet are driven over HTTP; over MQTT they only log in.
        for (String model : new String[]{"WATERPUMP", "WATERPUMPHV", "WAVEPUMP", "OUTLET"}) {
            Devs.add(new Device(model + "0001", model, SW_VER, HW_VER, 0x08, new int[0][], false));
        }
        for (Device d : Devs) {
            NewDevs.add(d.copy(d.Model + "0002"));
        }
    }

    private static int[] u16(int... values) {
        int[] b = new int[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = values[i] & 0xFF;
            b[2 * i + 1] = (values[i] >> 8) & 0xFF;
        }
        return b;
    }

    public synchronized void start() throws MqttException, IOException {
        for (Device d : Devs) {
            d.start("tcp://127.0.0.1:" + Broker.PORT);
        }
        TankLink.link(Devs.get(0));
        int port = Integer.getInteger(SCAN_PORT_PROPERTY, SCAN_PORT_DEFAULT);
        final DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        mScanSocket = socket;
        Thread t = new Thread(() -> answerScans(socket, port), "device-scan");
        t.setDaemon(true);
        t.start();
        mProvisioning.start();
    }

    public synchronized void stop() {
        mProvisioning.stop();
        if (mScanSocket != null) {
            mScanSocket.close();
            mScanSocket = null;
        }
        for (Device d : Devs) {
            d.stop();
        }
    }

    // Request "LSIOT-SCAN[ filter]" (filter = a uid or model; none = all); each matching device answers
    // "LSIOT-FOUND uid model ip port swver hwver".
    private void answerScans(DatagramSocket socket, int port) {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                String[] req = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim().split(" ");
                if (!req[0].equals("LSIOT-SCAN")) {
                    continue;
                }
                for (Device d : Devs) {
                    if (req.length > 1 && !req[1].equals(d.Uid) && !req[1].equals(d.Model)) {
                        continue;
                    }
                    byte[] a = ("LSIOT-FOUND " + d.Uid + " " + d.Model + " 127.0.0.1 " + port + " " + d.SwVer + " "
                            + d.HwVer).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a bad packet
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The cloud stand-in runs in this process, so the aquarium shares its state with it (TankLink).
        CloudServer.startSeeded(80);
        final Devices devices = new Devices();
        for (int i = 0; ; i++) {   // the broker, started alongside, may not listen yet
            try {
                devices.start();
                break;
            } catch (MqttException e) {
                if (i == 20) throw e;
                Thread.sleep(500);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(devices::stop));
        for (Device d : devices.Devs) {
            System.out.println(d.Model + " " + d.Uid + " user " + d.mUser + " password " + d.mPwd);
        }
        Thread.currentThread().join();
    }
}
