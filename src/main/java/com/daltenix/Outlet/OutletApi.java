/*
 * Sends parameter reads and writes and record queries for a smart outlet to an HTTP service as
 * form posts, and passes device scans to LSIotApi. Each request method starts a new thread, blocks
 * there on HttpManager.HttpRequest against an endpoint under Common.deviceUrl, and reports through
 * a callback interface on that same worker thread, so callers must hop back to the UI thread
 * themselves. Results come from the reply's JSON "Ret" field, and -3 is reported when there is no
 * reply or it cannot be parsed. SwAlarm and Sw_Alarm_Entry pack switch timers into a compact byte
 * form that travels Base64-encoded in both directions.
 */
package com.daltenix.Outlet;

import android.util.Base64;
import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is built eagerly when the class loads, and the private constructor keeps
 * callers on getInstance; its instance fields are read from the worker threads that the request
 * methods start.
 */
public class OutletApi {
    /**
     * Captured once from Common.deviceUrl at class initialisation; endpoint names such as
     * RtSetParam are appended with no separator, so any trailing slash must already be part of
     * this base value. GetParamHttp reads Common.deviceUrl afresh instead of this copy.
     */
    private static final String OutletUrl = Common.deviceUrl;
    static private OutletApi instance = new OutletApi();
    /**
     * Sent as ProductId by SetParam and GetParam only; GetParamHttp and GetRecord send the literal
     * "Outlet", so changing this field does not change what they send.
     */
    String mProductId = "Outlet";
    LSIotApi mLSIotApi = new LSIotApi();
    /**
     * HttpRequest is called synchronously from worker threads, and a null result from it is
     * handled as a failed request by every caller here.
     */
    HttpManager mHttpManager = HttpManager.getInstance();

    private OutletApi() {
    }

    static public OutletApi getInstance() {
        return instance;
    }


    public String GetMyUid() {
        return LSIotApi.GetMyUid();
    }

    public interface ScanDevRsp {
        public void OnResult(LSIotApi.MsgScanDevRsp Rsp);
    }


    /**
     * Wraps the caller's callback so that a null Rsp is tolerated: the scan still runs and its
     * result is dropped.
     */
    public void ScanDev(final String UserName, final LSIotApi.ScanDevRsp Rsp) {
        LSIotApi.ScanDev(UserName, new LSIotApi.ScanDevRsp() {
            @Override
            public void OnResult(LSIotApi.MsgScanDevRsp Rsp0) {
                if (Rsp != null) {
                    Rsp.OnResult(Rsp0);
                }
            }
        });
    }


    public void StopScanDev() {
        LSIotApi.StopScanDev();
    }


    /**
     * One switch number followed by its timer entries; the byte form is SwNo in byte 0, then
     * exactly 8 bytes per entry.
     */
    static public class SwAlarm {

        public byte SwNo;
        public Sw_Alarm_Entry[] SwAlarmEntryArray;

        /**
         * Output length is 1 + 8 × entries, for example 2 entries give 17 bytes with entry 1 at
         * offsets 9 to 16; SwAlarmEntryArray must be non-null, and each entry's toBytes yields
         * exactly 8 bytes, which the arraycopy relies on.
         */
        public byte[] toBytes() {
            byte[] barray = new byte[(SwAlarmEntryArray.length * 8) + 1];

            barray[0] = SwNo;

            for (int i = 0; i < SwAlarmEntryArray.length; ++i) {
                byte[] barray0 = SwAlarmEntryArray[i].toBytes();
                System.arraycopy(barray0, 0, barray, 1 + (8 * i), 8);
            }

            return barray;

        }


        /**
         * The entry count is (length - 1) / 8 with integer division, so a 20-byte input yields 2
         * entries and its last 3 bytes are ignored; a 1-byte input gives an empty array, and an
         * empty input fails on barray[0].
         */
        public void fromBytes(byte[] barray) {
            SwNo = barray[0];

            SwAlarmEntryArray = new Sw_Alarm_Entry[(barray.length - 1) / 8];

            for (int i = 0; i < (barray.length - 1) / 8; i++) {

                byte[] barray0 = new byte[8];
                System.arraycopy(barray, 1 + (i * 8), barray0, 0, 8);

                SwAlarmEntryArray[i] = new Sw_Alarm_Entry();
                SwAlarmEntryArray[i].fromBytes(barray0);

            }
        }

    }

    static public class Sw_Alarm_Entry {

        // Byte 0
        // Bit0 CfgOnOff
        // 开关动作, 0-关/1-开
        // Bit4-6 CfgRepeatType
        // 重复类型
        // Bit7 CfgEnable
        // 是否使能

        public boolean CfgEnable;
        /**
         * Only values 0 to 7 fit: toBytes shifts this left by 4, so a value of 8 would land on bit
         * 7 and set the enable bit.
         */
        public byte CfgRepeatType;
        public boolean CfgOnOff;
        // Byte 1~7
        public byte Year;
        public byte Month; // 1-12
        public byte Day; // 1-31
        public byte WeekMask; // bit0-6: 星期日/一/二/三/四/五/六
        public byte Hour; // 0-23
        public byte Min; // 0-59
        public byte Sec; // 0-59


        /**
         * Worked example: CfgRepeatType 2, CfgEnable true and CfgOnOff true give 2 << 4 = 0x20,
         * then 0x20 | 0x80 = 0xA0, then 0xA0 | 0x01 = 0xA1 in byte 0; bytes 1 to 7 are copied as
         * they are, with no range checks.
         */
        public byte[] toBytes() {
            byte[] barray = new byte[8];

            byte Byte0 = 0;

            Byte0 |= ((byte) (CfgRepeatType << 4));

            Byte0 = (byte) ((CfgEnable) ? (Byte0 | (((byte) 1) << 7)) : Byte0);

            Byte0 = (byte) ((CfgOnOff) ? (Byte0 | 0x1) : Byte0);

            barray[0] = Byte0;

            barray[1] = Year;
            barray[2] = Month;
            barray[3] = Day;
            barray[4] = WeekMask;
            barray[5] = Hour;
            barray[6] = Min;
            barray[7] = Sec;

            return barray;

        }

        public void fromBytes(byte[] barray) {
            byte Byte0 = barray[0];
            // Reverses toBytes: 0xA1 decodes to enable true, repeat type (0xA1 >> 4) & 0x7 = 2,
            // and on true. The shift sign-extends because the byte is negative, but the 0x7 mask
            // removes the extended bits.
            CfgEnable = (Byte0 & (((byte) 1) << 7)) != 0x00;
            CfgRepeatType = ((byte) ((Byte0 >> 4) & 0x7));
            CfgOnOff = (Byte0 & ((byte) 1)) != 0x00;

            Year = barray[1];
            Month = barray[2]; // 1-12
            Day = barray[3]; // 1-31
            WeekMask = barray[4]; // bit0-6: 星期日/一/二/三/四/五/六
            Hour = barray[5]; // 0-23
            Min = barray[6]; // 0-59
            Sec = barray[7]; // 0-59
        }

        /**
         * True as soon as any config bit, WeekMask, Hour, Min or Sec is non-zero; Year, Month and
         * Day are not consulted, so an entry that sets only a date still reports false. The
         * non-short-circuit | evaluates every term, which has no side effects here.
         */
        public boolean IsValid() {

            boolean isValid = CfgEnable | (CfgRepeatType != 0x00) | CfgOnOff;
            isValid |= WeekMask != 0x00;
            isValid |= Hour != 0x00;
            isValid |= Min != 0x00;
            isValid |= Sec != 0x00;

            return isValid;

        }


    }

    /*
    需要设置的参数
     */
    static public class MsgSetParamCmd {
        //外设开关
        public Short Sw;
        /**
         * Sent as an unsigned 16-bit decimal string like Sw; each null field in this command is
         * left out of the post entirely.
         */
        public Short SwMask;
        //最大，最小温度
        public Short TempMin;
        public Short TempMax;
        //清除累计耗电数据
        public Byte CopClear;
        /**
         * Serialised by SetParam under the key SwAlarm followed by its SwNo, so it replaces the
         * timer set of that one switch.
         */
        public SwAlarm swAlaram;
        //添加定时任务
        public byte[] alarms;

    }

    /**
     * Ret is the server's "Ret" value, or -3 when no reply arrived, the reply was not JSON, or
     * "Ret" was missing.
     */
    public interface SetParamRsp {
        public void OnResult(String DeviceId, int Ret);
    }

    /**
     * Returns 0 at once, before any network traffic; the outcome reaches the caller only through
     * Rsp on the worker thread. Cmd must be non-null, or the worker thread fails on its first
     * field access and no callback is made.
     */
    public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {

        new Thread(new Runnable() {
            @Override
            public void run() {   //和设备通信需运行在线程里
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                List<NameValuePair> PostList = new ArrayList();
                PostList.add(new BasicNameValuePair("ProductId", mProductId));
                PostList.add(new BasicNameValuePair("DeviceId", DeviceId));
                if (Cmd.Sw != null) {
                    // The Short is unboxed and widened to int with sign extension, and the mask
                    // makes it unsigned, so Sw = -1 is sent as "65535" and TempMin = -5 as
                    // "65531".
                    PostList.add(new BasicNameValuePair("Sw", "" + (Cmd.Sw & 0xFFFF)));
                }
                //判断最大，最小温度
                if (Cmd.TempMin != null) {
                    PostList.add(new BasicNameValuePair("TempMin", "" + (Cmd.TempMin & 0xFFFF)));
                }
                if (Cmd.TempMax != null) {
                    PostList.add(new BasicNameValuePair("TempMax", "" + (Cmd.TempMax & 0xFFFF)));
                }
                //判断是否需要清除累计耗电量
                if (Cmd.CopClear != null) {
                    // The same masking for one byte: CopClear = -1 is sent as "255".
                    PostList.add(new BasicNameValuePair("CopClear", "" + (Cmd.CopClear & 0xFF)));
                }
                //判断是否需要添加定时任务
                if (Cmd.swAlaram != null) {
                    // The key takes SwNo as a signed int, so SwNo 3 gives "SwAlarm3"; NO_WRAP
                    // keeps line breaks out of the form value, and the payload is 1 + 8 × entries
                    // bytes before encoding.
                    PostList.add(new BasicNameValuePair("SwAlarm" + (int) Cmd.swAlaram.SwNo,
                            android.util.Base64.encodeToString(Cmd.swAlaram.toBytes(), android.util.Base64.NO_WRAP)));
                }
                if (Cmd.SwMask != null) {
                    PostList.add(new BasicNameValuePair("SwMask", "" + (0xFFFF & Cmd.SwMask)));
                }

                Log.d("--OUTLET-set", "PostList=" + PostList.toString());
                // Blocks the worker thread until the HTTP call returns.
                String Ret = mHttpManager.HttpRequest(OutletUrl + "RtSetParam", PostList);

                // With a null Rsp the request is still sent and its reply discarded.
                if (Rsp != null) {
                    if (Ret != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(Ret);
                            Log.d("--OUTLET-set", "js=" + jsonObj.toString());
                            // getInt throws JSONException when "Ret" is missing or not numeric;
                            // that is caught below and reported as -3.
                            Rsp.OnResult(DeviceId, jsonObj.getInt("Ret"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(DeviceId, -3);
                }
            }
        }).start();

        // The return value carries no request status.
        return 0;
    }

    /**
     * Each true flag adds its name to the ParamList that GetParam posts; the reply holds only what
     * was asked for.
     */
    static public class MsgGetParamCmd {
        public boolean Sw;//插座
        public boolean Temp;//当前温度
        public boolean TempMin;//最小温度
        public boolean TempMax;//最大温度
        public boolean Cop;//耗电量
        public boolean SwAlarm0;
        public boolean SwAlarm1;
        public boolean SwAlarm2;
        public boolean SwAlarm3;
        public boolean SwAlarm4;
        public boolean SwAlarm5;
        public boolean SwAlarm6;
        public boolean SwAlarm7;
        public boolean SwAlarm8;
        public boolean SwAlarm9;
        public boolean SwAlarm10;
        public boolean SwAlarm11;
        public boolean SwAlarm12;
        public boolean SwAlarm13;
        public boolean SwAlarm14;
        public boolean SwAlarm15;
        public boolean DevSwVer;
        public boolean DevModel;
        public boolean DevHwVer;
    }



    /**
     * Every boxed field stays null when its key is absent from the reply, so callers must
     * null-check before unboxing.
     */
    static public class MsgGetParamRsp {
        public Short Sw;
        public Short Temp;
        public Short TempMin;
        public Short TempMax;
        public Integer Cop;

        public String SwAlarm0;


        /**
         * Re-created for each SwAlarm key present in the reply, so after parsing it holds the
         * highest-numbered timer that came back.
         */
        public SwAlarm swAlaram;
        /**
         * swAlaram0 to swAlaram3 are always created by GetParamRspProcess, even when their keys
         * are absent; such an object keeps SwNo 0 and a null SwAlarmEntryArray.
         */
        public SwAlarm swAlaram0;
        public SwAlarm swAlaram1;
        public SwAlarm swAlaram2;
        public SwAlarm swAlaram3;


        public Short DevHwVer;//硬件版本号
        public Short DevSwVer;//软件版本号
        public String DevModel;//型号


    }

    public interface GetParamRsp {
        void OnResult(String DeviceId, int Ret, MsgGetParamRsp RspParam);
    }

    /**
     * Runs on the request thread. A non-zero Ret is passed on with a null parameter object, and a
     * reply without Data gives -3 with a null parameter object.
     */
    void GetParamRspProcess(String DeviceId, JSONObject JsonParam, GetParamRsp Rsp) {
        // A null callback skips all parsing.
        if (Rsp == null)
            return;
        //没有设备或者其它错误
        if (JsonParam.optInt("Ret") != 0) {
            // optInt gives 0 for a missing or non-numeric Ret, so such a reply counts as success
            // and goes on to Data.
            Rsp.OnResult(DeviceId, JsonParam.optInt("Ret"), null);

            return;

        }
        JSONObject json = JsonParam.optJSONObject("Data");
        if (json == null) {
            Rsp.OnResult(DeviceId, -3, null);
            return;
        }
        MsgGetParamRsp RspParam = new MsgGetParamRsp();
        if (json.has("Sw")) {
            // The (short) cast keeps the low 16 bits, so 70000 becomes 4464; a present but
            // non-numeric value becomes 0 through optInt.
            RspParam.Sw = (short) json.optInt("Sw");
        }
        if (json.has("Temp")) {
            RspParam.Temp = (short) json.optInt("Temp");
        }
        //获取最小温度
        if (json.has("TempMin")) {
            RspParam.TempMin = (short) json.optInt("TempMin");
        }
        //获取最大温度
        if (json.has("TempMax")) {
            RspParam.TempMax = (short) json.optInt("TempMax");
        }
        //硬件板本
        if (json.has("DevHwVer")) {
            RspParam.DevHwVer = (short) json.optInt("DevHwVer");
        }
        //软件板本
        if (json.has("DevSwVer")) {
            RspParam.DevSwVer = (short) json.optInt("DevSwVer");
        }
        //型号
        if (json.has("DevModel")) {
            RspParam.DevModel = json.optString("DevModel");
        }

        if (json.has("Cop")) {
            // Kept as a full int with no narrowing, unlike the Short fields above.
            RspParam.Cop = json.optInt("Cop");
        }
        RspParam.swAlaram0 = new SwAlarm();
        RspParam.swAlaram1 = new SwAlarm();
        RspParam.swAlaram2 = new SwAlarm();
        RspParam.swAlaram3 = new SwAlarm();
        // All 16 indices are scanned, but only 0 to 3 get their own fields; the others reach the
        // caller only through swAlaram when they are the last one present.
        for (int i = 0; i < 16; i++) {
            if (json.has("SwAlarm" + i)) {
                String encode = json.optString("SwAlarm" + i);
                // Created even when the encoded string is empty, so an empty value leaves swAlaram
                // as an object with SwNo 0 and no entries.
                RspParam.swAlaram = new SwAlarm();
                if (encode.length() > 0) {
                    // Each Base64.decode call builds its own array, so swAlaram and the matching
                    // swAlaramN parse separate copies of the same bytes.
                    RspParam.swAlaram.fromBytes(android.util.Base64.decode(encode, android.util.Base64.NO_WRAP));
                    if (i == 0) {
                        RspParam.swAlaram0.fromBytes(android.util.Base64.decode(encode, android.util.Base64.NO_WRAP));
                    } else if (i == 1) {
                        Log.d("--waveAlarm", android.util.Base64.decode(encode, android.util.Base64.NO_WRAP).length + "");
                        RspParam.swAlaram1.fromBytes(android.util.Base64.decode(encode, android.util.Base64.NO_WRAP));
                    } else if (i == 2) {
                        RspParam.swAlaram2.fromBytes(android.util.Base64.decode(encode, android.util.Base64.NO_WRAP));
                    } else if (i == 3) {
                        RspParam.swAlaram3.fromBytes(android.util.Base64.decode(encode, android.util.Base64.NO_WRAP));
                    }

                }

            }
        }


        // Ret is 0 at this point, since any non-zero value returned earlier.
        Rsp.OnResult(DeviceId, JsonParam.optInt("Ret"), RspParam);
    }

    /**
     * Returns 0 immediately, like SetParam; Cmd must be non-null, because every flag is read on
     * the worker thread.
     */
    public int GetParam(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp) {

        new Thread(new Runnable() {  //和设备通信需运行在线程里
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                List<NameValuePair> PostList = new ArrayList();
                PostList.add(new BasicNameValuePair("ProductId", mProductId));
                PostList.add(new BasicNameValuePair("DeviceId", DeviceId));

                // Names are added in a fixed order, each followed by a semicolon: Sw and Temp give
                // "Sw;Temp;". With no flag set an empty ParamList is still posted.
                String PList = "";

                if (Cmd.Sw)
                    PList += "Sw;";
                if (Cmd.Temp)
                    PList += "Temp;";
                if (Cmd.TempMin)
                    PList += "TempMin;";
                if (Cmd.TempMax)
                    PList += "TempMax;";
                if (Cmd.Cop)
                    PList += "Cop;";

                if (Cmd.SwAlarm0) {
                    PList += "SwAlarm0;";
                }
                if (Cmd.SwAlarm1) {
                    PList += "SwAlarm1;";
                }
                if (Cmd.SwAlarm2) {
                    PList += "SwAlarm2;";
                }
                if (Cmd.SwAlarm3) {
                    PList += "SwAlarm3;";
                }
                if (Cmd.SwAlarm4) {
                    PList += "SwAlarm4;";
                }
                if (Cmd.SwAlarm5) {
                    PList += "SwAlarm5;";
                }
                if (Cmd.SwAlarm6) {
                    PList += "SwAlarm6;";
                }
                if (Cmd.SwAlarm7) {
                    PList += "SwAlarm7;";
                }
                if (Cmd.SwAlarm8) {
                    PList += "SwAlarm8;";
                }
                if (Cmd.SwAlarm9) {
                    PList += "SwAlarm9;";
                }
                if (Cmd.SwAlarm10) {
                    PList += "SwAlarm10;";
                }
                if (Cmd.SwAlarm11) {
                    PList += "SwAlarm11;";
                }
                if (Cmd.SwAlarm12) {
                    PList += "SwAlarm12;";
                }
                if (Cmd.SwAlarm13) {
                    PList += "SwAlarm13;";
                }
                if (Cmd.SwAlarm14) {
                    PList += "SwAlarm14;";
                }
                if (Cmd.SwAlarm15) {
                    PList += "SwAlarm15;";
                }
                if (Cmd.DevSwVer) {
                    PList += "DevSwVer;";
                }
                if (Cmd.DevModel) {
                    PList += "DevModel;";
                }
                if (Cmd.DevHwVer) {
                    PList += "DevHwVer;";
                }


                PostList.add(new BasicNameValuePair("ParamList", PList));

                Log.d("--OUTLET get", "PList=" + PostList);
                // Blocks the worker thread until the HTTP call returns.
                String Ret = mHttpManager.HttpRequest(OutletUrl + "RtGetParam", PostList);
                if (Rsp != null) {
                    if (Ret != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(Ret);
                            Log.d("--OUTLET get", "js=" + jsonObj.toString());

                            // Parsing and the callback both run on this worker thread; only a
                            // failure to build the JSON object reaches the -3 fallback below.
                            GetParamRspProcess(DeviceId, jsonObj, Rsp);
                            return;
                        } catch (JSONException e) {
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
     * Posts to the same RtGetParam endpoint using the IFishTankApi command and reply types, but
     * reads a different Data layout: numeric fields as strings parsed to Float, Sw as a bitmask,
     * and one SwAlarm as a JSON object with an Entry array. It reports 0 whenever Data is an
     * object, without reading the reply's "Ret".
     */
    public int GetParamHttp(final String DeviceId, final IFishTankApi.MsgGetParamCmd Cmd, final IFishTankApi.GetParamRsp Rsp) {

        new Thread(new Runnable() {  //和设备通信需运行在线程里
            @Override
            public void run() {
                List<NameValuePair> PostList = new ArrayList();
                // The literal "Outlet" is used here, not mProductId.
                PostList.add(new BasicNameValuePair("ProductId", "Outlet"));
                PostList.add(new BasicNameValuePair("DeviceId", DeviceId));

                // Built the same way as in GetParam, with this command's own set of names.
                String PList = "";
                if (Cmd.Sw)
                    PList += "Sw;";
                if (Cmd.Alarms)
                    PList += "Alarms;";
                if (Cmd.Ph)
                    PList += "Ph;";
                if (Cmd.PhParam)
                    PList += "PhParam;";

                if (Cmd.SwAlarm0) {
                    PList += "SwAlarm0;";
                }
                if (Cmd.SwAlarm1) {
                    PList += "SwAlarm1;";
                }
                if (Cmd.SwAlarm2) {
                    PList += "SwAlarm2;";
                }
                if (Cmd.SwAlarm3) {
                    PList += "SwAlarm3;";
                }
                if (Cmd.SwAlarm4) {
                    PList += "SwAlarm4;";
                }
                if (Cmd.SwAlarm5) {
                    PList += "SwAlarm5;";
                }
                if (Cmd.SwAlarm6) {
                    PList += "SwAlarm6;";
                }
                if (Cmd.SwAlarm7) {
                    PList += "SwAlarm7;";
                }
                if (Cmd.Tel) {
                    PList += "Tel;";
                }
                if (Cmd.Temp) {
                    PList += "Temp;";
                }
                if (Cmd.TempParam) {
                    PList += "TempParam;";
                }
                if (Cmd.Time) {
                    PList += "Time;";
                }
                PostList.add(new BasicNameValuePair("ParamList", PList));
                Log.d("--outala_get", "PostList=" + PostList.toString());
                // Common.deviceUrl is read at call time here, unlike the OutletUrl copy.
                String Ret = mHttpManager.HttpRequest(Common.deviceUrl + "RtGetParam", PostList);
                if (Rsp != null) {
                    if (Ret != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(Ret);
                            Log.d("--outala_get-return", "js=" + Ret);
                            JSONObject RspParamJson = jsonObj.optJSONObject("Data");

                            if (RspParamJson != null) {

                                IFishTankApi.MsgGetParamRsp RspParam = new IFishTankApi.MsgGetParamRsp();
                                // PhMin is parsed whenever PhMax is present, so the two must come
                                // together. An empty or non-numeric value throws
                                // NumberFormatException, which is caught below and reported as -3.
                                if (!RspParamJson.optString("PhMax").isEmpty()) {
                                    RspParam.PhMax = Float.valueOf(RspParamJson.optString("PhMax"));
                                    RspParam.PhMin = Float.valueOf(RspParamJson.optString("PhMin"));
                                }
                                // TempMin is paired with TempMax in the same way PhMin is paired
                                // with PhMax.
                                if (!RspParamJson.optString("TempMax").isEmpty()) {
                                    RspParam.TempMax = Float.valueOf(RspParamJson.optString("TempMax"));
                                    RspParam.TempMin = Float.valueOf(RspParamJson.optString("TempMin"));
                                }
                                // optString returns an empty string for a missing key, which skips
                                // the parse; a JSON number comes back as its text, so numbers and
                                // numeric strings are both accepted.
                                if (!RspParamJson.optString("Ph").isEmpty()) {
                                    RspParam.Ph = Float.valueOf(RspParamJson.optString("Ph"));
                                }
                                if (!RspParamJson.optString("Temp").isEmpty()) {
                                    RspParam.Temp = Float.valueOf(RspParamJson.optString("Temp"));
                                }
                                // Each bit maps to one output: Sw = 0x15 (21) sets Light1 (0x01),
                                // Heater1 (0x04) and OxygenPump (0x10) and clears the rest; a
                                // non-numeric Sw gives 0 and clears them all.
                                if (RspParamJson.opt("Sw") != null) {
                                    RspParam.sw = RspParamJson.optInt("Sw");
                                    int Sw = RspParamJson.optInt("Sw");
                                    RspParam.Light1 = ((Sw & 0x01) != 0);
                                    RspParam.Light2 = ((Sw & 0x02) != 0);
                                    RspParam.Heater1 = ((Sw & 0x04) != 0);
                                    RspParam.Heater2 = ((Sw & 0x08) != 0);
                                    RspParam.OxygenPump = ((Sw & 0x10) != 0);
                                    RspParam.Pump = ((Sw & 0x20) != 0);
                                    RspParam.Rfu1 = ((Sw & 0x40) != 0);
                                    RspParam.Rfu2 = ((Sw & 0x80) != 0);
                                }
                                // Only one switch's timers are read, so SwAlarms always has length
                                // 1 when this key is present.
                                if (RspParamJson.opt("SwAlarm") != null) {
                                    RspParam.SwAlarms = new IFishTankApi.SwAlarm[1];
                                    RspParam.SwAlarms[0] = new IFishTankApi.SwAlarm();
                                    JSONObject Alram = RspParamJson.optJSONObject("SwAlarm");
                                    // SwNo must be a decimal string within -128 to 127, or
                                    // NumberFormatException reports -3; getJSONArray throws
                                    // JSONException, also -3, when Entry is not an array.
                                    if (Alram.opt("Entry") != null) {
                                        RspParam.SwAlarms[0].SwNo = Byte.parseByte(Alram.optString("SwNo"));
                                        JSONArray Entry = Alram.getJSONArray("Entry");
                                        RspParam.SwAlarms[0].SwAlarmEntryArray = new IFishTankApi.Sw_Alarm_Entry[Entry.length()];
                                        for (int i = 0; i < Entry.length(); i++) {
                                            // Each entry is flattened to text and split on commas
                                            // with the brackets removed, so [161,0,0,0,127,7,30]
                                            // becomes "161", "0", "0", "0", "127", "7", "30".
                                            // Positions 0, 4, 5 and 6 are used, and positions 1 to
                                            // 3 are skipped.
                                            String entry = Entry.get(i).toString();
                                            String[] entrySplit = entry.split(",");
                                            for (int x = 0; x < entrySplit.length; x++) {
                                                entrySplit[x] = entrySplit[x].replace('[', ' ').trim();
                                                entrySplit[x] = entrySplit[x].replace(']', ' ').trim();
                                            }
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i] = new IFishTankApi.Sw_Alarm_Entry();
                                            int Config = Integer.parseInt(entrySplit[0]);
                                            // Bits 4 to 6 of Config are copied one by one, which
                                            // equals (Config >> 4) & 7; for Config 161 (0xA1) only
                                            // 0x20 is set, so the repeat type is 2, and the bits
                                            // checked below set enable and on.
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType = 0;
                                            if ((Config & 0x10) != 0) {
                                                RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x01;
                                            }
                                            if ((Config & 0x20) != 0) {
                                                RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x02;
                                            }
                                            if ((Config & 0x40) != 0) {
                                                RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgRepeatType |= 0x04;
                                            }
                                            // Byte.parseByte accepts only -128 to 127, so a
                                            // WeekMask, Hour or Min text above 127 throws
                                            // NumberFormatException and the whole reply reports
                                            // -3.
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].WeekMask = Byte.parseByte(entrySplit[4]);
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgEnable = ((Config & 0x80) != 0);
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].CfgOnOff = ((Config & 0x01) != 0);
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].Hour = (Byte.parseByte(entrySplit[5]));
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].Min = Byte.parseByte(entrySplit[6]);
                                            // Sec is fixed at 0, and Year, Month and Day keep
                                            // their default 0, because this layout carries no
                                            // seconds or date.
                                            RspParam.SwAlarms[0].SwAlarmEntryArray[i].Sec = 0;
                                        }
                                    }
                                }
                                // optDouble gives NaN for a non-numeric element, and an empty or
                                // absent PhCal leaves RspParam.PhCal null.
                                JSONArray PhCal = RspParamJson.optJSONArray("PhCal");
                                if (PhCal != null && PhCal.length() > 0) {
                                    RspParam.PhCal = new Float[PhCal.length()];
                                    for (int i = 0; i < PhCal.length(); i++)
                                        RspParam.PhCal[i] = (float) PhCal.optDouble(i);
                                }
                                Rsp.OnResult(DeviceId, 0, RspParam);
                            } else {
                                // A reply with no Data object reports -3 even when it was valid
                                // JSON.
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
     * jsonObj is the whole parsed reply, not just its data part, and is null when Ret is -3.
     */
    public interface GetRecordRsp {
        public void OnResult(int Ret, JSONObject jsonObj);
    }

    /**
     * From and To are posted as given, with no format check; there is no return value, so the
     * outcome arrives only through Rsp on the worker thread.
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp) {
        new Thread(new Runnable() {
            @Override
            public void run() {


                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                List<NameValuePair> PostList = new ArrayList();
                PostList.add(new BasicNameValuePair("ProductId", "Outlet"));
                PostList.add(new BasicNameValuePair("DeviceId", DeviceId));
                PostList.add(new BasicNameValuePair("From", From));
                PostList.add(new BasicNameValuePair("To", To));
                String Ret = mHttpManager.HttpRequest(OutletUrl + "GetRecord", PostList);
                // Logs the raw reply, or the text "null" when the request returned nothing.
                Log.d("--outletinfo", Ret + "");

                if (Rsp != null) {
                    if (Ret != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(Ret);
                            // getInt throws when "Ret" is missing or not numeric, which turns into
                            // -3 with a null object below.
                            Rsp.OnResult(jsonObj.getInt("Ret"), jsonObj);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(-3, null);
                }
            }
        }).start();
    }

    /**
     * Has the same callback shape as SetParamRsp: a device id and a result code.
     */
    public interface LoginRsp {
        public void OnResult(String DeviceId, int Ret);
    }

    static public class MsgLoginCmd {
        public String Pwd;
        public String User;
    }

}
