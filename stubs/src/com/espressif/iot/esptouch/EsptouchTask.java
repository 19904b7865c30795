// Stand-in for Espressif's com.espressif.iot.esptouch.EsptouchTask (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands the Wi-Fi settings to the device stand-in on this machine over UDP instead of encoding them in the
 * lengths of broadcast packets as a phone does.
 *
 * Where: host from the system property ifishtank.esptouch.host (default 127.0.0.1), UDP port from
 * ifishtank.esptouch.port (default 18266). How long to wait for answers: ifishtank.esptouch.timeout in
 * milliseconds (default 60000).
 *
 * Wire format (one datagram each, UTF-8 text):
 *   request: "SSID\nBSSID\nPASSWORD" - the SSID and password as given, the BSSID of the access point as six
 *            lower-case hex pairs joined by ':' (e.g. "aa:bb:cc:dd:ee:ff"). It is sent again every second
 *            until enough answers came or the time is up.
 *   answer:  "BSSID IP" - the answering device's BSSID (its MAC) and its IPv4 address, separated by a space,
 *            sent back to the address and port the request came from. Answers repeating a BSSID already
 *            answered are dropped.
 */
public class EsptouchTask implements IEsptouchTask {
    private final byte[] mApSsid;
    private final byte[] mApBssid;
    private final byte[] mApPassword;
    private boolean mBroadcast = true;
    private IEsptouchListener mListener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        mApSsid = apSsid;
        mApBssid = apBssid;
        mApPassword = apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mBroadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    /**
     * Sends the settings and waits until expectTaskResultCount devices answered (any number when it is 0 or
     * less) or the time is up. Returns the answers; a single failed result when none came, cancelled when the
     * thread was interrupted.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        String host = System.getProperty("ifishtank.esptouch.host", "127.0.0.1");
        int port = Integer.getInteger("ifishtank.esptouch.port", 18266);
        long end = System.currentTimeMillis() + Long.getLong("ifishtank.esptouch.timeout", 60000L);
        StringBuilder bssid = new StringBuilder();
        for (byte b : mApBssid)
            bssid.append(bssid.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
        byte[] request = (new String(mApSsid, StandardCharsets.UTF_8) + "\n" + bssid + "\n"
                + new String(mApPassword, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);

        List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
        Set<String> answered = new HashSet<String>();
        boolean cancelled = false;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(mBroadcast);
            socket.setSoTimeout(200);
            DatagramPacket out = new DatagramPacket(request, request.length, InetAddress.getByName(host), port);
            byte[] buffer = new byte[512];
            long nextSend = 0;
            while ((expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)
                    && System.currentTimeMillis() < end) {
                if (Thread.currentThread().isInterrupted()) {
                    cancelled = true;
                    break;
                }
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(out);
                    nextSend = System.currentTimeMillis() + 1000;
                }
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] answer = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim().split("\\s+");
                if (answer.length != 2 || !answered.add(answer[0]))
                    continue;
                IEsptouchResult result = new EsptouchResult(true, false, answer[0], answer[1]);
                results.add(result);
                if (mListener != null)
                    mListener.onEsptouchResultAdded(result);
            }
        } catch (IOException e) {
            // No network to send on: the task fails like one nobody answered.
        }
        if (results.isEmpty())
            results.add(new EsptouchResult(false, cancelled, null, null));
        return results;
    }
}
