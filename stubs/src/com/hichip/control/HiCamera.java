// Stand-in for the HiChip camera SDK class com.hichip.control.HiCamera (jar + native P2P library, not served by any
// registry). There is no network: the camera is simulated in this process. Each uid gets one simulated camera,
// made on its first connect with user "admin" and password "admin" and kept in a static map, so it keeps its
// password, settings and position across HiCamera objects and reconnects. Session states and IO control answers
// are reported to the listeners from one worker thread, in the order the calls were made. The cameras "on the LAN"
// (found by HiSearchSDK) are those named in the system property ifishtank.lanCameras (comma-separated uids) and
// those that took Wi-Fi settings from a one-key setup.
package com.hichip.control;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.callback.ICameraPlayStateCallback;
import com.hichip.content.HiChipDefines;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HiCamera {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_WRONG_PASSWORD = 3;
    private static final int STATE_LOGIN = 4;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HiCamera");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Device> DEVICES = new HashMap<>();
    /** Wi-Fi {ssid, password} sent by a one-key setup, not yet taken by a camera. */
    private static String[] sOneKeyWifi;

    static {
        for (String uid : System.getProperty("ifishtank.lanCameras", "").split(",")) {
            if (!uid.trim().isEmpty()) {
                device(uid.trim()).onLan = true;
            }
        }
    }

    /** The simulated camera behind one uid. */
    private static class Device {
        String user = "admin";
        String password = "admin";
        /** Settings by their GET code (display 0x3105, auto record 0x6105, schedule 0x6107), as last set. */
        final Map<Integer, byte[]> params = new HashMap<>();
        final Map<Integer, byte[]> mdAreas = new HashMap<>();
        final Map<Integer, int[]> presets = new HashMap<>();
        int pan;
        int tilt;
        long clockOffset;
        final int sdSpace = 15200;
        boolean onLan;
        String wifiSsid;
        String wifiPassword;
    }

    private static Device device(String uid) {
        synchronized (DEVICES) {
            return DEVICES.computeIfAbsent(uid, k -> new Device());
        }
    }

    /**
     * One-key Wi-Fi setup: the settings wait for the camera in setup mode, which is the next camera that connects
     * while not on the LAN; it keeps them and is on the LAN from then on.
     */
    public static void setOneKeyWifi(String ssid, String pwd) {
        synchronized (DEVICES) {
            sOneKeyWifi = new String[]{ssid, pwd};
        }
    }

    /** The uids of the cameras on the LAN, sorted. */
    public static List<String> getLanCameras() {
        List<String> uids = new ArrayList<>();
        synchronized (DEVICES) {
            for (Map.Entry<String, Device> e : DEVICES.entrySet()) {
                if (e.getValue().onLan) {
                    uids.add(e.getKey());
                }
            }
        }
        Collections.sort(uids);
        return uids;
    }

    private final String mUid;
    private String mUsername;
    private String mPassword;
    private volatile int mState = STATE_DISCONNECTED;
    private final List<ICameraIOSessionCallback> mIoListeners = new CopyOnWriteArrayList<>();
    private final List<ICameraPlayStateCallback> mPlayListeners = new CopyOnWriteArrayList<>();

    public HiCamera(String uid, String user, String pwd) {
        mUid = uid;
        mUsername = user;
        mPassword = pwd;
    }

    public String getUid() {
        return mUid;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /** The password this object logs in with next time (the camera's own one changes only through 0x7106). */
    public void setPassword(String pwd) {
        mPassword = pwd;
    }

    public void registerIOSessionListener(ICameraIOSessionCallback listener) {
        if (!mIoListeners.contains(listener)) {
            mIoListeners.add(listener);
        }
    }

    public void unregisterIOSessionListener(ICameraIOSessionCallback listener) {
        mIoListeners.remove(listener);
    }

    public void registerPlayStateListener(ICameraPlayStateCallback listener) {
        if (!mPlayListeners.contains(listener)) {
            mPlayListeners.add(listener);
        }
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback listener) {
        mPlayListeners.remove(listener);
    }

    /** Reports 1, then after a 100 ms link set-up 2, then 4 or 3 by the camera's user and password. */
    public void connect() {
        WORKER.execute(() -> {
            reportSession(STATE_CONNECTING);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            Device d = device(mUid);
            synchronized (DEVICES) {
                if (sOneKeyWifi != null && !d.onLan) {
                    d.wifiSsid = sOneKeyWifi[0];
                    d.wifiPassword = sOneKeyWifi[1];
                    d.onLan = true;
                    sOneKeyWifi = null;
                }
            }
            reportSession(STATE_CONNECTED);
            boolean ok;
            synchronized (d) {
                ok = d.user.equals(mUsername) && d.password.equals(mPassword);
            }
            reportSession(ok ? STATE_LOGIN : STATE_WRONG_PASSWORD);
        });
    }

    public void disconnect() {
        WORKER.execute(() -> {
            if (mState != STATE_DISCONNECTED) {
                reportSession(STATE_DISCONNECTED);
            }
        });
    }

    /** Ignored unless logged in; otherwise the camera's answer comes to receiveIOCtrlData with the same code. */
    public void sendIOCtrl(int type, byte[] data) {
        WORKER.execute(() -> {
            if (mState != STATE_LOGIN) {
                return;
            }
            byte[][] answer = new byte[1][];
            int result = handle(device(mUid), type, data, answer);
            for (ICameraIOSessionCallback l : mIoListeners) {
                l.receiveIOCtrlData(this, type, answer[0], result);
            }
        });
    }

    protected boolean isLogin() {
        return mState == STATE_LOGIN;
    }

    /** Camera position and display switches: {pan, tilt, mirror, flip}. */
    protected int[] getPictureState() {
        Device d = device(mUid);
        synchronized (d) {
            HiChipDefines.HI_P2P_S_DISPLAY display = new HiChipDefines.HI_P2P_S_DISPLAY(
                    d.params.getOrDefault(0x3105, new byte[8]));
            return new int[]{d.pan, d.tilt, display.u32Mirror, display.u32Flip};
        }
    }

    /** Called on the worker thread after the position or the display switches changed. */
    protected void onPictureChanged() {
    }

    protected void reportPlayState(int cmd, int width, int height) {
        WORKER.execute(() -> {
            for (ICameraPlayStateCallback l : mPlayListeners) {
                l.callbackState(this, cmd, width, height);
            }
        });
    }

    private void reportSession(int state) {
        mState = state;
        for (ICameraIOSessionCallback l : mIoListeners) {
            l.receiveSessionState(this, state);
        }
    }

    /** The camera's side of one IO control: returns the result (0 accepted, -1 refused) and sets answer[0]. */
    private int handle(Device d, int type, byte[] data, byte[][] answer) {
        answer[0] = new byte[0];
        boolean moved = false;
        synchronized (d) {
            switch (type) {
                case 0x3105: // get display
                case 0x6105: // get auto record
                case 0x6107: // get record schedule
                    answer[0] = d.params.getOrDefault(type, defaultParam(type));
                    break;
                case 0x3106: // set display
                case 0x6106: // set auto record
                case 0x6108: // set record schedule
                    d.params.put(type - 1, data.clone());
                    moved = type == 0x3106;
                    break;
                case 0x5101: { // get motion detection of the asked area
                    int area = new HiChipDefines.HI_P2P_S_MD_PARAM(data).struArea.u32Area;
                    answer[0] = d.mdAreas.getOrDefault(area, new HiChipDefines.HI_P2P_S_MD_PARAM(0,
                            new HiChipDefines.HI_P2P_S_MD_AREA(area, 0, 0, 0, 0, 0, 50)).parseContent());
                    break;
                }
                case 0x5102: // set motion detection
                    d.mdAreas.put(new HiChipDefines.HI_P2P_S_MD_PARAM(data).struArea.u32Area, data.clone());
                    break;
                case 0x7106: { // set user and password
                    HiChipDefines.HI_P2P_SET_AUTH auth = new HiChipDefines.HI_P2P_SET_AUTH(data);
                    if (!d.user.equals(auth.sOldAuth.strUsername) || !d.password.equals(auth.sOldAuth.strPassword)) {
                        return -1;
                    }
                    d.user = auth.sNewAuth.strUsername;
                    d.password = auth.sNewAuth.strPassword;
                    break;
                }
                case 0x7107: { // get time
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis() + d.clockOffset);
                    answer[0] = HiChipDefines.HI_P2P_S_TIME_PARAM.parseContent(c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    break;
                }
                case 0x7108: { // set time
                    HiChipDefines.HI_P2P_S_TIME_PARAM t = new HiChipDefines.HI_P2P_S_TIME_PARAM(data);
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(t.u32Year, t.u32Month - 1, t.u32Day, t.u32Hour, t.u32Minute, t.u32Second);
                    d.clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                    break;
                }
                case 0x7112: // get SD card info: the card holds nothing, as the camera records to the phone
                    answer[0] = HiChipDefines.HI_P2P_S_SD_INFO.parseContent(d.sdSpace, d.sdSpace);
                    break;
                case 0x8101: { // PTZ: one step per command, within +-10 steps each way
                    HiChipDefines.HI_P2P_S_PTZ_CTRL ptz = new HiChipDefines.HI_P2P_S_PTZ_CTRL(data);
                    int pan = d.pan + (ptz.u32Ctrl == 1 ? -1 : ptz.u32Ctrl == 2 ? 1 : 0);
                    int tilt = d.tilt + (ptz.u32Ctrl == 3 ? 1 : ptz.u32Ctrl == 4 ? -1 : 0);
                    d.pan = Math.max(-10, Math.min(10, pan));
                    d.tilt = Math.max(-10, Math.min(10, tilt));
                    moved = true;
                    break;
                }
                case 0x8103: { // preset: 24 keeps the position, 23 goes back to a kept one
                    HiChipDefines.HI_P2P_S_PTZ_PRESET preset = new HiChipDefines.HI_P2P_S_PTZ_PRESET(data);
                    if (preset.u32Action == 24) {
                        d.presets.put(preset.u32Number, new int[]{d.pan, d.tilt});
                    } else if (preset.u32Action == 23 && d.presets.containsKey(preset.u32Number)) {
                        int[] pos = d.presets.get(preset.u32Number);
                        d.pan = pos[0];
                        d.tilt = pos[1];
                        moved = true;
                    } else {
                        return -1;
                    }
                    break;
                }
                default:
                    return -1;
            }
        }
        if (moved) {
            onPictureChanged();
        }
        return 0;
    }

    /** Factory settings: display straight, auto record off with 600 s files, schedule all "N" (78, no record). */
    private static byte[] defaultParam(int type) {
        if (type == 0x6105) {
            HiChipDefines.HI_P2P_S_REC_AUTO_PARAM rec = new HiChipDefines.HI_P2P_S_REC_AUTO_PARAM(new byte[8]);
            rec.u32FileLen = 600;
            return rec.parseContent();
        }
        if (type == 0x6107) {
            HiChipDefines.HI_P2P_QUANTUM_TIME schedule = new HiChipDefines.HI_P2P_QUANTUM_TIME(new byte[4 + 7 * 48]);
            for (byte[] day : schedule.sDayData) {
                java.util.Arrays.fill(day, (byte) 78);
            }
            return schedule.parseContent();
        }
        return new byte[8];
    }
}
