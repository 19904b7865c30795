/*
 * Wraps the water pump's cloud calls and the binary layouts of its timer and tidal settings.
 * SetParam, GetParam and GetRecord each build form parameters, post them to Common.deviceUrl plus
 * an endpoint name on a new thread, and report the parsed JSON through a callback. Those callbacks
 * run on that worker thread, and -3 stands for no reply or unparseable JSON. ALARM_ENTRY, ALARM,
 * TIME_POWER and CFG_TIDAL pack into byte arrays made of a one-byte count followed by fixed-size
 * records. WaterPumpHvDevice uses these layouts to store and restore the records as Base64.
 */
package com.daltenix.WaterPumpHv;

import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterPumpHvApi {

    /**
     * Endpoint names such as RtSetParam are appended to this base with no separator added.
     */
    static final private String WaterPumpHvUrl = Common.deviceUrl;

    /**
     * Created eagerly and reached only through getInstance, because the constructor is private.
     */
    static private WaterPumpHvApi instance = new WaterPumpHvApi();

    /**
     * Sent as ProductId by SetParam and GetParam; GetRecord sends its own literal instead.
     */
    String mProductId = "WaterPump";

    LSIotApi mLSIotApi = new LSIotApi();
    HttpManager mHttpManager = HttpManager.getInstance();

    public interface ScanDevRsp {
        public void OnResult(LSIotApi.MsgScanDevRsp Msg);
    }

    public String GetMyUid() {
        return LSIotApi.GetMyUid();
    }
    /**
     * Forwards to the static LSIotApi scan and drops results when Rsp is null, so callers may pass
     * null.
     */
    public void ScanDev(String User, final LSIotApi.ScanDevRsp Rsp) {
        LSIotApi.ScanDev(User, new LSIotApi.ScanDevRsp() {
            @Override
            public void OnResult(LSIotApi.MsgScanDevRsp Msg) {
                if (Rsp != null)
                    Rsp.OnResult(Msg);
            }
        });
    }
    public void StopScanDev() {
        LSIotApi.StopScanDev();
    }


    public interface LoginRsp {
        void OnResult(String DeviceId, int Ret);
    }
    static public class MsgLoginCmd {
        public String User;
        public String Pwd;
    }
    /**
     * One timer entry, packed by toBytes into GetSize() = 9 bytes: a flag byte, then Year, Month,
     * Day, WeekMask, Hour, Min, Sec and the action byte, in that order.
     */
    public static class ALARM_ENTRY {  //一条定时任务
        public boolean	CfgEnable;
        public byte  	CfgRepeatType; //0:只执行一次  1:每周  2:每天  3:每月  4:每年
        public byte 	Year;
        public byte 	Month;
        public byte 	Day;
        public byte 	WeekMask;  //1:周日  2:周一    4:周二  8:周三   0x10:周四  0x20:周五  0x40:周六
        public byte 	Hour;
        public byte 	Min;
        public byte 	Sec;
        public byte     OnOffToggle;//定时任务执行的动作

        public ALARM_ENTRY() {
            CfgEnable = false;
            CfgRepeatType = 0;
            Year = 0;
            Month = 0;
            Day = 0;
            WeekMask = 0;
            Hour = 0;
            Min = 0;
            Sec = 0;
        }


        /**
         * Byte 0 holds the enable flag in bit 7 and the repeat type in bits 4 to 6, and its low
         * nibble is left zero. For example, enabled and weekly (1) gives 0x80 | 0x10 = 0x90.
         */
        public byte[] toBytes() {
            byte [] data = new byte[GetSize()];

            data[0] = (byte) (((CfgEnable ? 0x80 : 0) | (CfgRepeatType << 4)) & 0xff);

            data[1] = Year;
            data[2] = Month;
            data[3] = Day;
            data[4] = WeekMask;
            data[5] = Hour;
            data[6] = Min;
            data[7] = Sec;
            data[8] = OnOffToggle;
            return data;
        }

        /**
         * Reads the same 9-byte layout starting at Offset. The caller must make sure Offset + 8
         * lies inside data. Repeat type is masked to 3 bits, so 0x90 reads back as enabled with
         * type 1.
         */
        public void fromBytes(byte[] data, int Offset) {
            int i = 0;
            CfgEnable	=  (data[i + 0 + Offset] & 0x80) != 0;
            CfgRepeatType =(byte) ((data[i + 0 + Offset] >> 4) & 0x7);

            Year		=data[1 + Offset];
            Month		=data[2 + Offset];
            Day	=data[3 + Offset];
            WeekMask	=data[4 + Offset];
            Hour	=data[5 + Offset];
            Min	=data[6 + Offset];
            Sec		=data[7 + Offset];
            OnOffToggle = data[8 + Offset];
        }

        /**
         * Appends one label per set bit, from Sunday (bit 0) to Saturday (0x40). For example,
         * WeekMask 0x41 yields " 周日 周六 ". The result always starts with a space, and it is only "
         * " when no bit is set.
         */
        public String GetWeekString() {
            String Str = " ";



            if ((WeekMask & 1) != 0) {
                Str += "周日 ";
            }
            if ((WeekMask & 2) != 0) {
                Str += "周一 ";
            }
            if ((WeekMask & 4) != 0) {
                Str += "周二 ";
            }
            if ((WeekMask & 8) != 0) {
                Str += "周三 ";
            }
            if ((WeekMask & 0x10) != 0) {
                Str += "周四 ";
            }
            if ((WeekMask & 0x20) != 0) {
                Str += "周五 ";
            }
            if ((WeekMask & 0x40) != 0) {
                Str += "周六 ";
            }
            return Str;
        }

        /**
         * The weekly case adds a space in front of GetWeekString's own leading space. Repeat types
         * outside 0 to 4 give an empty string.
         */
        public String GetRepeatString() {
            String Str = "";
            switch (CfgRepeatType) {
                case 0: //只执行一次
                    Str = "只执行一次";
                    break;
                case 1: //每周
                    Str = " " + GetWeekString();
                    break;
                case 2: //每天
                    Str = "每天";
                    break;
                case 3: //每月
                    Str = "每月:";
                    break;
                case 4: //每年
                    Str = "每年:";
                    break;
            }
            return Str;
        }
        public static int GetSize() {
            return 9;
        }
    }
    /**
     * A list of timer entries. On the wire this is one count byte followed by that many 9-byte
     * entries.
     */
    public static class ALARM {
        public List<ALARM_ENTRY> AlarmEntryList;

        public ALARM() {
            AlarmEntryList = new ArrayList<ALARM_ENTRY>();
        }
        /**
         * For example, two entries give 1 + 2 × 9 = 19 bytes, with the entries at offsets 1 and
         * 10. The count is cast to one byte.
         */
        public byte [] toBytes() {
            int i = 0;
            byte [] Data = new byte[AlarmEntryList.size() * ALARM_ENTRY.GetSize() + 1];
            Data[i++] = (byte)AlarmEntryList.size();
            for (int k = 0; k < AlarmEntryList.size(); k++) {
                byte [] d = AlarmEntryList.get(k).toBytes();
                System.arraycopy(d, 0, Data, i + k * d.length, d.length);
            }
            return Data;
        }
        /**
         * Always replaces the list, so a null Data leaves it empty rather than stale. Entry k is
         * read at Offset + 1 + 9k. The loop compares against the count byte as a signed Java byte.
         */
        public void fromBytes(byte [] Data, int Offset) {
            int i = 0;
            AlarmEntryList = new ArrayList<ALARM_ENTRY>();
            if (Data == null) {
                return;
            }
            for (int k = 0; k < Data[i + Offset]; k++) {
                ALARM_ENTRY tp = new ALARM_ENTRY();
                tp.fromBytes(Data, Offset + i + k * ALARM_ENTRY.GetSize() + 1);
                AlarmEntryList.add(tp);
            }
        }
    }
    /**
     * Fields left null are not sent by SetParam, so only the settings being changed go out.
     * CfgTidal is sent as the string it already is.
     */
    public static class MsgSetParamCmd {
        public Byte Power;
        public Byte Mode;
        public Byte WavePeriod;
        public Byte FeedTime;
        public Byte NightModeEnable;
        public Byte NightModePower;
        public ALARM Alarm;
        public Byte TidalFlg;
        public String CfgTidal;
        public Byte RealtimePower;
        public Byte KeyLock;
    }
    public interface SetParamRsp {
        void OnResult(String DeviceId, int Ret);
    }

    /**
     * A time/power pair packed into 4 bytes, with Time as a little-endian 16-bit value in bytes 0
     * and 1.
     */
    static public class TIME_POWER        {//时间 - 功率
        public short Time; //时间
        public byte Power; //功率
        public TIME_POWER() {
            Time = 0;
            Power = 0;
        }

        /**
         * Example: Time 300 becomes 0x2C, 0x01. Because Power is a byte, byte 3 only carries its
         * sign extension (0x00 or 0xFF).
         */
        public byte[] toBytes()	{
            byte[] Data = new byte[GetSize()];
            Data[0] = (byte) (Time & 0xFF);
            Data[1] = (byte) ((Time >> 8) & 0xff);

            Data[2] = (byte) (Power & 0xFF);
            Data[3] = (byte) ((Power >> 8) & 0xff);
            return Data;
        }
        /**
         * Time is rebuilt as low + high × 256, so 0x2C, 0x01 gives 300. The cast to byte keeps
         * only the low 8 bits of the Power sum, so Power round-trips through byte 2 alone.
         */
        public void fromBytes(byte [] data, int Offset) {
            Time = (short) ((data[Offset + 0] & 0xFF) + (data[Offset + 1] & 0xFF) * 256);
            Power = (byte) ((data[Offset + 2] & 0xFF) +  (data[Offset + 3] & 0xFF) * 256);
        }

        public static int GetSize()        {
            return 4;
        }
    }
    /**
     * Tidal schedule made of a count byte followed by 4-byte TIME_POWER records. Three records
     * therefore take 1 + 3 × 4 = 13 bytes.
     */
    public static class CFG_TIDAL {
        public List<TIME_POWER> ListTimePower;

        public CFG_TIDAL() {
            ListTimePower = new ArrayList<TIME_POWER>();
        }
        public byte [] toBytes() {
            byte [] Data = new byte[ListTimePower.size() * TIME_POWER.GetSize() + 1];
            Data[0] = (byte)ListTimePower.size();
            for (int k = 0; k < ListTimePower.size(); k++) {
                byte [] d = ListTimePower.get(k).toBytes();

                System.arraycopy(d, 0, Data, 1 + k * d.length, d.length);
            }
            return Data;
        }
        /**
         * A null array yields an empty list. Record k is read at Offset + 1 + 4k.
         */
        public void fromBytes(byte [] data, int Offset) {
            ListTimePower = new ArrayList<TIME_POWER>();
            if (data == null) {
                return;
            }
            for (int k = 0; k < data[Offset + 0]; k++) {
                TIME_POWER tp = new TIME_POWER();
                tp.fromBytes(data, Offset + k * TIME_POWER.GetSize() + 1);
                ListTimePower.add(tp);
            }
        }
    }
    /**
     * Fields stay null when the reply's Data object lacks the key. GetParamRspProcess fills the
     * Byte fields and str_CfgTidal and leaves Alarm and CfgTidal null.
     */
    public static class MsgGetParamRsp {
        public Byte Power;
        public Byte Mode;
        public Byte WavePeriod;
        public Byte FeedTime;
        public Byte NightModeEnable;
        public Byte NightModePower;
        public Byte PumpStatus;
        public Byte RealTimePower;
        public Byte KeyLock;
        public ALARM Alarm;
        public Byte TidalFlg;
        public CFG_TIDAL CfgTidal;
        public String str_CfgTidal;
    }
    /**
     * Each true flag adds its key to the ParamList that GetParam sends.
     */
    public static class MsgGetParamCmd {
        public boolean Power;
        public boolean Mode;
        public boolean WavePeriod;
        public boolean FeedTime;
        public boolean NightModeEnable;
        public boolean NightModePower;
        public boolean PumpStatus;
        public boolean RealTimePower;
        public boolean KeyLock;
        public boolean Alarm;
        public boolean TidalFlg;
        public boolean CfgTidal;
        public MsgGetParamCmd() {
            Power = false;
            Mode = false;
            WavePeriod = false;
            FeedTime = false;
            NightModeEnable = false;
            NightModePower = false;
            PumpStatus = false;
            TidalFlg = false;
            CfgTidal = false;
            Alarm = false;
        }
    }
    public interface GetParamRsp {
        void OnResult(String DeviceId, int Ret,  MsgGetParamRsp Rsp);
    }

    public interface GetRecordRsp {
        public void OnResult(int code, JSONObject Rsp);
    }

    private WaterPumpHvApi() {

    }

    static public WaterPumpHvApi getInstance() {
        return instance;
    }

    /**
     * Returns 0 at once, and the outcome arrives later through Rsp on the request thread. Null
     * fields in Cmd are skipped.
     */
    public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId",mProductId));
                pList.add(new BasicNameValuePair("DeviceId",DeviceId));

                if (Cmd.Power != null) {
                    // Masking sends the byte as an unsigned decimal, so (byte)200, held as -56,
                    // goes out as "200".
                    pList.add(new BasicNameValuePair("Power","" + (Cmd.Power.byteValue() & 0xff)));
                }
                if (Cmd.RealtimePower != null) {
                    pList.add(new BasicNameValuePair("RealTimePower","" + (Cmd.RealtimePower.byteValue() & 0xff)));
                }
                if (Cmd.Mode != null) {
                    pList.add(new BasicNameValuePair("Mode","" + (Cmd.Mode.byteValue() & 0xff)));
                }
                if (Cmd.WavePeriod != null) {
                    pList.add(new BasicNameValuePair("WavePeriod","" + (Cmd.WavePeriod.byteValue() & 0xff)));
                }
                if (Cmd.FeedTime != null) {
                    pList.add(new BasicNameValuePair("FeedTime","" + (Cmd.FeedTime.byteValue() & 0xff)));
                }
                if (Cmd.NightModeEnable != null) {
                    pList.add(new BasicNameValuePair("NightModeEnable","" + (Cmd.NightModeEnable.byteValue() & 0xff)));
                }
                if (Cmd.NightModePower != null) {
                    pList.add(new BasicNameValuePair("NightModePower","" + (Cmd.NightModePower.byteValue() & 0xff)));
                }
                if (Cmd.KeyLock != null) {
                    pList.add(new BasicNameValuePair("KeyLock","" + (Cmd.KeyLock.byteValue() & 0xff)));
                }
                if (Cmd.TidalFlg != null) {
                    pList.add(new BasicNameValuePair("TidalFlg","" + (Cmd.TidalFlg.byteValue() & 0xff)));
                }
                if (Cmd.CfgTidal != null) {
                    pList.add(new BasicNameValuePair("CfgTidal","" + Cmd.CfgTidal));
                }
                Log.d("--Water","pList="+pList.toString());
                String str = mHttpManager.HttpRequest(WaterPumpHvUrl + "RtSetParam", pList);
                if (Rsp != null) {
                    // -3 is reported when there is no response body, the body is not JSON, or it
                    // has no integer Ret.
                    int Ret = -3;
                    if (str != null) {
                        try {
                            JSONObject json = new JSONObject(str);
                            Log.d("--WTAG","str="+str);
                            // When this succeeds, the server's Ret is passed through unchanged and
                            // the fallback call below is skipped by the return.
                            Ret = json.getInt("Ret");
                            Rsp.OnResult(DeviceId, Ret);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, Ret);
                }

            }
        });
        thread.start();

        return 0;
    }


    /**
     * Turns a RtGetParam reply into MsgGetParamRsp. A non-zero Ret is reported with a null
     * message, and Ret 0 comes with a filled message.
     */
    void GetParamRspProcess(String DeviceId, JSONObject json, GetParamRsp Rsp) {
        if (Rsp == null)
            return;

        if (json.optInt("Ret") != 0) {
            Rsp.OnResult(DeviceId, json.optInt("Ret"), null);
            return;
        }
        // A missing Data object is treated as empty, so a success reply with no Data gives a
        // message whose fields are all null.
        JSONObject js = json.optJSONObject("Data");
        if (js == null) {
            js = new JSONObject();
        }
        MsgGetParamRsp p = new MsgGetParamRsp();
        if (js.has("Power")) {
            // The int is truncated to a byte, so 200 becomes -56. WaterPumpHvDevice masks Power
            // and RealTimePower with 0xFF to get 200 back.
            p.Power = (byte) js.optInt("Power");
        }
        if (js.has("Mode")) {
            p.Mode = (byte) js.optInt("Mode");
        }
        if (js.has("WavePeriod")) {
            p.WavePeriod = (byte) js.optInt("WavePeriod");
        }
        if (js.has("FeedTime")) {
            p.FeedTime = (byte) js.optInt("FeedTime");
        }
        if (js.has("NightModeEnable")) {
            p.NightModeEnable = (byte) js.optInt("NightModeEnable");
        }
        if (js.has("NightModePower")) {
            p.NightModePower = (byte) js.optInt("NightModePower");
        }
        if (js.has("PumpStatus")) {
            p.PumpStatus = (byte) js.optInt("PumpStatus");
        }
        if (js.has("RealTimePower")) {
            p.RealTimePower = (byte) js.optInt("RealTimePower");
        }
        if (js.has("KeyLock")) {
            p.KeyLock = (byte) js.optInt("KeyLock");
        }
        if (js.has("TidalFlg")) {
            p.TidalFlg = (byte) js.optInt("TidalFlg");
        }

        // The tidal schedule is kept only as the raw string. WaterPumpHvDevice later decodes it as
        // Base64 of the CFG_TIDAL layout.
        if (js.has("CfgTidal")) {
            p.str_CfgTidal = js.optString("CfgTidal");
        }
        Rsp.OnResult(DeviceId, json.optInt("Ret"), p);
    }
    /**
     * Asks for every status value except Alarm and CfgTidal. This yields ParamList
     * "Power;RealTimePower;PumpStatus;Mode;WavePeriod;FeedTime;NightModeEnable;NightModePower;KeyLock;TidalFlg;".
     */
    public int GetParam(final String DeviceId, final GetParamRsp Rsp) {

        MsgGetParamCmd cmd = new MsgGetParamCmd();
        cmd.Power =				true;
        cmd.Mode =				true;
        cmd.WavePeriod =		true;
        cmd.FeedTime =			true;
        cmd.NightModeEnable =	true;
        cmd.NightModePower =	true;
        cmd.PumpStatus =		true;
        cmd.TidalFlg =          true;
        cmd.RealTimePower =     true;
        cmd.KeyLock = true;
        GetParam(DeviceId, cmd, Rsp);
        return 0;
    }
    public int GetParam(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId", mProductId));
                pList.add(new BasicNameValuePair("DeviceId", DeviceId));

                // Keys are joined in this fixed order, each followed by ';'. An all-false Cmd
                // sends an empty ParamList.
                String ParamList = "";
                if (Cmd.Power) {
                    ParamList += "Power;";
                }
                if (Cmd.RealTimePower) {
                    ParamList += "RealTimePower;";
                }
                if (Cmd.PumpStatus) {
                    ParamList += "PumpStatus;";
                }
                if (Cmd.Mode) {
                    ParamList += "Mode;";
                }
                if (Cmd.WavePeriod) {
                    ParamList += "WavePeriod;";
                }
                if (Cmd.FeedTime) {
                    ParamList += "FeedTime;";
                }
                if (Cmd.NightModeEnable) {
                    ParamList += "NightModeEnable;";
                }
                if (Cmd.NightModePower) {
                    ParamList += "NightModePower;";
                }
                if (Cmd.KeyLock) {
                    ParamList += "KeyLock;";
                }
                if (Cmd.Alarm) {
                    ParamList += "Alarm;";
                }
                if (Cmd.TidalFlg) {
                    ParamList += "TidalFlg;";
                }
                if (Cmd.CfgTidal) {
                    ParamList += "CfgTidal;";
                }
                pList.add(new BasicNameValuePair("ParamList", ParamList));
                String str = mHttpManager.HttpRequest(WaterPumpHvUrl + "RtGetParam", pList);
                if (Rsp != null) {
                    if (str != null) {
                        try {
                            JSONObject json = new JSONObject(str);
                            GetParamRspProcess(DeviceId, json, Rsp);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when there is no body or it fails to parse as JSON. -3 is then
                    // reported with a null message.
                    Rsp.OnResult(DeviceId, -3, null);
                }

            }
        });
        thread.start();

        return 0;
    }
    /**
     * From and To are sent as given, with no formatting. The callback receives the whole JSON
     * object so callers can read the record data themselves.
     */
    public void GetRecord(final String DeviceId, final String From, final String To,final GetRecordRsp Rsp){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                List<NameValuePair> pList = new ArrayList<NameValuePair>();
                pList.add(new BasicNameValuePair("ProductId","WaterPumpHv"));
                pList.add(new BasicNameValuePair("DeviceId",DeviceId));
                pList.add(new BasicNameValuePair("From",From));
                pList.add(new BasicNameValuePair("To",To));

                String str = mHttpManager.HttpRequest(WaterPumpHvUrl + "GetRecord", pList);
                if (Rsp != null) {
                    int Ret = -3;
                    if (str != null) {
                        try {
                            JSONObject json = new JSONObject(str);
                            Ret = json.getInt("Ret");
                            Rsp.OnResult(Ret, json);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reports -3 with a null object whenever the body is missing or parsing fails,
                    // even if Ret had already been read.
                    Rsp.OnResult(-3, null);
                }
            }
        });
        thread.start();
    }
}
