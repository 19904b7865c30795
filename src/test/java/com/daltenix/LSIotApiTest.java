/*
 * Two LSIotApi instances are created, then Init runs and they register as Light and Heater. The
 * test waits up to 10 s, 100 polls of 100 ms, for the server connection. It then logs in to two
 * simulated devices, runs a set-then-get exchange with the light, and scans the LAN. Every
 * asynchronous answer is handed over through a blocking queue that the test polls with a 10 s
 * limit.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zennevex.StandIns;
import standin.device.Device;

// LSIotApi over libLSIot.so's stand-in, the broker and the simulated devices.
@RunWith(RobolectricTestRunner.class)
public class LSIotApiTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    private static TlvItem item(int tag, int... bytes) {
        TlvItem t = new TlvItem();
        t.Tag = tag;
        t.Value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            t.Value[i] = (byte) bytes[i];
        }
        return t;
    }

    /**
     * DataExchange must return 0 straight away; the answer comes later through the callback. If
     * none arrives in 10 s, poll gives null and the next Tlv read fails the test.
     */
    private static List<TlvItem> exchange(LSIotApi api, String uid, TlvItem... items) throws InterruptedException {
        BlockingQueue<List<TlvItem>> rsp = new ArrayBlockingQueue<List<TlvItem>>(4);
        List<TlvItem> req = new ArrayList<TlvItem>(java.util.Arrays.asList(items));
        assertEquals(0, api.DataExchange(uid, req, (u, status, list) -> rsp.add(list), 10000));
        return rsp.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectsLogsInExchangesAndScans() throws Exception {
        // As in the app, the device APIs' instances exist when the connect event arrives.
        LSIotApi light = new LSIotApi();
        LSIotApi heater = new LSIotApi();
        LSIotApi.Init(RuntimeEnvironment.getApplication());
        light.Register("Light");
        heater.Register("Heater");
        // The loop stops at the first connected poll, so a quick connection costs at most one 100
        // ms sleep.
        for (int i = 0; i < 100 && !LSIotApi.IsConnectedToServer(); i++) {
            Thread.sleep(100);
        }
        assertTrue(LSIotApi.IsConnectedToServer());

        BlockingQueue<Integer> login = new ArrayBlockingQueue<Integer>(4);
        // The light accepts these credentials and its login reports status 0.
        assertEquals(0, light.Login("LIGHT0001", "admin", "12345678", (uid, status) -> login.add(status), 10000));
        assertEquals(Integer.valueOf(0), login.poll(10, TimeUnit.SECONDS));
        // The heater's login is expected to report status 1 with this password, not 0.
        assertEquals(0, heater.Login("HEATER0001", "admin", "87654321", (uid, status) -> login.add(status), 10000));
        assertEquals(Integer.valueOf(1), login.poll(10, TimeUnit.SECONDS));

        // SET Mode 2, then GET with the Mode bit: the device answers what was set.
        List<TlvItem> rsp = exchange(light, "LIGHT0001", item(0x01, 0x13), item(0x43, 2));
        // Each answer carries tag 0x02 with a first byte of 0.
        assertEquals(0, Tlv.GetTlvItem(rsp, 0x02).Value[0]);
        rsp = exchange(light, "LIGHT0001", item(0x01, 0x12), item(0x40, 0x08));
        assertEquals(0, Tlv.GetTlvItem(rsp, 0x02).Value[0]);
        assertEquals(2, Tlv.GetTlvItem(rsp, 0x43).Value[0]);
        // Only the Mode bit was asked for, so the answer holds 0x43 with the value set before and
        // no 0x44 item.
        assertEquals(null, Tlv.GetTlvItem(rsp, 0x44));

        Map<String, String> found = new HashMap<String, String>();
        List<String> reports = new ArrayList<String>();
        // Reports may arrive on another thread, so both collections are filled and later read
        // under the same lock.
        LSIotApi.ScanDev(null, msg -> {
            synchronized (reports) {
                reports.add(msg.Uid);
                found.put(msg.Uid, msg.Model + " " + msg.Ip);
            }
        });
        Thread.sleep(1500);
        LSIotApi.StopScanDev();
        synchronized (reports) {
            // reports is a list, not a set: a device reported twice makes the size differ from the
            // device count and fails the test.
            assertEquals(StandIns.devices.Devs.size(), reports.size());
            for (Device d : StandIns.devices.Devs) {
                assertNotNull(d.Uid, found.get(d.Uid));
                // Every simulated device answers from the local host, so each entry must read as
                // its model followed by 127.0.0.1.
                assertEquals(d.Model + " 127.0.0.1", found.get(d.Uid));
            }
        }
    }
}
