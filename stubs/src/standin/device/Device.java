// Stand-in for one of the vendor's Wi-Fi aquarium devices as the app reaches it over MQTT: it answers
// on "<Domain>/<devUid>/I" the login challenge (AES MAC over its password) and GET_PARAM/SET_PARAM with
// the TLV tags of its model, keeping its parameters, and reports itself to the LAN scan.
package standin.device;

import com.daltenix.Aes;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses each MQTT frame in messageArrived, runs handle under the object's lock, publishes the
 * answer to the sender's topic in the same domain, and after a SET_PARAM runs mOnSet outside that
 * lock. Each login attempt removes the app's pending challenge, and an accepted 5-byte token
 * becomes that app's session; any other command without the same token gets status 1. The
 * parameter list is filled by chained param calls or by copy. GET_PARAM filters that list through
 * the request's bitmap, and SET_PARAM merges items into it, except the password and clock items,
 * which are kept apart.
 */
public class Device implements MqttCallbackExtended {
    static final int CMD_LOGIN = 0x11;
    static final int CMD_GET_PARAM = 0x12;
    static final int CMD_SET_PARAM = 0x13;
    static final int TAG_CMD = 0x01;
    static final int TAG_STATUS = 0x02;
    static final int TAG_TOKEN = 0x05;
    static final int TAG_USER = 0x06;
    static final int TAG_PWD = 0x07;
    static final int TAG_TIME = 0x09;
    static final int TAG_SW = 0x30;        // fish tank: [state, 0, mask, 0]
    static final int TAG_SWALARM = 0x3c;   // fish tank: [SwNo] + entries, one item per switch

    public final String Uid;
    public final String Model;
    public final int SwVer;
    public final int HwVer;
    String mUser = "admin";
    String mPwd = "12345678";

    // GET_PARAM: the bitmap's tag, and for each bit (byte 0 bit 0 first) the parameter tags it selects.
    private final int mBitmapTag;
    private final int[][] mBitmapTags;
    private final boolean mSwAlarmBits;    // fish tank: byte 1 bit n selects SWALARM n
    private final List<TlvItem> mParams = new ArrayList<TlvItem>();
    private long mClockOffsetMs;
    private final Map<String, byte[]> mSessions = new HashMap<String, byte[]>();   // app uid -> token
    private final Map<String, byte[]> mChallenges = new HashMap<String, byte[]>(); // app uid -> [id, rand4]
    private final SecureRandom mRandom = new SecureRandom();
    private byte mChallengeId;
    private MqttAsyncClient mClient;
    Runnable mOnSet;                       // told after each SET_PARAM (standin.device.TankLink)

    Device(String uid, String model, int swVer, int hwVer, int bitmapTag, int[][] bitmapTags, boolean swAlarmBits) {
        Uid = uid;
        Model = model;
        SwVer = swVer;
        HwVer = hwVer;
        mBitmapTag = bitmapTag;
        mBitmapTags = bitmapTags;
        mSwAlarmBits = swAlarmBits;
        mPwd = System.getProperty("standin.device.pwd." + uid, mPwd);   // another password for this device
    }

    /** Gives the device another password (the app then holds a wrong one) and ends its sessions. */
    public synchronized void setPassword(String pwd) {
        mPwd = pwd;
        mSessions.clear();   // sessions opened with the old password end
    }

    Device param(int tag, int... bytes) {
        TlvItem item = new TlvItem();
        item.Tag = tag;
        item.Value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            item.Value[i] = (byte) bytes[i];
        }
        mParams.add(item);
        return this;
    }

    // Another unit of the same model: same parameters, its own uid.
    Device copy(String uid) {
        Device d = new Device(uid, Model, SwVer, HwVer, mBitmapTag, mBitmapTags, mSwAlarmBits);
        for (TlvItem p : mParams) {
            TlvItem item = new TlvItem();
            item.Tag = p.Tag;
            item.Value = p.Value.clone();
            d.mParams.add(item);
        }
        return d;
    }

    void start(String brokerUri) throws MqttException {
        mClient = new MqttAsyncClient(brokerUri, Uid, new MemoryPersistence());
        mClient.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        mClient.connect(options).waitForCompletion(10000);
    }

    void stop() {
        try {
            mClient.disconnect().waitForCompletion(2000);
            mClient.close();
        } catch (MqttException e) {
            // already gone
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            mClient.subscribe("+/" + Uid + "/I", 0);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    // Request: [uint16 LE len][app uid][TLV] on "<Domain>/<devUid>/I"; the answer goes to
    // "<Domain>/<appUid>/I" framed the same way with this device's uid.
    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        byte[] data = message.getPayload();
        if (data.length < 2) {
            return;
        }
        int len = (data[0] & 0xFF) + 256 * (data[1] & 0xFF);
        if (data.length < 2 + len) {
            return;
        }
        String appUid = new String(data, 2, len, StandardCharsets.UTF_8);
        List<TlvItem> req = Tlv.Decode(Arrays.copyOfRange(data, 2 + len, data.length));
        TlvItem cmd = Tlv.GetTlvItem(req, TAG_CMD);
        if (cmd == null || cmd.Value.length < 1) {
            return;
        }
        List<TlvItem> rsp;
        synchronized (this) {
            rsp = handle(appUid, cmd.Value[0], req);
        }
        if (cmd.Value[0] == CMD_SET_PARAM && mOnSet != null) {
            mOnSet.run();
        }
        byte[] tlv = Tlv.Encode(rsp);
        byte[] uid = Uid.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[2 + uid.length + tlv.length];
        out[0] = (byte) uid.length;
        out[1] = (byte) (uid.length >> 8);
        System.arraycopy(uid, 0, out, 2, uid.length);
        System.arraycopy(tlv, 0, out, 2 + uid.length, tlv.length);
        String domain = topic.substring(0, topic.indexOf('/'));
        mClient.publish(domain + "/" + appUid + "/I", out, 0, false);
    }

    List<TlvItem> handle(String appUid, int cmd, List<TlvItem> req) {
        List<TlvItem> rsp = new ArrayList<TlvItem>();
        rsp.add(item(TAG_CMD, new byte[]{(byte) cmd}));
        TlvItem token = Tlv.GetTlvItem(req, TAG_TOKEN);
        if (cmd == CMD_LOGIN) {
            TlvItem user = Tlv.GetTlvItem(req, TAG_USER);
            byte[] session = mSessions.get(appUid);
            byte[] challenge = mChallenges.remove(appUid);
            boolean userOk = user != null && mUser.equals(new String(user.Value, StandardCharsets.UTF_8));
            if (userOk && token != null && token.Value.length == 5
                    && (Arrays.equals(token.Value, session) || macMatches(challenge, token.Value))) {
                mSessions.put(appUid, token.Value);
                rsp.add(item(TAG_STATUS, new byte[]{0}));
            } else {
                challenge = new byte[5];
                mRandom.nextBytes(challenge);
                challenge[0] = ++mChallengeId;
                mChallenges.put(appUid, challenge);
                rsp.add(item(TAG_STATUS, new byte[]{1}));
                rsp.add(item(TAG_TOKEN, challenge));
            }
            return rsp;
        }
        if (token == null || !Arrays.equals(token.Value, mSessions.get(appUid))) {
            rsp.add(item(TAG_STATUS, new byte[]{1}));
            return rsp;
        }
        if (cmd == CMD_GET_PARAM) {
            rsp.add(item(TAG_STATUS, new byte[]{0}));
            TlvItem bitmap = Tlv.GetTlvItem(req, mBitmapTag);
            for (TlvItem p : mParams) {
                if (bitmap == null || selected(bitmap.Value, p)) {
                    rsp.add(p);
                }
            }
            boolean hasClock = Arrays.stream(mBitmapTags).flatMapToInt(Arrays::stream).anyMatch(t -> t == TAG_TIME);
            if (hasClock && (bitmap == null || selected(bitmap.Value, item(TAG_TIME, new byte[1])))) {
                rsp.add(item(TAG_TIME, clock()));
            }
            if (mSwAlarmBits && bitmap != null && bitmap.Value.length > 1) {
                for (int n = 0; n < 8; n++) {
                    if ((bitmap.Value[1] >> n & 1) != 0 && find(TAG_SWALARM, (byte) n) < 0) {
                        rsp.add(item(TAG_SWALARM, new byte[]{(byte) n}));   // no entries yet
                    }
                }
            }
        } else if (cmd == CMD_SET_PARAM) {
            for (TlvItem p : req) {
                if (p.Tag == TAG_CMD || p.Tag == TAG_TOKEN) {
                    continue;
                }
                set(p);
            }
            rsp.add(item(TAG_STATUS, new byte[]{0}));
        } else {
            rsp.add(item(TAG_STATUS, new byte[]{1}));
        }
        return rsp;
    }

    /** The value of the parameter with this tag, or null. */
    public synchronized byte[] get(int tag) {
        int i = find(tag, (byte) 0);
        return i < 0 ? null : mParams.get(i).Value.clone();
    }

    /** Sets one parameter as a SET_PARAM item does (e.g. the probe's reading, or what the cloud was told). */
    public synchronized void put(int tag, byte[] value) {
        set(item(tag, value));
    }

    private void set(TlvItem p) {
        if (p.Tag == TAG_PWD) {
            mPwd = new String(p.Value, StandardCharsets.UTF_8);
            return;
        }
        if (p.Tag == TAG_TIME && p.Value.length >= 6) {
            Calendar c = Calendar.getInstance();
            c.set(2000 + (p.Value[0] & 0xFF), (p.Value[1] & 0xFF) - 1, p.Value[2], p.Value[3], p.Value[4], p.Value[5]);
            mClockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
            return;
        }
        byte[] value = p.Value;
        int i = find(p.Tag, value.length > 0 ? value[0] : 0);
        if (p.Tag == TAG_SW && value.length >= 3) {
            int old = i < 0 ? 0 : mParams.get(i).Value[0];
            value = new byte[]{(byte) ((old & ~value[2]) | (value[0] & value[2])), 0, 0, 0};
        }
        if (i < 0) {
            mParams.add(item(p.Tag, value));
        } else {
            mParams.set(i, item(p.Tag, value));
        }
    }

    private int find(int tag, byte swNo) {
        for (int i = 0; i < mParams.size(); i++) {
            TlvItem p = mParams.get(i);
            if (p.Tag == tag && (tag != TAG_SWALARM || p.Value[0] == swNo)) {
                return i;
            }
        }
        return -1;
    }

    private boolean selected(byte[] bitmap, TlvItem p) {
        if (mSwAlarmBits && p.Tag == TAG_SWALARM) {
            return bitmap.length > 1 && p.Value[0] >= 0 && p.Value[0] < 8 && (bitmap[1] >> p.Value[0] & 1) != 0;
        }
        for (int bit = 0; bit < mBitmapTags.length && bit / 8 < bitmap.length; bit++) {
            if ((bitmap[bit / 8] >> (bit % 8) & 1) != 0) {
                for (int tag : mBitmapTags[bit]) {
                    if (tag == p.Tag) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // The device clock: {year-2000, month 1-12, day, hour, min, sec, weekday 0-6}.
    private byte[] clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + mClockOffsetMs);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1)};
    }

    // Token [id, MAC] answers challenge [id, rand4]: MAC = first 4 bytes of AES(rand4, pwd16 || pwd16).
    private boolean macMatches(byte[] challenge, byte[] token) {
        if (challenge == null || token[0] != challenge[0]) {
            return false;
        }
        byte[] pwd = mPwd.getBytes();
        if (pwd.length > 16) {
            return false;
        }
        byte[] key = new byte[32];
        System.arraycopy(pwd, 0, key, 0, pwd.length);
        System.arraycopy(pwd, 0, key, 16, pwd.length);
        try {
            byte[] mac = Aes.Encrypt(Arrays.copyOfRange(challenge, 1, 5), key);
            return Arrays.equals(Arrays.copyOf(mac, 4), Arrays.copyOfRange(token, 1, 5));
        } catch (Exception e) {
            return false;
        }
    }

    private static TlvItem item(int tag, byte[] value) {
        TlvItem item = new TlvItem();
        item.Tag = tag;
        item.Value = value;
        return item;
    }
}
