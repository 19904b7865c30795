/*
 * Drives an aquarium controller, and in part an Outlet-type device, through two channels held by
 * one singleton created when the class loads. The TLV path (SetParam and both GetParam overloads)
 * builds a list that opens with a command-code item and packs optional fields as scaled
 * little-endian integers or fixed-layout byte groups. It hands that list to LSIotApi.DataExchange
 * and turns the reply into a status code, or into a MsgGetParamRsp through GetParamRspProcess. The
 * HTTP path (GetRecord, SetParamHttp, SetParamOutlet, GetParamHttp, GetParamOutlet) starts a new
 * thread per call, posts name/value pairs to Common.deviceUrl plus an endpoint name, parses the
 * JSON reply, and reports -3 when the reply is absent or unparsable. Calls to this class's Event
 * are forwarded to the listener set with SetIFishTankApiInterface, which must be registered first.
 */
package com.daltenix.IFishTank;

import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鱼缸产品
 */


public class IFishTankApi implements LSIotApi.LSIotApiInterface {
    //命令码
    private final static int CMD_GET_SYSINFO = 0x01; //获取系统信息命令
    /**
     * Command codes go in the one-byte value of the TAG_CMD item that opens each TLV request built
     * here: SetParam sends CMD_SET_PARAM and both GetParam overloads send CMD_GET_PARAM.
     */
    private final static int CMD_LOGIN = 0x11;  //登录命令
    private final static int CMD_GET_PARAM = 0x12;  //获取参数命令
    private final static int CMD_SET_PARAM = 0x13;  //设置参数命令
    private final static int CMD_UPLOAD_PARAM = 0x14;  //上传参数命令

    //TLV格式
    private final static int TAG_CMD = 0x01;  //命令码
    /**
     * Of the session tags, this class writes TAG_CMD, TAG_BITMAP_PARAM, TAG_PWD and TAG_TIME into
     * requests, and reads TAG_STATUS and TAG_TIME from replies.
     */
    private final static int TAG_STATUS = 0x02;  //命令执行状态
    private final static int TAG_SEQ = 0x03;  //会话序列号
    private final static int TAG_RAND = 0x04;  //会话随机数
    private final static int TAG_TOKEN = 0x05;  //会话令牌
    private final static int TAG_USER = 0x06;  //用户名
    private final static int TAG_PWD = 0x07;  //密码
    private final static int TAG_BITMAP_PARAM = 0x08;  //BitMap位形式参数
    private final static int TAG_TIME = 0x09;  //当前时间

    //设备负载参数
    private final static int TAG_SW = 0x30; //开关状态，HEX，D[0]:灯1，D[1]:灯2，D[2]:加热1，D[3]:加热2，D[4]:增氧泵，D[5]:循环泵，D[6]:备用，D[7]:备用
    //水温参数
    private final static int TAG_TEMP = 0x31;  //当前水温，小数点一位
    /**
     * Temperature limits travel as two little-endian bytes holding tenths of a degree; for
     * example, 26.5 is sent as 265, bytes 0x09 0x01, and decoded back by dividing by 10.
     */
    private final static int TAG_TEMPMIN = 0x32;  //最小水温/摄氏度
    private final static int TAG_TEMPMAX = 0x33;  //最大水温/摄氏度

    //水质PH参数
    private final static int TAG_PH = 0x34;  //PH当前值，小数点两位
    /**
     * pH values travel as two little-endian bytes holding hundredths, so 7.25 is sent as 725
     * (0x2D5), bytes 0xD5 0x02, and decoded back by dividing by 100.
     */
    private final static int TAG_PHMIN = 0x35;  //PH值下限
    private final static int TAG_PHMAX = 0x36;  //PH值上限
    /**
     * Calibration points are packed back to back at two little-endian bytes each, so a value of N
     * bytes decodes to N / 2 points.
     */
    private final static int TAG_PHCAL = 0x37;  //PH校准点参数，每点2字节
    private final static int TAG_WL = 0x38;
    //定时开关控制
    private final static int TAG_ALARM = 0x39;  //定时开关列表，每组5字节
    //今日告警
    private final static int TAG_WARNNING = 0x3a;

    /**
     * SetParam writes this layout and GetParamRspProcess splits it back: each number is a run of
     * printable ASCII bytes closed by one zero byte.
     */
    private final static int TAG_TELLIST = 0x3b;  //电话号码列表，以0分隔

    //定时开关控制
    private final static int TAG_SWALARM = 0x3C;

    //HTTP接口地址
    private static final String IFishTankUrl = Common.deviceUrl;

    /**
     * Carries the device session and the Login/DataExchange calls; because the constructor is
     * private and only the static instance is created, one LSIotApi object serves every call made
     * through this class.
     */
    LSIotApi mLSIotApi = new LSIotApi();
    /**
     * Stays null until SetIFishTankApiInterface is called; Event calls it directly, so it must be
     * set before the first event arrives.
     */
    private IFishTankApiInterface mIFishTankApiInterface = null;

    //单例类
    private static IFishTankApi instance = new IFishTankApi();

    /**
     * Shared HTTP client from HttpManager.getInstance(), used by every HTTP method here; endpoint
     * names such as RtSetParam are appended to IFishTankUrl with no separator added.
     */
    HttpManager mHttpManager;


    //公共接口类
    public interface LoginRsp {
        /**
         * Ret is the value LSIotApi's login callback reports, passed through unchanged by Login.
         */
        public void OnResult(String DeviceId, int Ret);
    }

    /**
     * Login reads User and Pwd directly, so the command object itself must not be null.
     */
    public static class MsgLoginCmd {
        public String User;
        public String Pwd;
    }

    public interface ScanDevRsp {
        public void OnResult(LSIotApi.MsgScanDevRsp rsp);
    }

    public static class MsgGetSysInfoRsp {
        public String Uid;
        public String Model;
        public String HWVer;
        public String SWVer;
        public String Ip;
        public int Port;
    }

    /**
     * Ret is the device status byte for SetParam (or -7 when the reply carries no status), the
     * server's JSON Ret for the HTTP setters, or -3 when the HTTP reply is missing or cannot be
     * parsed.
     */
    public interface SetParamRsp {
        public void OnResult(String DeviceId, int Ret);
    }

    //定时开关
    public static class Alarm {
        public byte WeekMask;
        public byte Hour;
        public byte Min;
        public byte Sec;
        public byte SwNo;
        public boolean OnOff;

        public byte[] toBytes() {
            byte[] data = new byte[7];
            data[0] = WeekMask;
            data[1] = Hour;
            data[2] = Min;
            data[3] = Sec;
            data[4] = SwNo;
            data[5] = (byte) (OnOff ? 1 : 0);
            return data;
        }

        /**
         * Reads six bytes in the order toBytes writes them, and any nonzero sixth byte means on;
         * an array shorter than six bytes throws ArrayIndexOutOfBoundsException. SetParam and
         * GetParamRspProcess do not call these methods; they pack alarms into five bytes, with
         * on/off in bit 4 of the last byte.
         */
        public void fromBytes(byte[] data) {
            WeekMask = data[0];
            Hour = data[1];
            Min = data[2];
            Sec = data[3];
            SwNo = data[4];
            OnOff = data[5] != 0;
        }
    }

    //水箱设备用,outlet公用
    public static class SwAlarm {
        /**
         * Switch number this schedule belongs to; it is the first byte of the TLV value, and in
         * the HTTP setters the number that ends the form key SwAlarm<n>.
         */
        public byte SwNo;
        public Sw_Alarm_Entry[] SwAlarmEntryArray;

        /**
         * The layout is SwNo followed by one 8-byte block per entry, so two entries give 17 bytes.
         * The array and every entry in it must be non-null, because both are dereferenced.
         */
        public byte[] toBytes() {
            byte[] data = new byte[8 * SwAlarmEntryArray.length + 1];
            data[0] = SwNo;
            for (int i = 0; i < SwAlarmEntryArray.length; i++) {
                System.arraycopy(SwAlarmEntryArray[i].toBytes(), 0, data, i * 8 + 1, 8);
            }
            return data;
        }

        public void fromBytes(byte[] data) {
            SwNo = data[0];
            // The entry count is (length - 1) / 8 with integer division, so trailing bytes that
            // don't fill a block are ignored: 17 bytes and 20 bytes both give 2 entries, and a
            // one-byte value gives an empty array. An empty input throws at data[0].
            SwAlarmEntryArray = new Sw_Alarm_Entry[(data.length - 1) / 8];
            for (int i = 0; i < (data.length - 1) / 8; i++) {
                byte[] temp = new byte[8];
                System.arraycopy(data, i * 8 + 1, temp, 0, 8);
                SwAlarmEntryArray[i] = new Sw_Alarm_Entry();
                SwAlarmEntryArray[i].fromBytes(temp);
            }

        }
    }

    //水箱设备用,outlet公用
    public static class Sw_Alarm_Entry {
        //差一个byte0,拆开,一位开启,三位类型,一位动作
        public boolean CfgEnable; //是否使能
        /**
         * Three-bit repeat type stored in bits 4 to 6 of the first byte; fromBytes masks with
         * 0x07, so only values 0 to 7 survive a round trip.
         */
        public byte CfgRepeatType; //触发类型

        public boolean CfgOnOff;//是否开启

        /**
         * Year, Month and Day are copied as raw bytes. The HTTP readers never fill them, so there
         * they stay 0.
         */
        public byte Year;

        public byte Month;

        public byte Day;

        public byte WeekMask;

        public byte Hour;
        public byte Min;
        public byte Sec;

        public byte[] toBytes() {
            byte[] data = new byte[8];
            // Packs the flag byte: bit 7 is enable, bits 4 to 6 the repeat type, bit 0 on/off, and
            // bits 1 to 3 stay zero. Enabled, repeat type 2 and on gives 0x80 | 0x20 | 0x01 =
            // 0xA1.
            data[0] = (byte) ((CfgEnable ? 0x80 : 0) | CfgRepeatType << 4 | (CfgOnOff ? 1 : 0));
            data[1] = Year;
            data[2] = Month;
            data[3] = Day;
            data[4] = WeekMask;
            data[5] = Hour;
            data[6] = Min;
            data[7] = Sec;
            return data;
        }

        public void fromBytes(byte[] data) {
            // Decodes the same bit positions toBytes uses. The arithmetic shift on a negative byte
            // does no harm because the result is masked to three bits, so 0xA1 (-95 as a byte)
            // still yields enable true, repeat 2, on true.
            CfgEnable = (data[0] & 0x80) != 0;
            CfgRepeatType = (byte) ((data[0] >> 4) & 0x07);
            CfgOnOff = (data[0] & 0x01) != 0;
            Year = data[1];
            Month = data[2];
            Day = data[3];
            WeekMask = data[4];
            Hour = data[5];
            Min = data[6];
            Sec = data[7];

        }
    }

    /**
     * Boxed fields stay null when the reply did not carry that parameter, so callers can tell
     * "absent" from zero or false. The primitive sw is set only by the HTTP readers.
     */
    public static class MsgGetParamRsp {
        public Time Time;

        //负载控制和状态参数
        public Boolean Light1;
        public Boolean Light2;
        public Boolean Heater1;
        public Boolean Heater2;
        public Boolean OxygenPump; //增氧泵
        public Boolean Pump; //循环泵
        public Boolean Rfu1; //备用
        public Boolean Rfu2; //备用
        /**
         * Raw switch bitmap from the HTTP reply's Sw value, kept alongside the eight booleans
         * decoded from its bits 0 to 7.
         */
        public int sw;//所有开关状态值
        //水温参数
        public Float Temp;
        public Float TempMin;
        public Float TempMax;

        //PH参数
        public Float Ph;
        public Float PhMin;
        public Float PhMax;
        public Float[] PhCal;

        //定时开关参数
        public Alarm[] Alarms;

        //电话号码列表参数
        public String[] Tel;

        //定时开关参数
        public SwAlarm[] SwAlarms;
    }

    /**
     * Param is null when the exchange or the HTTP request failed before parsing; on a missing or
     * nonzero device status it is an empty MsgGetParamRsp instead, so callers must handle both.
     */
    public interface GetParamRsp {
        public void OnResult(String DeviceId, int Ret, MsgGetParamRsp Param);
    }

    /**
     * Every field is optional: a null field is left out of the request, so a command changes only
     * what it sets. User, Times and alarmList are read only by the HTTP setters, and no method in
     * this class reads Sw.
     */
    public static class MsgSetParamCmd {
        //负载控制和状态参数
        public Boolean Light1;
        public Boolean Light2;
        public Boolean Heater1;
        public Boolean Heater2;
        public Boolean OxygenPump; //增氧泵
        public Boolean Pump; //循环泵
        public Boolean Rfu1; //备用
        public Boolean Rfu2; //备用
        public String Sw;
        //水温参数
        public Float TempMin;
        public Float TempMax;

        //PH参数
        public Float PhMin;
        public Float PhMax;
        public Float[] PhCal;

        //定时开关参数
        public Alarm[] Alarms;
        /**
         * Sent as text by the HTTP setters: SetParamOutlet posts it under the key Times, while
         * SetParamHttp posts it under the key Time.
         */
        public String Times;
        //电话号码列表参数
        public String[] Tel;
        /**
         * SetParam converts it into seven bytes; the HTTP setters post its toString() text under
         * the key Time.
         */
        public Time Time;
        public String User;
        public String Pwd;
        //闹钟
        public SwAlarm[] SwAlarms;//array
        /**
         * Read only when SwAlarms is also non-null. SetParamOutlet takes the first eight values of
         * the first inner list as bytes, while SetParamHttp serializes the whole list into the
         * Data field of a JSON object.
         */
        public List<List<Integer>> alarmList;

    }


    /**
     * 构造函数
     */
    private IFishTankApi() {
        // The HTTP client is fetched once here and reused by every HTTP request this class makes.
        mHttpManager = HttpManager.getInstance();
        // Runs once, when the static instance is created at class load, so the product
        // registration happens before any call made through getInstance().
        mLSIotApi.Register("Aquarium");
    }

    /**
     * Returns the instance built during class initialization, so concurrent first callers all
     * receive the same object without extra locking.
     */
    public static IFishTankApi getInstance() {
        return instance;
    }

    /**
     * 定义事件回调接口
     */
    public interface IFishTankApiInterface {
        /**
         * Type and Param arrive exactly as they were passed to this class's Event method.
         */
        public void Event(int Type, Object Param);
    }

    @Override
    public void Event(int Type, Object Param) {
        // Forwards with no null check, so SetIFishTankApiInterface must have been called before
        // the first event, or this throws NullPointerException.
        mIFishTankApiInterface.Event(Type, Param);
    }

    /**
     * 设置接口回调
     *
     * @param Interface
     */
    public void SetIFishTankApiInterface(IFishTankApiInterface Interface) {
        // Replaces any earlier listener; passing null makes every later event throw in Event.
        mIFishTankApiInterface = Interface;
    }

    /**
     * 获取本机的uid
     *
     * @return
     */
    public String GetMyUid() {
        return LSIotApi.GetMyUid();
    }

    /**
     * 获取与服务器的连接状态
     *
     * @return true-连接上服务器，false-未连接上服务器
     */
    public boolean IsConnectedToServer() {
        return LSIotApi.IsConnectedToServer();
    }

    /**
     * 扫描通讯范围内的设备
     *
     * @param DeviceId 待扫描ID
     * @param Rsp      扫描结果
     */
    public void ScanDev(String DeviceId, final LSIotApi.ScanDevRsp Rsp) {
        // Wraps the caller's callback so that a null Rsp simply discards scan results instead of
        // failing when LSIotApi reports them.
        LSIotApi.ScanDev(DeviceId, new LSIotApi.ScanDevRsp() {
            @Override
            public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                if (Rsp != null) {
                    Rsp.OnResult(rsp);
                }
            }
        });
    }

    /**
     * 停止查找设备
     */
    public void StopScanDev() {
        LSIotApi.StopScanDev();
    }

    /**
     * 登录
     *
     * @param DeviceId
     * @param Cmd      登录命令
     * @param Rsp      登录返回
     * @return
     */
    public int Login(String DeviceId, final MsgLoginCmd Cmd, final LoginRsp Rsp) {
        // Returns LSIotApi.Login's value as is; the wrapper only guards against a null Rsp and
        // passes DeviceId and Ret through. The trailing 10000 is the same limit value the TLV data
        // exchanges below pass.
        return mLSIotApi.Login(DeviceId, Cmd.User, Cmd.Pwd,
                new LSIotApi.LoginRsp() {
                    @Override
                    public void OnResult(String DeviceId, int Ret) {
                        if (Rsp != null) {
                            Rsp.OnResult(DeviceId, Ret);
                        }
                    }
                },
                10000);
    }

    public Timer LoginTimer() {
        // Exposes the login Timer kept by the LSIotApi instance.
        return mLSIotApi.getmTimerLogin();
    }

    /**
     * 设置参数命令
     *
     * @param DeviceId
     * @param Cmd      设置参数命令
     * @param Rsp      设置参数结果
     */
    public int SetParam(String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
        // Items are appended in a fixed order: command, switches, temperature limits, pH limits,
        // calibration, alarms, phone list, time, password, then one item per switch schedule. Any
        // parameter left null in Cmd adds nothing.
        List<TlvItem> tlvList = new ArrayList<TlvItem>();

        //命令
        TlvItem CmdTlv = new TlvItem();
        // The command item always comes first and is sent even when every other field is null,
        // which yields a set command carrying no parameters.
        CmdTlv.Tag = TAG_CMD;
        CmdTlv.Value = new byte[1];
        CmdTlv.Value[0] = CMD_SET_PARAM;
        tlvList.add(CmdTlv);

        //负载状态与控制
        //sw[0]:开关状态值，sw[2]:需要控制的开关掩码；bit0:灯1，bit1:灯2，bit2:加热1，bit3:加热2，bit4:增氧泵，bit5:循环泵，bit6-7:备用
        byte[] sw = {0, 0, 0, 0};
        // Each non-null Boolean sets its bit in the mask byte sw[2] and, when true, in the state
        // byte sw[0], so a false value still goes out as an explicit off. Light1 true and Heater1
        // false give sw[0] = 0x01 and sw[2] = 0x05.
        if (Cmd.Light1 != null) {
            sw[0] |= Cmd.Light1 ? 0x01 : 0;
            sw[2] |= 0x01;
        }
        if (Cmd.Light2 != null) {
            sw[0] |= Cmd.Light2 ? 0x02 : 0;
            sw[2] |= 0x02;
        }
        if (Cmd.Heater1 != null) {
            sw[0] |= Cmd.Heater1 ? 0x04 : 0;
            sw[2] |= 0x04;
        }
        if (Cmd.Heater2 != null) {
            sw[0] |= Cmd.Heater2 ? 0x08 : 0;
            sw[2] |= 0x08;
        }
        if (Cmd.OxygenPump != null) {
            sw[0] |= Cmd.OxygenPump ? 0x10 : 0;
            sw[2] |= 0x10;
        }
        if (Cmd.Pump != null) {
            sw[0] |= Cmd.Pump ? 0x20 : 0;
            sw[2] |= 0x20;
        }
        if (Cmd.Rfu1 != null) {
            sw[0] |= Cmd.Rfu1 ? 0x40 : 0;
            sw[2] |= 0x40;
        }
        if (Cmd.Rfu2 != null) {
            sw[0] |= Cmd.Rfu2 ? 0x80 : 0;
            sw[2] |= 0x80;
        }

        // The switch item is emitted only when at least one switch was specified; the four-byte
        // value is sent as it is, with sw[1] and sw[3] left zero.
        if (sw[2] != 0) {
            TlvItem SwTlv = new TlvItem();
            SwTlv.Tag = TAG_SW;
            SwTlv.Value = sw;
            tlvList.add(SwTlv);
        }

        //温度
        if (Cmd.TempMin != null) {
            // Adding 0.5 before the int cast rounds to the nearest tenth: 26.5 * 10 + 0.5 = 265.5,
            // which truncates to 265 and is written low byte first as 0x09 0x01.
            int TempMinValue = (int) (Cmd.TempMin * 10 + 0.5);
            TlvItem TempMinTlv = new TlvItem();
            TempMinTlv.Tag = TAG_TEMPMIN;
            TempMinTlv.Value = new byte[2];
            TempMinTlv.Value[0] = (byte) (TempMinValue & 0xff);
            TempMinTlv.Value[1] = (byte) ((TempMinValue >> 8) & 0xff);
            tlvList.add(TempMinTlv);
        }
        if (Cmd.TempMax != null) {
            int TempMaxValue = (int) (Cmd.TempMax * 10 + 0.5);
            TlvItem TempMaxTlv = new TlvItem();
            TempMaxTlv.Tag = TAG_TEMPMAX;
            TempMaxTlv.Value = new byte[2];
            TempMaxTlv.Value[0] = (byte) (TempMaxValue & 0xff);
            TempMaxTlv.Value[1] = (byte) ((TempMaxValue >> 8) & 0xff);
            tlvList.add(TempMaxTlv);
        }

        //PH
        if (Cmd.PhMin != null) {
            // The same rounding at hundredths: 7.25 becomes 725 (0x2D5) and is written as 0xD5
            // 0x02.
            int PhMinValue = (int) (Cmd.PhMin * 100 + 0.5);
            TlvItem PhMinTlv = new TlvItem();
            PhMinTlv.Tag = TAG_PHMIN;
            PhMinTlv.Value = new byte[2];
            PhMinTlv.Value[0] = (byte) (PhMinValue & 0xff);
            PhMinTlv.Value[1] = (byte) ((PhMinValue >> 8) & 0xff);
            tlvList.add(PhMinTlv);
        }
        if (Cmd.PhMax != null) {
            int PhMaxValue = (int) (Cmd.PhMax * 100 + 0.5);
            TlvItem PhMaxTlv = new TlvItem();
            PhMaxTlv.Tag = TAG_PHMAX;
            PhMaxTlv.Value = new byte[2];
            PhMaxTlv.Value[0] = (byte) (PhMaxValue & 0xff);
            PhMaxTlv.Value[1] = (byte) ((PhMaxValue >> 8) & 0xff);
            tlvList.add(PhMaxTlv);
        }

        //PH校准
        if (Cmd.PhCal != null) {
            TlvItem PhCalTlv = new TlvItem();
            PhCalTlv.Tag = TAG_PHCAL;
            // Two bytes per point, in little-endian hundredths; a null element leaves its two
            // bytes zero instead of shortening the value, so three points always give six bytes.
            PhCalTlv.Value = new byte[Cmd.PhCal.length * 2];
            for (int i = 0; i < Cmd.PhCal.length; i++) {
                if (Cmd.PhCal[i] != null) {
                    int PhCalValue = (int) (Cmd.PhCal[i] * 100 + 0.5);
                    PhCalTlv.Value[i * 2 + 0] = (byte) (PhCalValue & 0xff);
                    PhCalTlv.Value[i * 2 + 1] = (byte) ((PhCalValue >> 8) & 0xff);
                }
            }
            tlvList.add(PhCalTlv);
        }

        //定时开关参数，每组5字节：WeekMask, Hour, Min, Sec, BIT4:ON/OFF + BIT0-3:开关号
        if (Cmd.Alarms != null) {
            TlvItem AlarmsTlv = new TlvItem();
            AlarmsTlv.Tag = TAG_ALARM;
            // Five bytes per slot in the order the comment above gives; a null alarm leaves its
            // slot all zero, so later slots keep their positions.
            AlarmsTlv.Value = new byte[Cmd.Alarms.length * 5];
            for (int i = 0; i < Cmd.Alarms.length; i++) {
                if (Cmd.Alarms[i] != null) {
                    AlarmsTlv.Value[i * 5 + 0] = Cmd.Alarms[i].WeekMask;
                    AlarmsTlv.Value[i * 5 + 1] = Cmd.Alarms[i].Hour;
                    AlarmsTlv.Value[i * 5 + 2] = Cmd.Alarms[i].Min;
                    AlarmsTlv.Value[i * 5 + 3] = Cmd.Alarms[i].Sec;
                    // Bit 4 carries on/off and only the low four bits of SwNo are kept, so switch
                    // 3 turned on gives 0x13, and a SwNo of 19 is reduced to 3.
                    if (Cmd.Alarms[i].OnOff == true) {
                        AlarmsTlv.Value[i * 5 + 4] = (byte) (0x10 | (Cmd.Alarms[i].SwNo & 0x0F));
                    } else {
                        AlarmsTlv.Value[i * 5 + 4] = (byte) (0x00 | (Cmd.Alarms[i].SwNo & 0x0F));
                    }
                }
            }
            tlvList.add(AlarmsTlv);
        }

        //电话号码列表参数
        if (Cmd.Tel != null) {
            TlvItem TelTlv = new TlvItem();
            TelTlv.Tag = TAG_TELLIST;
            // Two passes: the first sums each non-null number's default-charset byte length plus
            // one terminator to size the array, and the second copies and terminates. Numbers
            // "123" and "45" give 4 + 3 = 7 bytes.
            int TlvLength = 0;
            for (int i = 0; i < Cmd.Tel.length; i++) {
                if (Cmd.Tel[i] != null) {
                    TlvLength += Cmd.Tel[i].getBytes().length + 1;
                }
            }
            TelTlv.Value = new byte[TlvLength];
            // Reset so the counter now serves as the write offset for the copy pass.
            TlvLength = 0;
            for (int i = 0; i < Cmd.Tel.length; i++) {
                if (Cmd.Tel[i] != null) {
                    byte[] ContactData = Cmd.Tel[i].getBytes();
                    System.arraycopy(ContactData, 0, TelTlv.Value, TlvLength, ContactData.length);
                    TlvLength += ContactData.length;
                    TelTlv.Value[TlvLength] = 0; //在末尾填充一个字节的0
                    TlvLength += 1;
                }
            }
            tlvList.add(TelTlv);
        }
        if (Cmd.Time != null) {
            TlvItem TimeTlv = new TlvItem();
            TimeTlv.Tag = TAG_TIME;
            TimeTlv.Value = new byte[7];
            // The year goes out as an offset from 2000 in one byte, and GetParamRspProcess adds
            // 2000 back when decoding.
            TimeTlv.Value[0] = (byte) ((Cmd.Time.year - 2000) & 0xff);
            TimeTlv.Value[1] = (byte) (Cmd.Time.month + 1); //Month从0到11，所以要加1
            TimeTlv.Value[2] = (byte) (Cmd.Time.monthDay);
            TimeTlv.Value[3] = (byte) (Cmd.Time.hour);
            TimeTlv.Value[4] = (byte) (Cmd.Time.minute);
            TimeTlv.Value[5] = (byte) (Cmd.Time.second);
            // weekDay from android.text.format.Time (0 for Sunday) is the seventh byte; the
            // decoder in GetParamRspProcess reads only the first six.
            TimeTlv.Value[6] = (byte) (Cmd.Time.weekDay);
            tlvList.add(TimeTlv);
        }
        if (Cmd.Pwd != null) {
            // The limit counts Java chars, not encoded bytes. A longer password is only logged and
            // dropped, and the rest of the command is still sent without it.
            if (Cmd.Pwd.length() <= 15) {
                TlvItem PwdTlv = new TlvItem();
                PwdTlv.Tag = TAG_PWD;
                PwdTlv.Value = Cmd.Pwd.getBytes();
                tlvList.add(PwdTlv);
            } else {
                Log.d("TAG", "密码长度不能超过15字节");
            }
        }

        //定时开关
        if (Cmd.SwAlarms != null) {
            for (int i = 0; i < Cmd.SwAlarms.length; i++) {
                if (Cmd.SwAlarms[i] != null) {
                    TlvItem SwAlarmTlv = new TlvItem();
                    SwAlarmTlv.Tag = TAG_SWALARM;
                    // Each non-null schedule becomes its own TAG_SWALARM item, so one request can
                    // hold several items with the same tag, each laid out by SwAlarm.toBytes().
                    SwAlarmTlv.Value = Cmd.SwAlarms[i].toBytes();
                    tlvList.add(SwAlarmTlv);
                }
            }
        }

        // Returns whatever DataExchange returns for the send attempt; the device's answer arrives
        // later through the callback.
        return mLSIotApi.DataExchange(DeviceId, tlvList, new LSIotApi.DataExchangeRsp() {
            @Override
            public void OnResult(String DeviceId, int Ret, List<Tlv.TlvItem> tlvList) {
                if (Rsp != null) {
                    // The result comes from the reply's status item alone; a status that is
                    // missing or empty is reported as -7.
                    TlvItem StatusTlv = Tlv.GetTlvItem(tlvList, TAG_STATUS);
                    if (StatusTlv == null || StatusTlv.Value == null || StatusTlv.Value.length < 1) {
                        Rsp.OnResult(DeviceId, -7);
                    } else {
                        // The status byte is signed, so a device value of 0xFF reaches the
                        // callback as -1.
                        Rsp.OnResult(DeviceId, StatusTlv.Value[0]);
                    }
                }
            }
        }, 10000);
    }

    /**
     * Turns a reply list into a MsgGetParamRsp. A missing status gives -7 and a nonzero status is
     * passed on, both with an empty message; otherwise each parameter is decoded only if its item
     * is present with enough bytes, so absent items leave their fields null.
     */
    void GetParamRspProcess(String DeviceId, List<TlvItem> tlvList, final GetParamRsp Rsp) {
        MsgGetParamRsp GetParamRspMsg = new MsgGetParamRsp();

        //获取状态
        TlvItem StatusTlv = Tlv.GetTlvItem(tlvList, TAG_STATUS);
        if (StatusTlv == null || StatusTlv.Value == null || StatusTlv.Value.length < 1) {
            if (Rsp != null) {
                Rsp.OnResult(DeviceId, -7, GetParamRspMsg);
            }
            return;
        }
        // A nonzero status stops decoding, so data in an error reply never reaches the caller.
        if (Tlv.GetTlvItem(tlvList, TAG_STATUS).Value[0] != 0) {
            if (Rsp != null) {
                Rsp.OnResult(DeviceId, Tlv.GetTlvItem(tlvList, TAG_STATUS).Value[0], GetParamRspMsg);
            }
            return;
        }

        //开关参数
        TlvItem SwTlv = Tlv.GetTlvItem(tlvList, TAG_SW);
        if (SwTlv != null && SwTlv.Value != null && SwTlv.Value.length >= 1) {
            // Only the first byte is read (bit 0 light 1 through bit 7 spare), so a one-byte item
            // is enough; 0x21 decodes to Light1 and Pump true and the rest false.
            byte sw = SwTlv.Value[0];
            GetParamRspMsg.Light1 = (sw & 0x01) != 0;
            GetParamRspMsg.Light2 = (sw & 0x02) != 0;
            GetParamRspMsg.Heater1 = (sw & 0x04) != 0;
            GetParamRspMsg.Heater2 = (sw & 0x08) != 0;
            GetParamRspMsg.OxygenPump = (sw & 0x10) != 0;
            GetParamRspMsg.Pump = (sw & 0x20) != 0;
            GetParamRspMsg.Rfu1 = (sw & 0x40) != 0;
            GetParamRspMsg.Rfu2 = (sw & 0x80) != 0;
        }

        //温度参数
        TlvItem TempTlv = Tlv.GetTlvItem(tlvList, TAG_TEMP);
        if (TempTlv != null && TempTlv.Value != null && TempTlv.Value.length >= 2) {
            // Rebuilds the unsigned little-endian value, where & 0xff keeps sign extension from
            // corrupting it: bytes 0x09 0x01 give 1 * 256 + 9 = 265, and dividing by 10 gives
            // 26.5.
            int TempValue = (TempTlv.Value[1] & 0xff) * 256 + (TempTlv.Value[0] & 0xff);
            GetParamRspMsg.Temp = (float) (TempValue / 10.0);
        }
        TlvItem TempMinTlv = Tlv.GetTlvItem(tlvList, TAG_TEMPMIN);
        if (TempMinTlv != null && TempMinTlv.Value != null && TempMinTlv.Value.length >= 2) {
            int TempMinValue = (TempMinTlv.Value[1] & 0xff) * 256 + (TempMinTlv.Value[0] & 0xff);
            GetParamRspMsg.TempMin = (float) (TempMinValue / 10.0);
        }
        TlvItem TempMaxTlv = Tlv.GetTlvItem(tlvList, TAG_TEMPMAX);
        if (TempMaxTlv != null && TempMaxTlv.Value != null && TempMaxTlv.Value.length >= 2) {
            int TempMaxValue = (TempMaxTlv.Value[1] & 0xff) * 256 + (TempMaxTlv.Value[0] & 0xff);
            GetParamRspMsg.TempMax = (float) (TempMaxValue / 10.0);
        }

        //PH参数
        TlvItem PhTlv = Tlv.GetTlvItem(tlvList, TAG_PH);
        // The same decoding scaled by 100: bytes 0xD5 0x02 give 725, which becomes 7.25.
        if (PhTlv != null && PhTlv.Value != null && PhTlv.Value.length >= 2) {
            int PhValue = (PhTlv.Value[1] & 0xff) * 256 + (PhTlv.Value[0] & 0xff);
            GetParamRspMsg.Ph = (float) (PhValue / 100.0);
        }
        TlvItem PhMinTlv = Tlv.GetTlvItem(tlvList, TAG_PHMIN);
        if (PhMinTlv != null && PhMinTlv.Value != null && PhMinTlv.Value.length >= 2) {
            int PhMinValue = (PhMinTlv.Value[1] & 0xff) * 256 + (PhMinTlv.Value[0] & 0xff);
            GetParamRspMsg.PhMin = (float) (PhMinValue / 100.0);
        }
        TlvItem PhMaxTlv = Tlv.GetTlvItem(tlvList, TAG_PHMAX);
        if (PhMaxTlv != null && PhMaxTlv.Value != null && PhMaxTlv.Value.length >= 2) {
            int PhMaxValue = (PhMaxTlv.Value[1] & 0xff) * 256 + (PhMaxTlv.Value[0] & 0xff);
            GetParamRspMsg.PhMax = (float) (PhMaxValue / 100.0);
        }

        //校准参数
        TlvItem PhCalTlv = Tlv.GetTlvItem(tlvList, TAG_PHCAL);
        if (PhCalTlv != null) {
            if (PhCalTlv.Value.length >= 2) {
                // The count is length / 2, so an odd trailing byte is ignored: five bytes give two
                // points. A one-byte value leaves PhCal null.
                GetParamRspMsg.PhCal = new Float[PhCalTlv.Value.length / 2];
                for (int i = 0; i < GetParamRspMsg.PhCal.length; i++) {
                    int PhCalValue = (PhCalTlv.Value[i * 2 + 1] & 0xff) * 256 + (PhCalTlv.Value[i * 2 + 0] & 0xff);
                    GetParamRspMsg.PhCal[i] = (float) (PhCalValue / 100.0);
                }
            }
        }

        //定时开关
        TlvItem AlarmTlv = Tlv.GetTlvItem(tlvList, TAG_ALARM);
        if (AlarmTlv != null) {
            // The value must be a nonzero multiple of five; any other length leaves Alarms null
            // rather than decoding a partial group.
            if ((AlarmTlv.Value.length % 5 == 0) && (AlarmTlv.Value.length > 0)) {
                int ParamCount = AlarmTlv.Value.length / 5;
                GetParamRspMsg.Alarms = new Alarm[ParamCount];
                for (int i = 0; i < ParamCount; i++) {
                    GetParamRspMsg.Alarms[i] = new Alarm();
                    GetParamRspMsg.Alarms[i].WeekMask = AlarmTlv.Value[i * 5 + 0];
                    GetParamRspMsg.Alarms[i].Hour = AlarmTlv.Value[i * 5 + 1];
                    GetParamRspMsg.Alarms[i].Min = AlarmTlv.Value[i * 5 + 2];
                    GetParamRspMsg.Alarms[i].Sec = AlarmTlv.Value[i * 5 + 3];
                    GetParamRspMsg.Alarms[i].SwNo = (byte) (AlarmTlv.Value[i * 5 + 4] & 0x0F);
                    // The low nibble is the switch number and the high nibble the on/off code, so
                    // 0x13 means switch 3 on. A high nibble other than 0x0 or 0x1 matches neither
                    // case and leaves OnOff at its default false.
                    switch (AlarmTlv.Value[i * 5 + 4] & 0xF0) {
                        case 0x00:
                            GetParamRspMsg.Alarms[i].OnOff = false;
                            break;
                        case 0x10:
                            GetParamRspMsg.Alarms[i].OnOff = true;
                            break;
                    }
                }
            }
        }
        //电话号码列表

        TlvItem TelTlv = Tlv.GetTlvItem(tlvList, TAG_TELLIST);
        if (TelTlv != null) {
            // At most 100 numbers are collected; once the hundredth is closed, the remaining bytes
            // are not read.
            String[] ContactList = new String[100];
            int ListCount = 0;
            for (int i = 0; i < TelTlv.Value.length; i++) {
                if (ListCount >= ContactList.length) {
                    break; //已经超过最大个数，则不再解析
                }
                // A slot is created on its first nonzero byte, so zero bytes before or between
                // numbers never produce empty entries.
                if (TelTlv.Value[i] != 0) {  //不为0
                    if (ContactList[ListCount] == null) {
                        ContactList[ListCount] = "";
                    }
                    //检测该字符是否为打印字符，如果是非打印字符，不加入队列
                    if (((TelTlv.Value[i] & 0xff) >= 0x20) && ((TelTlv.Value[i] & 0xff) <= 0x7e)) {
                        // Only printable ASCII from 0x20 to 0x7E is kept; other nonzero bytes are
                        // logged and skipped, but they keep the current slot open.
                        ContactList[ListCount] += String.format("%c", TelTlv.Value[i]);
                    } else {
                        Log.d("TAG", "非法字符:" + TelTlv.Value[i]);
                    }
                } else if (ContactList[ListCount] != null) {  //值为0则终止一个该电话号码的存储
                    // A zero byte closes the current number only if it kept at least one
                    // character. A slot that collected only unprintable bytes stays open, and the
                    // next number's characters are appended to it.
                    if (ContactList[ListCount].length() > 0) {
                        ListCount += 1;
                    }
                }
            }
            // Only numbers closed by a zero byte are counted and copied: the bytes '1','2',0,'3',0
            // give {"12", "3"}.
            GetParamRspMsg.Tel = new String[ListCount];
            for (int i = 0; i < GetParamRspMsg.Tel.length; i++) {
                GetParamRspMsg.Tel[i] = ContactList[i];
            }
        }

        //System Time
        TlvItem TimeTlv = Tlv.GetTlvItem(tlvList, TAG_TIME);
        if (TimeTlv != null) {
            if (TimeTlv.Value.length >= 6) {
                Time time = new Time();
                // Six bytes are needed: year offset, month, day, hour, minute and second. They are
                // formatted into Time.parse's compact YYYYMMDDTHHMMSS form, using the one-based
                // month byte as it is.
                time.parse(String.format("%04d%02d%02dT%02d%02d%02d", (TimeTlv.Value[0] & 0xff) + 2000, TimeTlv.Value[1] & 0xff, TimeTlv.Value[2] & 0xff, TimeTlv.Value[3] & 0xff, TimeTlv.Value[4] & 0xff, TimeTlv.Value[5] & 0xff));
                GetParamRspMsg.Time = time;
            }
        }
        //定时开关
        TlvItem GetSwAlarmTlv = Tlv.GetTlvItem(tlvList, TAG_SWALARM);
        if (GetSwAlarmTlv != null && GetSwAlarmTlv.Value != null && GetSwAlarmTlv.Value.length >= 1) {
            // Only one schedule item is decoded, wrapped in a one-element array; a value holding
            // just the SwNo byte yields an empty entry array.
            GetParamRspMsg.SwAlarms = new SwAlarm[1];
            GetParamRspMsg.SwAlarms[0] = new SwAlarm();
            GetParamRspMsg.SwAlarms[0].fromBytes(GetSwAlarmTlv.Value);
        }
        if (Rsp != null) {
            // Status is known to be 0 at this point, because every nonzero value returned earlier.
            Rsp.OnResult(DeviceId, Tlv.GetTlvItem(tlvList, TAG_STATUS).Value[0], GetParamRspMsg);
        }
    }

    /**
     * 获取参数命令
     *
     * @param DeviceId
     * @param Rsp      获取参数结果
     */
    public int GetParam(String DeviceId, final GetParamRsp Rsp) {
        // This overload sends no bitmap item; the overload below adds TAG_BITMAP_PARAM to choose
        // which parameters to return.
        List<TlvItem> tlvList = new ArrayList<TlvItem>();

        //命令
        TlvItem CmdTlv = new TlvItem();
        CmdTlv.Tag = TAG_CMD;
        CmdTlv.Value = new byte[1];
        CmdTlv.Value[0] = CMD_GET_PARAM;
        tlvList.add(CmdTlv);

        return mLSIotApi.DataExchange(DeviceId, tlvList, new LSIotApi.DataExchangeRsp() {
            @Override
            public void OnResult(String DeviceId, int Ret, List<Tlv.TlvItem> tlvList) {
                if (Rsp != null) {
                    if (Rsp != null) {
                        // A nonzero exchange result reaches the callback with a null message,
                        // while a completed exchange is decoded by GetParamRspProcess; callers
                        // must therefore handle both a null Param and an empty one.
                        if (Ret == 0)
                        {
                            GetParamRspProcess(DeviceId, tlvList, Rsp);
                        } else {
                            Rsp.OnResult(DeviceId, Ret, null);
                        }
                    }
                }
            }
        }, 10000);
    }

    /**
     * 获取参数时选择的参数项
     */
    public static class MsgGetParamCmd{
        /**
         * Each flag sets one bit in the two-byte bitmap of the TLV GetParam and adds one name to
         * the ParamList text of the HTTP readers. All flags default to false, so an untouched
         * object asks for nothing.
         */
        public boolean Sw=false;                    //获取设备开关状态
        public boolean Temp=false;                  //获取温度值
        public boolean Ph=false;	                 //PH值
        public boolean TempParam=false;             //温度参数
        public boolean PhParam=false;               //PH参数
        public boolean Alarms=false;                //定时开关
        public boolean Tel=false;                   //电话号码列表
        public boolean Time=false;                  //时间
        /**
         * SwAlarm0 to SwAlarm7 map to bits 0 to 7 of the second bitmap byte, one bit per switch
         * schedule.
         */
        public boolean SwAlarm0=false;
        public boolean SwAlarm1=false;
        public boolean SwAlarm2=false;
        public boolean SwAlarm3=false;
        public boolean SwAlarm4=false;
        public boolean SwAlarm5=false;
        public boolean SwAlarm6=false;
        public boolean SwAlarm7=false;
        
    }

    /**
     *
     * @param DeviceId
     * @param GetParamCmd
     * @param Rsp
     *
     * 获取参数Bitmap命令
     */
    public int GetParam(String DeviceId, final MsgGetParamCmd GetParamCmd, final GetParamRsp Rsp) {
        List<TlvItem> tlvList = new ArrayList<TlvItem>();

        //命令
        TlvItem CmdTlv = new TlvItem();
        CmdTlv.Tag = TAG_CMD;
        CmdTlv.Value = new byte[1];
        CmdTlv.Value[0] = CMD_GET_PARAM;
        tlvList.add(CmdTlv);

        // Byte 0 holds Sw, Temp, Ph, TempParam, PhParam, Alarms, Tel and Time in bits 0 to 7, and
        // byte 1 holds SwAlarm0 to SwAlarm7. Asking for Sw, Temp and SwAlarm2 sends {0x03, 0x04}.
        byte[] GetParamParam = {0, 0};
        if (GetParamCmd.Sw == true) {
            GetParamParam[0] |= 0x01;
        }
        if (GetParamCmd.Temp == true) {
            GetParamParam[0] |= 0x02;
        }
        if (GetParamCmd.Ph == true) {
            GetParamParam[0] |= 0x04;
        }
        if (GetParamCmd.TempParam == true) {
            GetParamParam[0] |= 0x08;
        }
        if (GetParamCmd.PhParam == true) {
            GetParamParam[0] |= 0x10;
        }
        if (GetParamCmd.Alarms == true) {
            GetParamParam[0] |= 0x20;
        }
        if (GetParamCmd.Tel == true) {
            GetParamParam[0] |= 0x40;
        }
        if (GetParamCmd.Time == true) {
            GetParamParam[0] |= 0x80;
        }
        if (GetParamCmd.SwAlarm0 == true) {
            GetParamParam[1] |= 0x01;
        }
        if (GetParamCmd.SwAlarm1== true) {
            GetParamParam[1] |= 0x02;
        }
        if (GetParamCmd.SwAlarm2== true) {
            GetParamParam[1] |= 0x04;
        }
        if (GetParamCmd.SwAlarm3== true) {
            GetParamParam[1] |= 0x08;
        }
        if (GetParamCmd.SwAlarm4== true) {
            GetParamParam[1] |= 0x10;
        }
        if (GetParamCmd.SwAlarm5 == true) {
            GetParamParam[1] |= 0x20;
        }
        if (GetParamCmd.SwAlarm6== true) {
            GetParamParam[1] |= 0x40;
        }
        if (GetParamCmd.SwAlarm7 == true) {
            GetParamParam[1] |= 0x80;
        }
        // The bitmap item is sent even when both bytes are zero.
        TlvItem GetParamParamTlv = new TlvItem();
        GetParamParamTlv.Tag = TAG_BITMAP_PARAM;
        GetParamParamTlv.Value = GetParamParam;
        tlvList.add(GetParamParamTlv);

        // Reply handling matches the parameterless GetParam, so both overloads share
        // GetParamRspProcess and its result codes.
        return mLSIotApi.DataExchange(DeviceId, tlvList, new LSIotApi.DataExchangeRsp() {
            @Override
            public void OnResult(String DeviceId, int Ret, List<Tlv.TlvItem> tlvList) {
                if (Rsp != null) {
                    if (Rsp != null) {
                        if (Ret == 0)
                        {
                            GetParamRspProcess(DeviceId, tlvList, Rsp);
                        } else {
                            Rsp.OnResult(DeviceId, Ret, null);
                        }
                    }
                }
            }
        }, 10000);
    }

    /**
     * 获取历史记录
     *
     * @param DeviceId  设备ID
     * @param From      起始时间
     * @param To        结束时间
     * @param Rsp
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp) {
        // Each call runs on a new thread, so the callback fires on that thread rather than the
        // caller's, and the method returns without waiting for the reply.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                // ProductId is fixed to Aquarium; From and To are posted exactly as given, with no
                // format check here.
                pList.add(new BasicNameValuePair("ProductId", "Aquarium"));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));//设备ID，HEX格式（必填）
                pList.add(new BasicNameValuePair("From", From));
                pList.add(new BasicNameValuePair("To", To));

                // A null return from HttpRequest means no reply body and ends in -3.
                String resp = mHttpManager.HttpRequest(IFishTankUrl + "GetRecord", pList);
                Log.d("--ifishtank", resp + "");
                if (Rsp != null) {
                    if (resp != null) {
                        try {
                            Log.d("TAG", "Resp:" + resp);
                            JSONObject js = new JSONObject(resp);
                            // Ret comes from the JSON body and the whole object is handed to the
                            // caller; a body without an integer Ret throws JSONException and also
                            // ends in -3.
                            Rsp.OnResult(js.getInt("Ret"), js);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when the body is null or unparsable, and js is null in that case.
                    Rsp.OnResult(-3, null);
                }
            }
        }).start();
    }

    public interface GetRecordRsp {
        public void OnResult(int Ret, JSONObject js);
    }

    /**
     * 设置参数，ProductId为Outlet的设备
     *
     * @param DeviceId
     * @param Cmd      设置参数命令
     * @param Rsp      设置参数结果
     */
    public int SetParamOutlet(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
        // Uses the same thread-per-call pattern as GetRecord, posting to RtSetParam with ProductId
        // Outlet; the returned 0 means only that the thread was started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId", "Outlet"));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));//设备ID，HEX格式（必填）

                if (Cmd.Alarms != null) {
                    pList.add(new BasicNameValuePair("Alarms", Cmd.Alarms + ""));
                }

                //负载状态与控制
                //sw[0]:开关状态值，sw[1]:需要控制的开关掩码；bit0:灯1，bit1:灯2，bit2:加热1，bit3:加热2，bit4:增氧泵，bit5:循环泵，bit6-7:备用
                byte[] sw = {0, 0};
                // The bits mirror SetParam's, but here the mask in sw[1] only decides whether any
                // switch was specified; the mask itself is never posted.
                if (Cmd.Light1 != null) {
                    sw[0] |= Cmd.Light1 ? 0x01 : 0;
                    sw[1] |= 0x01;
                }
                if (Cmd.Light2 != null) {
                    sw[0] |= Cmd.Light2 ? 0x02 : 0;
                    sw[1] |= 0x02;
                }
                if (Cmd.Heater1 != null) {
                    sw[0] |= Cmd.Heater1 ? 0x04 : 0;
                    sw[1] |= 0x04;
                }
                if (Cmd.Heater2 != null) {
                    sw[0] |= Cmd.Heater2 ? 0x08 : 0;
                    sw[1] |= 0x08;
                }
                if (Cmd.OxygenPump != null) {
                    sw[0] |= Cmd.OxygenPump ? 0x10 : 0;
                    sw[1] |= 0x10;
                }
                if (Cmd.Pump != null) {
                    sw[0] |= Cmd.Pump ? 0x20 : 0;
                    sw[1] |= 0x20;
                }
                if (Cmd.Rfu1 != null) {
                    sw[0] |= Cmd.Rfu1 ? 0x40 : 0;
                    sw[1] |= 0x40;
                }
                if (Cmd.Rfu2 != null) {
                    sw[0] |= Cmd.Rfu2 ? 0x80 : 0;
                    sw[1] |= 0x80;
                }
                //负载状态与控制,给服务器一个值,不用拆开发
                if (sw[1] != 0) {
                    pList.add(new BasicNameValuePair("Sw", ((sw[0] & 0xff) - 65536) + ""));
                }

                //PH参数
                if (Cmd.PhCal != null) {
                    // PhCal and Tel are posted as JSON array text, so Tel {"123", "45"} becomes
                    // ["123","45"]; the scalar values use Float's toString, so 7.25 is sent as
                    // 7.25.
                    pList.add(new BasicNameValuePair("PhCal", new JSONArray(Arrays.asList(Cmd.PhCal)) + ""));
                }
                if (Cmd.PhMax != null) {
                    pList.add(new BasicNameValuePair("PhMax", Cmd.PhMax + ""));
                }
                if (Cmd.PhMin != null) {
                    pList.add(new BasicNameValuePair("PhMin", Cmd.PhMin + ""));
                }
                //用户名密码设置参数
                if (Cmd.User != null) {
                    pList.add(new BasicNameValuePair("User", Cmd.User + ""));
                }
                if (Cmd.Pwd != null) {
                    pList.add(new BasicNameValuePair("Pwd", Cmd.Pwd + ""));
                }

                //定时开关，取alarmList第一组的8个字节，Base64编码
                if (Cmd.SwAlarms != null) {
                    if (Cmd.alarmList != null) {
                        byte[] data = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            // Needs SwAlarms[0] and at least eight values in alarmList.get(0);
                            // fewer values throw IndexOutOfBoundsException on the worker thread,
                            // and no callback is made. Each value is cut to its low byte before
                            // encoding.
                            data[i] = (byte) (Cmd.alarmList.get(0).get(i) & 0xff);
                        }
                        // The key carries the switch number from SwAlarms[0], so SwNo 2 posts
                        // SwAlarm2, whose value is the eight bytes as NO_WRAP Base64: 12
                        // characters with no line break.
                        pList.add(new BasicNameValuePair("SwAlarm" + Cmd.SwAlarms[0].SwNo, Base64.encodeToString(data, Base64.NO_WRAP)));
                    }
                }
                if (Cmd.Tel != null) {
                    pList.add(new BasicNameValuePair("Tel", new JSONArray(Arrays.asList(Cmd.Tel)) + ""));
                }

                //温度参数
                if (Cmd.TempMax != null) {
                    pList.add(new BasicNameValuePair("TempMax", Cmd.TempMax + ""));
                }
                if (Cmd.TempMin != null) {
                    pList.add(new BasicNameValuePair("TempMin", Cmd.TempMin + ""));
                }

                // Posted under the key Times here, whereas SetParamHttp posts the same field under
                // Time.
                if (Cmd.Times != null) {
                    pList.add(new BasicNameValuePair("Times", Cmd.Times + ""));
                }
                if (Cmd.Time != null) {
                    pList.add(new BasicNameValuePair("Time", Cmd.Time + ""));
                }

                Log.d("--setparam", "pList=" + pList.toString());

                // On a reply, the server's Ret is passed to Rsp; a missing body, bad JSON or a
                // missing Ret falls through to -3.
                String resp = mHttpManager.HttpRequest(IFishTankUrl + "RtSetParam", pList);
                if (Rsp != null) {
                    if (resp != null) {
                        try {
                            JSONObject js = new JSONObject(resp);
                            Log.d("--TAG", "Rsp=" + js.toString());
                            Rsp.OnResult(DeviceId, js.getInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, -3);
                }
            }
        }).start();
        return 0;
    }

    /**
     * 设置参数，ProductId为Aquarium的设备
     *
     * @param DeviceId
     * @param Cmd      设置参数命令
     * @param Rsp      设置参数结果
     */
    public int SetParamHttp(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
        // Same request shape as SetParamOutlet but with ProductId Aquarium; the differences are
        // how alarmList is encoded and that Times is posted under the Time key.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId", "Aquarium"));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));//设备ID，HEX格式（必填）

                if (Cmd.Alarms != null) {
                    pList.add(new BasicNameValuePair("Alarms", Cmd.Alarms + ""));
                }

                //负载状态与控制
                //sw[0]:开关状态值，sw[1]:需要控制的开关掩码；bit0:灯1，bit1:灯2，bit2:加热1，bit3:加热2，bit4:增氧泵，bit5:循环泵，bit6-7:备用
                byte[] sw = {0, 0};
                if (Cmd.Light1 != null) {
                    sw[0] |= Cmd.Light1 ? 0x01 : 0;
                    sw[1] |= 0x01;
                }
                if (Cmd.Light2 != null) {
                    sw[0] |= Cmd.Light2 ? 0x02 : 0;
                    sw[1] |= 0x02;
                }
                if (Cmd.Heater1 != null) {
                    sw[0] |= Cmd.Heater1 ? 0x04 : 0;
                    sw[1] |= 0x04;
                }
                if (Cmd.Heater2 != null) {
                    sw[0] |= Cmd.Heater2 ? 0x08 : 0;
                    sw[1] |= 0x08;
                }
                if (Cmd.OxygenPump != null) {
                    sw[0] |= Cmd.OxygenPump ? 0x10 : 0;
                    sw[1] |= 0x10;
                }
                if (Cmd.Pump != null) {
                    sw[0] |= Cmd.Pump ? 0x20 : 0;
                    sw[1] |= 0x20;
                }
                if (Cmd.Rfu1 != null) {
                    sw[0] |= Cmd.Rfu1 ? 0x40 : 0;
                    sw[1] |= 0x40;
                }
                if (Cmd.Rfu2 != null) {
                    sw[0] |= Cmd.Rfu2 ? 0x80 : 0;
                    sw[1] |= 0x80;
                }
                //负载状态与控制,给服务器一个值,不用拆开发
                if (sw[1] != 0) {
                    pList.add(new BasicNameValuePair("Sw", ((sw[0] & 0xff) - 65536) + ""));
                }

                //PH校准参数
                if (Cmd.PhCal != null) {
                    pList.add(new BasicNameValuePair("PhCal", new JSONArray(Arrays.asList(Cmd.PhCal)) + ""));
                }
                if (Cmd.PhMax != null) {
                    pList.add(new BasicNameValuePair("PhMax", Cmd.PhMax + ""));
                }
                if (Cmd.PhMin != null) {
                    pList.add(new BasicNameValuePair("PhMin", Cmd.PhMin + ""));
                }
                //用户名密码设置参数
                if (Cmd.User != null) {
                    pList.add(new BasicNameValuePair("User", Cmd.User + ""));
                }
                if (Cmd.Pwd != null) {
                    pList.add(new BasicNameValuePair("Pwd", Cmd.Pwd + ""));
                }

                //定时开关参数
                if (Cmd.SwAlarms != null) {
                    if (Cmd.alarmList != null) {

                        JSONObject alarmJson = new JSONObject();
                        try {
                            // put stores alarmList under Data; a JSONException here is only
                            // printed, and the request goes on with whatever the object holds.
                            alarmJson.put("Data", Cmd.alarmList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //去掉所有引号，再只给键名Data加回引号
                        String json = alarmJson.toString();
                        // After every double quote is stripped, the text starts with {Data:, so
                        // the key occupies indexes 1 to 4.
                        String str = json.replaceAll("\"", "");
                        StringBuilder sb = new StringBuilder(str);
                        // Inserting at 5 first leaves index 1 unchanged; inserting at 1 first
                        // would shift the key one place and put the second quote inside it. The
                        // result is {"Data":...} with only the key quoted.
                        sb.insert(5, '\"');
                        sb.insert(1, '\"');
                        String finalStr = sb.toString();
                        // Uses the same SwAlarm<n> key rule as SetParamOutlet, taking n from
                        // SwAlarms[0].
                        pList.add(new BasicNameValuePair("SwAlarm" + Cmd.SwAlarms[0].SwNo, finalStr));
                    }
                }

                if (Cmd.Tel != null) {
                    pList.add(new BasicNameValuePair("Tel", new JSONArray(Arrays.asList(Cmd.Tel)) + ""));
                }

                //温度参数
                if (Cmd.TempMax != null) {
                    pList.add(new BasicNameValuePair("TempMax", Cmd.TempMax + ""));
                }
                if (Cmd.TempMin != null) {
                    pList.add(new BasicNameValuePair("TempMin", Cmd.TempMin + ""));
                }

                //设定时间同步
                if (Cmd.Times != null) {
                    // When both Times and Time are set, two pairs with the key Time are posted,
                    // the Times text first.
                    pList.add(new BasicNameValuePair("Time", Cmd.Times + ""));
                }
                if (Cmd.Time != null) {
                    pList.add(new BasicNameValuePair("Time", Cmd.Time + ""));
                }

                Log.d("--setparam", "pList=" + pList.toString());

                // Results are handled as in SetParamOutlet: the server's Ret on success, -3
                // otherwise.
                String resp = mHttpManager.HttpRequest(IFishTankUrl + "RtSetParam", pList);
                if (Rsp != null) {
                    if (resp != null) {
                        try {
                            JSONObject js = new JSONObject(resp);
                            Log.d("--TAG", "Rsp=" + js.toString());
                            Rsp.OnResult(DeviceId, js.getInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, -3);
                }
            }
        }).start();
        return 0;
    }

    /**
     * 获取参数，ProductId为Aquarium的设备
     *
     * @param DeviceId
     * @param Cmd      获取参数命令
     * @param Rsp      获取参数结果
     * @return
     */
    public int GetParamHttp(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp) {
        // Posts ParamList to RtGetParam on a new thread and maps the JSON Data object into a
        // MsgGetParamRsp. Every failure path, including a missing Data object, reports -3 with a
        // null message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId", "Aquarium"));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));
                // Names are joined with a trailing semicolon in a fixed order that differs from
                // the field order of MsgGetParamCmd; Sw and Temp give "Sw;Temp;", and no flags
                // give an empty ParamList.
                String Postlist = "";
                if (Cmd.Sw == true) {
                    Postlist+= "Sw;";
                }
                if (Cmd.Alarms == true) {
                    Postlist+= "Alarms;";
                }
                if (Cmd.Ph == true) {
                    Postlist+= "Ph;";
                }
                if (Cmd.PhParam == true) {
                    Postlist+= "PhParam;";
                }
                if (Cmd.SwAlarm0 == true) {
                    Postlist+= "SwAlarm0;";
                }
                if (Cmd.SwAlarm1 == true) {
                    Postlist+= "SwAlarm1;";
                }
                if (Cmd.SwAlarm2 == true) {
                    Postlist+= "SwAlarm2;";
                }
                if (Cmd.SwAlarm3 == true) {
                    Postlist+= "SwAlarm3;";
                }
                if (Cmd.SwAlarm4 == true) {
                    Postlist+= "SwAlarm4;";
                }
                if (Cmd.SwAlarm5 == true) {
                    Postlist+= "SwAlarm5;";
                }
                if (Cmd.SwAlarm6 == true) {
                    Postlist+= "SwAlarm6;";
                }
                if (Cmd.SwAlarm7 == true) {
                    Postlist+= "SwAlarm7;";
                }
                if (Cmd.Tel == true) {
                    Postlist+= "Tel;";
                }
                if (Cmd.Temp == true) {
                    Postlist+= "Temp;";
                }
                if (Cmd.TempParam == true) {
                    Postlist+= "TempParam;";
                }
                if (Cmd.Time == true) {
                    Postlist+= "Time;";
                }

                pList.add(new BasicNameValuePair("ParamList", Postlist + ""));

                Log.d("--ifish getp", "PostList=" + pList.toString());

                String resp = mHttpManager.HttpRequest(IFishTankUrl + "RtGetParam", pList);
                if (Rsp != null) {
                    if (resp != null) {
                        try {
                            JSONObject js = new JSONObject(resp);
                            Log.d("--ifish-return", "js=" + resp);

                            // optJSONObject returns null when Data is absent or is not an object,
                            // and that is reported as -3.
                            JSONObject jAData = js.optJSONObject("Data");
                            if (jAData != null) {
                                MsgGetParamRsp GetParamRspMsg = new MsgGetParamRsp();

                                //PH参数
                                if (!jAData.optString("PhMax").isEmpty()) {
                                    // PhMin is read only when PhMax is non-empty, and the same
                                    // holds for TempMin under TempMax. A value that is missing or
                                    // not numeric makes Float.valueOf throw NumberFormatException,
                                    // which is caught below and reported as -3.
                                    GetParamRspMsg.PhMax = Float.valueOf(jAData.optString("PhMax"));
                                    GetParamRspMsg.PhMin = Float.valueOf(jAData.optString("PhMin"));
                                }

                                //温度上下限
                                if (!jAData.optString("TempMax").isEmpty()) {
                                    GetParamRspMsg.TempMax = Float.valueOf(jAData.optString("TempMax"));
                                    GetParamRspMsg.TempMin = Float.valueOf(jAData.optString("TempMin"));
                                }
                                //PH值
                                if (!jAData.optString("Ph").isEmpty()) {
                                    // optString yields an empty string for a missing key, and the
                                    // isEmpty check turns that into a null field instead of a
                                    // parse error.
                                    GetParamRspMsg.Ph = Float.valueOf(jAData.optString("Ph"));
                                }
                                //水温
                                if (!jAData.optString("Temp").isEmpty()) {
                                    GetParamRspMsg.Temp = Float.valueOf(jAData.optString("Temp"));
                                }

                                //设备负载状态参数
                                if (jAData.opt("Sw") != null) {
                                    // opt only confirms that Sw exists; optInt returns 0 when the
                                    // value is not numeric, so every switch flag then comes out
                                    // false. Bits decode as in the TLV path: 33 (0x21) gives
                                    // Light1 and Pump true.
                                    GetParamRspMsg.sw = jAData.optInt("Sw");
                                    int i = jAData.optInt("Sw");
                                    GetParamRspMsg.Light1 = (i & 0x01) != 0;//Sw
                                    GetParamRspMsg.Light2 = (i & 0x02) != 0;//Sw
                                    GetParamRspMsg.Heater1 = (i & 0x04) != 0;//Sw
                                    GetParamRspMsg.Heater2 = (i & 0x08) != 0;//Sw
                                    GetParamRspMsg.OxygenPump = (i & 0x10) != 0;//Sw
                                    GetParamRspMsg.Pump = (i & 0x20) != 0;//Sw
                                    GetParamRspMsg.Rfu1 = (i & 0x40) != 0;//Sw
                                    GetParamRspMsg.Rfu2 = (i & 0x80) != 0;//Sw
                                }


                                //定时开关参数，每个Entry为"[byte0, Year, Month, Day, WeekMask, Hour, Min, ...]"
                                if (jAData.opt("SwAlarm") != null) {
                                    // Once SwAlarm is present, the result holds a one-element
                                    // schedule array, and SwNo and the entries are filled only
                                    // when the object has an Entry member.
                                    GetParamRspMsg.SwAlarms = new SwAlarm[1];
                                    GetParamRspMsg.SwAlarms[0] = new SwAlarm();
                                    JSONObject jSpA = jAData.optJSONObject("SwAlarm");
                                    if (jSpA.opt("Entry") != null) {
                                        // SwNo must be a decimal string within byte range, or
                                        // NumberFormatException ends the call with -3.
                                        GetParamRspMsg.SwAlarms[0].SwNo=Byte.parseByte(jSpA.optString("SwNo"));
                                        JSONArray jsOb = jSpA.getJSONArray("Entry");
                                        GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray = new Sw_Alarm_Entry[jsOb.length()];
                                        for (int i = 0; i < jsOb.length(); i++) {
                                            // Each element is read through its text form, such as
                                            // [161,0,0,0,127,7,30], then split on commas with
                                            // brackets and spaces removed from each piece.
                                            String str = jsOb.get(i).toString();
                                            String[] array = str.split(",");
                                            for (int a = 0; a < array.length; a++) {
                                                array[a] = array[a].replace('[', ' ').trim();
                                                array[a] = array[a].replace(']', ' ').trim();
                                            }
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i] = new Sw_Alarm_Entry();
                                            // An entry with fewer than seven pieces stays a
                                            // default Sw_Alarm_Entry (flags false, times zero), so
                                            // the array still keeps one object per element.
                                            if (array.length < 7) {
                                                continue;
                                            }
                                            // Piece 0 is the flag byte in the
                                            // Sw_Alarm_Entry.toBytes layout: 161 (0xA1) gives
                                            // CfgEnable true, CfgRepeatType 2 and CfgOnOff true.
                                            // Pieces 1 to 3 are not read.
                                            int CinA = Integer.parseInt(array[0]);
                                            // The repeat type is rebuilt bit by bit from bits 4 to
                                            // 6, which gives the same value as shifting right by 4
                                            // and masking with 0x07.
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType=0;
                                            if ((CinA & 0x10) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x01;//CfgRepeatType
                                            }
                                            if ((CinA & 0x20) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x02;//CfgRepeatType
                                            }
                                            if ((CinA & 0x40) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x04;//CfgRepeatType
                                            }
                                            // Byte.parseByte accepts only -128 to 127, so a
                                            // weekday mask of 128 or more, or any non-number,
                                            // throws NumberFormatException and the whole reply is
                                            // reported as -3.
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].WeekMask=Byte.parseByte(array[4]);//WeekMask
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgEnable=((CinA & 0x80) != 0);//CfgEnable
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgOnOff=((CinA & 0x01) != 0);//CfgOnOff

                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Hour=Byte.parseByte(array[5]);//Hour
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Min=Byte.parseByte(array[6]);//Min
                                            // Seconds are not read from the entry text and are
                                            // always set to 0.
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Sec=0;//Sec

                                        }
                                    }

                                }


                                //电话号码列表参数
                                JSONArray jATel = jAData.optJSONArray("Tel");
                                if (jATel != null) {
                                    // One string per element, in array order.
                                    GetParamRspMsg.Tel = new String[jATel.length()];
                                    for (int i = 0; i < jATel.length(); i++) {
                                        GetParamRspMsg.Tel[i] = jATel.optString(i);
                                    }
                                }

                                //PH校准参数
                                JSONArray jAPhCal = jAData.optJSONArray("PhCal");
                                if (jAPhCal != null) {
                                    // An empty array leaves PhCal null, and optDouble yields NaN
                                    // for elements that are not numbers, so those points come out
                                    // as NaN.
                                    if(jAPhCal.length()>0) {
                                        GetParamRspMsg.PhCal = new Float[jAPhCal.length()];
                                        for (int i = 0; i < jAPhCal.length(); i++)
                                        {
                                            GetParamRspMsg.PhCal[i] = (float)jAPhCal.optDouble(i);
                                        }
                                    }

                                }
                                // Success is reported as 0 whatever Ret field the body carries.
                                Rsp.OnResult(DeviceId, 0, GetParamRspMsg);
                            } else {
                                Rsp.OnResult(DeviceId, -3, null);
                            }
                            return;
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, -3, null);
                }
            }
        }).start();
        return 0;
    }

    /**
     * 获取参数，ProductId为Outlet的设备
     * @param DeviceId
     * @param Cmd      获取参数命令
     * @param Rsp      获取参数结果
     * @return
     */
    public int GetParamOutlet(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp) {
        // Works like GetParamHttp but with ProductId Outlet, and it does not parse Tel, which
        // therefore stays null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId", "Outlet"));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));
                String Postlist = "";
                if (Cmd.Sw == true) {
                    Postlist+= "Sw;";
                }
                if (Cmd.Alarms == true) {
                    Postlist+= "Alarms;";
                }
                if (Cmd.Ph == true) {
                    Postlist+= "Ph;";
                }
                if (Cmd.PhParam == true) {
                    Postlist+= "PhParam;";
                }
                if (Cmd.SwAlarm0 == true) {
                    Postlist+= "SwAlarm0;";
                }
                if (Cmd.SwAlarm1 == true) {
                    Postlist+= "SwAlarm1;";
                }
                if (Cmd.SwAlarm2 == true) {
                    Postlist+= "SwAlarm2;";
                }
                if (Cmd.SwAlarm3 == true) {
                    Postlist+= "SwAlarm3;";
                }
                if (Cmd.SwAlarm4 == true) {
                    Postlist+= "SwAlarm4;";
                }
                if (Cmd.SwAlarm5 == true) {
                    Postlist+= "SwAlarm5;";
                }
                if (Cmd.SwAlarm6 == true) {
                    Postlist+= "SwAlarm6;";
                }
                if (Cmd.SwAlarm7 == true) {
                    Postlist+= "SwAlarm7;";
                }
                if (Cmd.Tel == true) {
                    Postlist+= "Tel;";
                }
                if (Cmd.Temp == true) {
                    Postlist+= "Temp;";
                }
                if (Cmd.TempParam == true) {
                    Postlist+= "TempParam;";
                }
                if (Cmd.Time == true) {
                    Postlist+= "Time;";
                }

                pList.add(new BasicNameValuePair("ParamList", Postlist + ""));

                Log.d("--ifish getp", "PostList=" + pList.toString());

                String resp = mHttpManager.HttpRequest(IFishTankUrl + "RtGetParam", pList);
                if (Rsp != null) {
                    if (resp != null) {
                        try {
                            JSONObject js = new JSONObject(resp);
                            Log.d("--ifish-return", "js=" + resp);

                            JSONObject jAData = js.optJSONObject("Data");
                            if (jAData != null) {
                                MsgGetParamRsp GetParamRspMsg = new MsgGetParamRsp();

                                //PH参数
                                if (!jAData.optString("PhMax").isEmpty()) {
                                    GetParamRspMsg.PhMax = Float.valueOf(jAData.optString("PhMax"));
                                    GetParamRspMsg.PhMin = Float.valueOf(jAData.optString("PhMin"));
                                }

                                //温度上下限
                                if (!jAData.optString("TempMax").isEmpty()) {
                                    GetParamRspMsg.TempMax = Float.valueOf(jAData.optString("TempMax"));
                                    GetParamRspMsg.TempMin = Float.valueOf(jAData.optString("TempMin"));
                                }
                                //PH值
                                if (!jAData.optString("Ph").isEmpty()) {
                                    GetParamRspMsg.Ph = Float.valueOf(jAData.optString("Ph"));
                                }
                                //水温
                                if (!jAData.optString("Temp").isEmpty()) {
                                    GetParamRspMsg.Temp = Float.valueOf(jAData.optString("Temp"));
                                }

                                //设备负载状态参数
                                if (jAData.opt("Sw") != null) {
                                    GetParamRspMsg.sw = jAData.optInt("Sw");
                                    int i = jAData.optInt("Sw");
                                    GetParamRspMsg.Light1 = (i & 0x01) != 0;//Sw
                                    GetParamRspMsg.Light2 = (i & 0x02) != 0;//Sw
                                    GetParamRspMsg.Heater1 = (i & 0x04) != 0;//Sw
                                    GetParamRspMsg.Heater2 = (i & 0x08) != 0;//Sw
                                    GetParamRspMsg.OxygenPump = (i & 0x10) != 0;//Sw
                                    GetParamRspMsg.Pump = (i & 0x20) != 0;//Sw
                                    GetParamRspMsg.Rfu1 = (i & 0x40) != 0;//Sw
                                    GetParamRspMsg.Rfu2 = (i & 0x80) != 0;//Sw
                                }


                                //定时开关参数，每个Entry为"[byte0, Year, Month, Day, WeekMask, Hour, Min, ...]"
                                if (jAData.opt("SwAlarm") != null) {
                                    GetParamRspMsg.SwAlarms = new SwAlarm[1];
                                    GetParamRspMsg.SwAlarms[0] = new SwAlarm();
                                    JSONObject jSpA = jAData.optJSONObject("SwAlarm");
                                    if (jSpA.opt("Entry") != null) {
                                        GetParamRspMsg.SwAlarms[0].SwNo=Byte.parseByte(jSpA.optString("SwNo"));
                                        JSONArray jsOb = jSpA.getJSONArray("Entry");
                                        GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray = new Sw_Alarm_Entry[jsOb.length()];
                                        for (int i = 0; i < jsOb.length(); i++) {
                                            String str = jsOb.get(i).toString();
                                            String[] array = str.split(",");
                                            for (int a = 0; a < array.length; a++) {
                                                array[a] = array[a].replace('[', ' ').trim();
                                                array[a] = array[a].replace(']', ' ').trim();
                                            }
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i] = new Sw_Alarm_Entry();
                                            if (array.length < 7) {
                                                continue;
                                            }
                                            int CinA = Integer.parseInt(array[0]);
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType=0;
                                            if ((CinA & 0x10) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x01;//CfgRepeatType
                                            }
                                            if ((CinA & 0x20) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x02;//CfgRepeatType
                                            }
                                            if ((CinA & 0x40) != 0){
                                                GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x04;//CfgRepeatType
                                            }
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].WeekMask=Byte.parseByte(array[4]);//WeekMask
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgEnable=((CinA & 0x80) != 0);//CfgEnable
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].CfgOnOff=((CinA & 0x01) != 0);//CfgOnOff

                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Hour=Byte.parseByte(array[5]);//Hour
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Min=Byte.parseByte(array[6]);//Min
                                            GetParamRspMsg.SwAlarms[0].SwAlarmEntryArray[i].Sec=0;//Sec

                                        }
                                    }

                                }


                                //PH校准参数
                                JSONArray jAPhCal = jAData.optJSONArray("PhCal");
                                if (jAPhCal != null) {
                                    if(jAPhCal.length()>0) {
                                        GetParamRspMsg.PhCal = new Float[jAPhCal.length()];
                                        for (int i = 0; i < jAPhCal.length(); i++)
                                        {
                                            GetParamRspMsg.PhCal[i] = (float)jAPhCal.optDouble(i);
                                        }
                                    }

                                }
                                Rsp.OnResult(DeviceId, 0, GetParamRspMsg);
                            } else {
                                Rsp.OnResult(DeviceId, -3, null);
                            }
                            return;
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, -3, null);
                }
            }
        }).start();
        return 0;
    }
}
