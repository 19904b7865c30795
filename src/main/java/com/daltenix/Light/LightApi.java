/*
 * Client-side API for a networked light: it builds parameter requests, sends them to a device
 * either as TLV item lists through LSIotApi.DataExchange or as form fields to an HTTP endpoint,
 * and turns replies into typed results handed to callbacks. One eager instance, reached through
 * getInstance, owns one LSIotApi registered as "Light" and uses the HttpManager singleton. The
 * nested section classes fix each byte layout through toBytes and fromBytes, and both paths use
 * that same encoding, wrapped in Base64 on the HTTP path. Each HTTP call starts its own thread and
 * calls back on it, while device events pass through Event to whatever listener
 * SetLightApiInterface installed.
 */
package com.daltenix.Light;

import android.util.Base64;
import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LightApi implements LSIotApi.LSIotApiInterface
{
    /**
     * Tags of the TLV items this class exchanges; every request built here starts with a TAG_CMD
     * item holding one command byte, and replies are read for a TAG_STATUS byte.
     */
    private static final int TAG_CMD              = 0x01;
    private static final int TAG_STATUS           = 0x02;
    /**
     * Carries the one-byte section mask built by GetParam(Uid, Cmd, Rsp).
     */
    private static final int TAG_BITMAP_PARAM     = 0x40;
    private static final int CMD_GET_PARAM = 0x12;
    private static final int CMD_SET_PARAM = 0x13;

    /**
     * Section tags used both by SetParam when encoding and by GetParamRspProcess when decoding, so
     * a change here affects both directions.
     */
    private static final int TAG_ALARMS = 0x42;
    private static final int TAG_WARNNING = 0x41;
    private static final int TAG_ACTION = 0x45;

    private static final int TAG_CFG_LIGHT = 0x44;
    private static final int TAG_MODE = 0x43;
    private static final int TAG_CFG_TIDAL = 0x46;
    private static final int TAG_CFG_LIGHT_ID = 0x47;


    /**
     * HTTP client used by SetParamHttp, GetParamHttp and GetRecord; assigned in the constructor.
     */
    HttpManager mHttpManager;
    /**
     * Initialized before the constructor body runs, so the Register call there already has an
     * instance.
     */
    LSIotApi mLSIotApi = new LSIotApi();
    /**
     * Called by LSIotApi and forwarded unchanged; there is no null check, so SetLightApiInterface
     * must have been called before any event arrives.
     */
    @Override
    public void Event(int Type, Object Param)
    {
        mLightApiInterface.Event(Type,Param);
    }

    public static class MsgGetSysInfoRsp
    {
        public int Port;
        public String Ip;
        public String Uid;
        public String Model;
        public String HWVer;
        public String SWVer;
    }

    /**
     * Single listener for forwarded events; each SetLightApiInterface call replaces it rather than
     * adding another.
     */
    private LightApiInterface mLightApiInterface = null;
    public interface LightApiInterface
    {
        void Event(int Type, Object Param);
    }


    public void SetLightApiInterface(LightApiInterface T)
    {
        mLightApiInterface = T;
    }

    /**
     * Created during class initialization; the constructor is private and called only here, so
     * Register("Light") runs once per class load.
     */
    private static LightApi instance = new LightApi();
    /**
     * Read once at class load; GetRecord uses this copy, while SetParamHttp and GetParamHttp read
     * Common.deviceUrl on each call.
     */
    private static final String LightUrl = Common.deviceUrl;

    private LightApi()
    {
        mLSIotApi.Register("Light");
        mHttpManager = HttpManager.getInstance();

    }

    public static LightApi getInstance()
    {
        return instance;
    }

    public String GetMyUid()
    {
        return LSIotApi.GetMyUid();
    }

    public boolean IsConnectedToServer()
    {
        return LSIotApi.IsConnectedToServer();
    }

    /**
     * Wraps the caller's callback so a null Rsp is tolerated; the scan result is passed through
     * unchanged.
     */
    public void ScanDev(String mStrModel,final LSIotApi.ScanDevRsp Rsp)
    {
        LSIotApi.ScanDev(mStrModel, new LSIotApi.ScanDevRsp()
        {
            @Override
            public void OnResult(LSIotApi.MsgScanDevRsp mMsgScanDevRsp)
            {
                if(Rsp!=null) Rsp.OnResult(mMsgScanDevRsp);
            }
        });
    }
    public void StopScanDev()
    {
        LSIotApi.StopScanDev();
    }

    public static class MsgLoginCmd
    {
        public String User;
        public String Pwd;
    }

    /**
     * Cmd must be non-null because User and Pwd are read from it directly; 10*1000 is passed as
     * LSIotApi.Login's timeout argument and its int result is returned as is.
     */
    public int Login(String StrUid, MsgLoginCmd Cmd, final LoginRsp Rsp)
    {
        return mLSIotApi.Login(StrUid,Cmd.User,Cmd.Pwd, new LSIotApi.LoginRsp()
        {
            @Override
            public void OnResult(String Uid, int Ret)
            {
                if(Rsp!=null) Rsp.OnResult(Uid,Ret);
            }
        },10*1000);
    }
    /**
     * Gives callers the login Timer held by the shared LSIotApi instance.
     */
    public Timer LoginTimer()
    {
        return mLSIotApi.getmTimerLogin();
    }

    /**
     * Builds a TLV list with the CMD_SET_PARAM command item first, then one item per non-null
     * section of Cmd in the fixed order alarms, light, action, mode, tidal, light id; the int from
     * DataExchange is returned to the caller.
     */
    public int SetParam(String Uid, MsgSetParamCmd Cmd, final SetParamRsp Rsp)
    {
        List<TlvItem> ListTlvItem = new ArrayList<TlvItem>();
        //构造TLV命令
        TlvItem tlvItem = new TlvItem();
        tlvItem.Tag = TAG_CMD;
        tlvItem.Value = new byte[1];
        tlvItem.Value[0] = (byte)CMD_SET_PARAM;
        ListTlvItem.add(tlvItem);

        //告警
        if(Cmd.Alarms!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_ALARMS;
            item.Value = Cmd.Alarms.toBytes();
            if(item.Value!=null)
            ListTlvItem.add(item);
        }
        //颜色配置
        if(Cmd.CfgLight!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_CFG_LIGHT;
            item.Value = Cmd.CfgLight.toBytes();
            ListTlvItem.add(item);
        }
        //操作
        if(Cmd.Action!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_ACTION;
            item.Value = Cmd.Action.toBytes();
            ListTlvItem.add(item);
        }
        //工作模式
        if(Cmd.Mode!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_MODE;
            item.Value = new byte[1];
            // Mode is a Byte, so auto-unboxing writes its value as the single value byte.
            item.Value[0] = Cmd.Mode;
            ListTlvItem.add(item);
        }
        //调色
        if(Cmd.CfgTidal!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_CFG_TIDAL;
            item.Value = Cmd.CfgTidal.toBytes();
            ListTlvItem.add(item);
        }
        //本地ID
        if(Cmd.CfgLightId!=null)
        {
            TlvItem item =new TlvItem();
            item.Tag=TAG_CFG_LIGHT_ID;
            item.Value = new byte[1];
            item.Value[0] = Cmd.CfgLightId;
            ListTlvItem.add(item);
        }

        return this.mLSIotApi.DataExchange(Uid,ListTlvItem, new LSIotApi.DataExchangeRsp()
        {
            @Override
            public void OnResult(String uid, int ret, List<TlvItem> ListTlvItem)
            {
                // A timeout (no items) passes its own result on; a reply without a status is -7.
                TlvItem Status = Tlv.GetTlvItem(ListTlvItem, TAG_STATUS);
                // The status byte is signed, so a device status of 0xFE reaches Rsp as -2; ret is
                // used only when no status item came back.
                if (Rsp != null) Rsp.OnResult(uid, Status != null ? Status.Value[0] : ret != 0 ? ret : -7);
            }
        }, 10*1000);
    }


    /**
     * Shared decoder for both GetParam variants, reached only when DataExchange's ret is 0. A
     * missing status reports -7 and a nonzero status reports that value, both with an empty but
     * non-null MsgGetParamRsp; otherwise each section present in the reply is decoded into P and
     * absent ones stay null.
     */
    void GetParamRspProcess(String Uid, List<TlvItem> ListTlvItem, final GetParamRsp Rsp)
    {
        MsgGetParamRsp P = new MsgGetParamRsp();
        TlvItem Status = Tlv.GetTlvItem(ListTlvItem, TAG_STATUS);
        if(Status==null)
        {
            if (Rsp != null) Rsp.OnResult(Uid, -7, P);
            return;
        }
        else if(Status.Value[0]!=0)
        {
            // Looks the same status item up again, so the value equals Status.Value[0].
            if (Rsp != null) Rsp.OnResult(Uid,  Tlv.GetTlvItem(ListTlvItem, TAG_STATUS).Value[0], P);
            return;
        }
        //告警列表
        TlvItem ItemAlarms = Tlv.GetTlvItem(ListTlvItem, TAG_ALARMS);
        if(ItemAlarms!=null)
        {
            P.Alarms = new  ALARMS();
            P.Alarms.fromBytes(ItemAlarms.Value,0);
        }
        //配置
        TlvItem ItemCfgLight = Tlv.GetTlvItem(ListTlvItem, TAG_CFG_LIGHT);
        if(ItemCfgLight!=null)
        {
            P.CfgLight = new CFG_LIGHT();
            P.CfgLight.fromBytes(ItemCfgLight.Value,0);
        }
        //当前操作
        TlvItem ItemAction= Tlv.GetTlvItem(ListTlvItem, TAG_ACTION);
        if(ItemAction!=null)
        {
            P.Action= new ACTION();
            P.Action.fromBytes(ItemAction.Value,0);
        }
        //工作模式
        TlvItem ItemMode= Tlv.GetTlvItem(ListTlvItem, TAG_MODE);
        if(ItemMode!=null)
        {
            // Mode is copied as a raw signed byte.
            P.Mode=ItemMode.Value[0];
        }
        //早安晚安
        TlvItem ItemCfgTidal= Tlv.GetTlvItem(ListTlvItem, TAG_CFG_TIDAL);
        if(ItemCfgTidal!=null)
        {
            P.CfgTidal= new CFG_TIDAL();
            P.CfgTidal.fromBytes(ItemCfgTidal.Value,0);
        }
        //本地ID
        TlvItem ItemCfgLightId= Tlv.GetTlvItem(ListTlvItem, TAG_CFG_LIGHT_ID);
        if(ItemCfgLightId!=null)
        {
            P.CfgLightId=ItemCfgLightId.Value[0];
        }

        // The status is known to be 0 here, so a decoded reply is always reported with Ret 0.
        if (Rsp != null) Rsp.OnResult(Uid, Tlv.GetTlvItem(ListTlvItem, TAG_STATUS).Value[0], P);
    }

    /**
     * Sends only the command item, with no section mask. On a nonzero ret the callback receives a
     * null MsgGetParamRsp, unlike GetParamRspProcess, which passes an empty one.
     */
    public int GetParam(String Uid, final GetParamRsp Rsp)
    {
        List<TlvItem> ListTlvItem = new ArrayList<TlvItem>();
        //构造TLV命令
        TlvItem tlvItem = new TlvItem();
        tlvItem.Tag = TAG_CMD;
        tlvItem.Value = new byte[1];
        tlvItem.Value[0] = (byte)CMD_GET_PARAM;
        ListTlvItem.add(tlvItem);

        return this.mLSIotApi.DataExchange(Uid,ListTlvItem, new LSIotApi.DataExchangeRsp()
        {
            @Override
            public void OnResult(String uid, int ret, List<TlvItem> ListTlvItem)
            {
                if (Rsp != null && Rsp!=null)
                {
                    if(ret == 0) GetParamRspProcess(uid,ListTlvItem, Rsp);
                    else  Rsp.OnResult(uid, ret, null);
                }
            }
        }, 10*1000);
    }

    public int GetParam(String Uid, MsgGetParamCmd Cmd, final GetParamRsp Rsp)
    {
        List<TlvItem> ListTlvItem = new ArrayList<TlvItem>();
        //构造TLV命令
        TlvItem tlvItem = new TlvItem();
        tlvItem.Tag = TAG_CMD;
        tlvItem.Value = new byte[1];
        tlvItem.Value[0] = (byte)CMD_GET_PARAM;
        ListTlvItem.add(tlvItem);

        // Mask bits are CfgLight 0x01, Alarm 0x02, CurrentAction 0x04, Mode 0x08, CfgTidal 0x10,
        // CfgLightId 0x20; asking for Alarm and Mode sends 0x0A, and no flags sends 0x00.
        byte[] Mask = new byte[] {0};
        if(Cmd.CfgLight==true) Mask[0] |= 0x01;
        if(Cmd.Alarm==true) Mask[0] |= 0x02;
        if(Cmd.CurrentAction==true) Mask[0] |= 0x04;
        if(Cmd.Mode==true) Mask[0] |= 0x08;
        if(Cmd.CfgTidal==true) Mask[0] |= 0x10;
        if(Cmd.CfgLightId==true) Mask[0] |= 0x20;

        tlvItem = new TlvItem();
        tlvItem.Tag = TAG_BITMAP_PARAM;
        tlvItem.Value = Mask;
        ListTlvItem.add(tlvItem);

        return this.mLSIotApi.DataExchange(Uid,ListTlvItem, new LSIotApi.DataExchangeRsp()
        {
            @Override
            public void OnResult(String uid, int ret, List<TlvItem> ListTlvItem)
            {
                if (Rsp != null && Rsp!=null)
                {
                    if(ret == 0) GetParamRspProcess(uid,ListTlvItem, Rsp);
                    else  Rsp.OnResult(uid, ret, null);
                }
            }
        }, 10*1000);
    }
    /**
     * Each call starts a new thread, so Rsp runs on that worker thread. Every non-null section of
     * Cmd becomes one form field: byte sections as Base64 of the same toBytes layout SetParam
     * sends, Mode and CfgLightId as decimal text of the signed byte, so (byte)0xC8 is sent as
     * "-56".
     */
    public void SetParamHttp(final String Uid,final  MsgSetParamCmd Cmd, final SetParamRsp Rsp)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<NameValuePair> plist = new ArrayList<NameValuePair>();
                plist.add(new BasicNameValuePair("ProductId", "Light"));
                plist.add(new BasicNameValuePair("DeviceId", Uid));

                if(Cmd.Mode!=null) plist.add(new BasicNameValuePair("Mode", "" +Cmd.Mode));
                if(Cmd.Action!=null) plist.add(new BasicNameValuePair("Action", Base64.encodeToString(Cmd.Action.toBytes(), Base64.NO_WRAP)));
                if(Cmd.Alarms!=null) plist.add(new BasicNameValuePair("Alarms", Base64.encodeToString(Cmd.Alarms.toBytes(), Base64.NO_WRAP)));
                if(Cmd.CfgLight!=null) plist.add(new BasicNameValuePair("CfgLight", Base64.encodeToString(Cmd.CfgLight.toBytes(), Base64.NO_WRAP)));
                if(Cmd.CfgLightId!=null) plist.add(new BasicNameValuePair("CfgLightId", "" +Cmd.CfgLightId));
                if(Cmd.CfgTidal!=null) plist.add(new BasicNameValuePair("CfgTidal", Base64.encodeToString(Cmd.CfgTidal.toBytes(), Base64.NO_WRAP)));

                Log.d("--light-set-plist", "" + plist.toString());
                // Blocks the worker thread until the request returns; Ret is read from the JSON
                // reply.
                String Str = mHttpManager.HttpRequest(Common.deviceUrl+"RtSetParam", plist);
                if (Rsp != null)
                {
                    JSONObject Json;
                    if (Str != null)
                    {
                        Log.d("--light-set-str", "" + Str);
                        try
                        {
                            Json = new JSONObject(Str);
                            Rsp.OnResult(Uid, Json.getInt("Ret"));
                            return;
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Reached when there is no reply, the body is not JSON, or Ret is missing,
                    // since getInt then throws JSONException.
                    Rsp.OnResult(Uid, -3);
                }
            }
        }).start();
    }
    /**
     * The reply's Data is decoded as SetParamHttp posts it: byte sections in Base64, Mode and
     * CfgLightId as numbers. Names the reply lacks stay null.
     */
    public void GetParamHttp(final String Uid,final  MsgGetParamCmd Cmd, final GetParamRsp Rsp)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<NameValuePair> plist = new ArrayList<NameValuePair>();
                plist.add(new BasicNameValuePair("ProductId", "Light"));
                plist.add(new BasicNameValuePair("DeviceId", Uid));

                // Each selected name ends with ';', in this fixed order, so Alarm and Mode give
                // "Alarms;Mode;" and no flags give an empty list.
                String ParamList = "";
                if(Cmd.Alarm) ParamList += "Alarms;";
                if(Cmd.CfgLight) ParamList += "CfgLight;";
                if(Cmd.CfgLightId) ParamList += "CfgLightId;";
                if(Cmd.CfgTidal) ParamList += "CfgTidal;";
                if(Cmd.CurrentAction) ParamList += "Action;";
                if(Cmd.Mode) ParamList += "Mode;";

                plist.add(new BasicNameValuePair("ParamList", "" +ParamList));
                Log.d("--light-get-plist", "" + plist.toString());

                String Str;
                Str = mHttpManager.HttpRequest(Common.deviceUrl+"RtGetParam", plist);
                if (Rsp != null)
                {
                    JSONObject Json;
                    if (Str != null)
                    {
                        Log.d("--light-get-str", "" + Str);
                        try
                        {
                            Json = new JSONObject(Str);
                            // optJSONObject returns null when Data is absent or not an object; P
                            // then comes back with every field null while Ret is still reported.
                            JSONObject Data = Json.optJSONObject("Data");
                            MsgGetParamRsp P = new MsgGetParamRsp();
                            // A non-numeric value makes getInt throw, so the whole call reports -3
                            // with a null P rather than a partial result.
                            if (Data != null && Data.has("Mode")) P.Mode = (byte) Data.getInt("Mode");
                            if (Data != null && Data.has("CfgLightId")) P.CfgLightId = (byte) Data.getInt("CfgLightId");
                            if (Data != null && Data.has("Action")) (P.Action = new ACTION()).fromBytes(Base64.decode(Data.getString("Action"), Base64.NO_WRAP), 0);
                            if (Data != null && Data.has("Alarms")) (P.Alarms = new ALARMS()).fromBytes(Base64.decode(Data.getString("Alarms"), Base64.NO_WRAP), 0);
                            if (Data != null && Data.has("CfgLight")) (P.CfgLight = new CFG_LIGHT()).fromBytes(Base64.decode(Data.getString("CfgLight"), Base64.NO_WRAP), 0);
                            if (Data != null && Data.has("CfgTidal")) (P.CfgTidal = new CFG_TIDAL()).fromBytes(Base64.decode(Data.getString("CfgTidal"), Base64.NO_WRAP), 0);
                            Rsp.OnResult(Uid, Json.getInt("Ret"), P);
                            return;
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Same fallback as SetParamHttp: no reply, bad JSON or a missing Ret gives -3,
                    // here with a null P.
                    Rsp.OnResult(Uid, -3, null);
                }
            }
        }).start();
    }


    /**
     * Queries records for the device between From and To, sent as given without formatting. The
     * whole parsed reply goes to Rsp along with its Ret; no reply or bad JSON gives -3 and a null
     * object.
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<BasicNameValuePair> mHttpPostParam = new ArrayList<BasicNameValuePair>();
                List<NameValuePair> HttpUrlParam = new ArrayList<NameValuePair>();
                String Str;
                mHttpPostParam.add(new BasicNameValuePair("Action", "GetRecord"));
                HttpUrlParam.add(new BasicNameValuePair("ProductId", "Light"));
                HttpUrlParam.add(new BasicNameValuePair("DeviceId", DeviceId));
                HttpUrlParam.add(new BasicNameValuePair("From", From));
                HttpUrlParam.add(new BasicNameValuePair("To", To));

                Str = mHttpManager.HttpRequest(LightUrl+"GetRecord", HttpUrlParam);
                if (Rsp != null)
                {
                    JSONObject Json;
                    if (Str != null)
                    {
                        try
                        {
                            Json = new JSONObject(Str);
                            Rsp.OnResult(Json.getInt("Ret"), Json);
                            return;
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    Rsp.OnResult(-3, null);
                }
            }
        }).start();
    }



    public interface ScanDevRsp
    {
        void OnResult(LSIotApi.MsgScanDevRsp Json);
    }
    public interface LoginRsp
    {
        void OnResult(String Uid, int Ret);
    }

    public interface GetRecordRsp
    {
        void OnResult(int Ret, JSONObject Json);
    }
    /**
     * Fields left null are omitted by both SetParam and SetParamHttp.
     */
    public static class MsgSetParamCmd
    {
        public Byte Mode;
        public Byte CfgLightId;
        public ACTION Action;
        public  ALARMS Alarms;
        public CFG_LIGHT CfgLight;
        public  CFG_TIDAL CfgTidal;
    }
    /**
     * Flags choosing which sections to request, sent as mask bits by GetParam(Uid, Cmd, Rsp) and
     * as names by GetParamHttp; all start false, CfgLight through Java's default for a boolean
     * field.
     */
    public static class MsgGetParamCmd
    {
        public boolean Alarm;
        public boolean CfgLight;
        public boolean CurrentAction;
        public boolean Mode;
        public boolean CfgTidal;
        public boolean CfgLightId;

        public MsgGetParamCmd()
        {
            Alarm=false;
            CurrentAction=false;
            Mode=false;
            CfgTidal=false;
            CfgLightId=false;
        }
    }
    /**
     * A section the reply did not contain stays null.
     */
    public static class MsgGetParamRsp
    {
        public Byte Mode;
        public Byte CfgLightId;
        public ACTION Action;
        public ALARMS Alarms;
        public CFG_LIGHT CfgLight;
        public CFG_TIDAL CfgTidal;
    }
    public interface GetParamRsp
    {
        void OnResult(String Uid, int Ret, MsgGetParamRsp P);
    }
    public interface SetParamRsp
    {
        void OnResult(String Uid, int Ret);
    }

    /**
     * Nine bytes: a packed flag byte, then Year, Month, Day, WeekMask, Hour, Min, Sec and
     * OnOffToggle as one raw byte each.
     */
    public static class ALARM_ENTRY
    {
        public boolean CfgEnable = false;
        public byte  CfgRepeatType = 0; //重复类型  0=单次 1=每周 2=每天 3=每月 4=每年;
        public byte Year = 0;
        public byte Month = 0;
        public byte Day = 0;
        public byte WeekMask = 0;
        public byte Hour = 0;
        public byte Min = 0;
        public byte Sec = 0;
        public byte OnOffToggle;

        public byte[] toBytes()
        {
            byte[] Buffer = new byte[GetSize()];
            // Bit 7 holds the enable flag and bits 4 to 6 the repeat type, so an enabled weekly
            // entry (type 1) encodes as 0x90; a type above 7 would reach bit 7 and set the flag.
            Buffer[0] = (byte)((CfgEnable?0x80:0x00) | (CfgRepeatType<<4));
            Buffer[1] = Year;
            Buffer[2] = Month;
            Buffer[3] = Day;
            Buffer[4] = WeekMask;
            Buffer[5] = Hour;
            Buffer[6] = Min;
            Buffer[7] = Sec;
            Buffer[8] = OnOffToggle;
            return Buffer;
        }

        public void fromBytes(byte[] Buffer, int Offset)
        {
            CfgEnable = ((Buffer[Offset + 0]&0x80)==0?false:true);
            // The shift acts on a signed byte: 0x90 is -112, shifting by 4 gives -7, and masking
            // with 0x07 leaves 1, discarding the sign extension.
            CfgRepeatType = (byte)((Buffer[Offset + 0]>>4)&0x07);
            Year = Buffer[Offset + 1];
            Month = Buffer[Offset + 2];
            Day = Buffer[Offset + 3];
            WeekMask = Buffer[Offset + 4];
            Hour = Buffer[Offset + 5];
            Min = Buffer[Offset + 6];
            Sec = Buffer[Offset + 7];
            OnOffToggle = Buffer[Offset + 8];
        }

        /**
         * Bit 0 is Sunday through bit 6 Saturday, bit 7 is ignored; the result starts with a space
         * and each name is followed by one, so WeekMask 0x22 gives " 周一 周五 ".
         */
        public String GetWeekString()
        {
            String Str = " ";
            if ((WeekMask & 0x01) != 0) Str += "周日 ";
            if ((WeekMask & 0x02) != 0) Str += "周一 ";
            if ((WeekMask & 0x04) != 0) Str += "周二 ";
            if ((WeekMask & 0x08) != 0) Str += "周三 ";
            if ((WeekMask & 0x10) != 0) Str += "周四 ";
            if ((WeekMask & 0x20) != 0) Str += "周五 ";
            if ((WeekMask & 0x40) != 0) Str += "周六 ";
            return Str;
        }

        /**
         * The weekly case prepends another space, so its text begins with two; cases 3 and 4
         * return labels only, and any type outside 0 to 4 returns an empty string.
         */
        public String GetRepeatString()
        {
            String Str = "";
            switch (CfgRepeatType)
            {
               case 0: Str = "只执行一次"; break;
               case 1: Str = " " + GetWeekString(); break;
               case 2: Str = "每天"; break;
               case 3: Str = "每月:"; break;
               case 4: Str = "每年:"; break;
               default: break;
            }
            return Str;
         }
        public static int GetSize() { return 9; }
    }


    /**
     * Five bytes in the order Level, RLevel, GLevel, BLevel, WLevel.
     */
    public static class LEVEL
    {
        public byte Level;
        public byte RLevel;
        public byte GLevel;
        public byte BLevel;
        public byte WLevel;


        public byte[] toBytes()
        {
            byte[] Buffer = new byte[GetSize()];
            Buffer[0] = Level;
            Buffer[1] = RLevel;
            Buffer[2] = GLevel;
            Buffer[3] = BLevel;
            Buffer[4] = WLevel;
            return Buffer;
        }
        public void fromBytes(byte[] Buffer, int Offset)
        {
            Level=Buffer[Offset+0];
            RLevel=Buffer[Offset+1];
            GLevel=Buffer[Offset+2];
            BLevel=Buffer[Offset+3];
            WLevel=Buffer[Offset+4];
        }
        public static int GetSize()
        {
            return 5;
        }
    }
    /**
     * Seven bytes: Time as a little-endian 16-bit value, then a LEVEL.
     */
    public static class TIME_LEVEL
    {
        public short Time;
        public LEVEL Level = new LEVEL();
        public byte[] toBytes()
        {
            byte[] Buffer = new byte[GetSize()];
            Buffer[0] = (byte)(Time&0xff);
            Buffer[1] = (byte)((Time>>8)&0xff);
            System.arraycopy(Level.toBytes(), 0, Buffer, 2, LEVEL.GetSize());
            return Buffer;
        }
        public void fromBytes(byte[] Buffer, int Offset)
        {
            // Bytes 0x58 0x02 give 600; 0xFF 0xFF give 65535, which the short cast turns into -1,
            // the value that toBytes wrote.
            Time=(short)((Buffer[Offset+0]&0xff)+(Buffer[Offset+1]&0xff)*256);
            Level.fromBytes(Buffer,Offset+2);
        }
        public static int GetSize()
        {
            return LEVEL.GetSize()+2;
        }
    }
    /**
     * Nine bytes: ColorSpase, then R, G, B and W as little-endian 16-bit values.
     */
    public static class CFG_LIGHT
    {
        public byte ColorSpase;
        public short R=0,G=0,B=0,W=0;

        public byte[] toBytes()
        {
            byte[] Buffer = new byte[GetSize()];
            Buffer[0] = ColorSpase;
            Buffer[1] = (byte)(R&0xff);Buffer[2] = (byte)((R>>8)&0xff);
            Buffer[3] = (byte)(G&0xff);Buffer[4] = (byte)((G>>8)&0xff);
            Buffer[5] = (byte)(B&0xff);Buffer[6] = (byte)((B>>8)&0xff);
            Buffer[7] = (byte)(W&0xff);Buffer[8] = (byte)((W>>8)&0xff);
            return Buffer;
        }
        public void fromBytes(byte[] Buffer, int Offset)
        {
            ColorSpase=Buffer[Offset+0];
            // The high byte is sign-extended, but the short cast drops the extra bits, so 0x34
            // 0x12 give 0x1234 and 0xFF 0xFF give -1.
            R=(short)((Buffer[Offset+1]&0xff)|(Buffer[Offset+2]<<8));
            G=(short)((Buffer[Offset+3]&0xff)|(Buffer[Offset+4]<<8));
            B=(short)((Buffer[Offset+5]&0xff)|(Buffer[Offset+6]<<8));
            W=(short)((Buffer[Offset+7]&0xff)|(Buffer[Offset+8]<<8));

        }
        public static int GetSize()
        {
            return 9;
        }
    }

    /**
     * Eight bytes: a LEVEL at 0 to 4, TransTime little-endian at 5 and 6, OnOffToggle at 7.
     */
    public static class ACTION
    {
        public LEVEL LightLevel = new LEVEL();
        public short TransTime;
        public byte OnOffToggle;

        public byte[] toBytes()
        {
            byte[] Buffer = new byte[GetSize()];
            System.arraycopy(LightLevel.toBytes(), 0, Buffer, 0, LEVEL.GetSize());
            Buffer[LEVEL.GetSize()] = (byte)(TransTime&0xff);
            Buffer[LEVEL.GetSize()+1] = (byte)((TransTime>>8)&0xff);
            Buffer[LEVEL.GetSize()+2] = OnOffToggle;
            return Buffer;
        }
        public void fromBytes(byte[] Buffer, int Offset)
        {
            LightLevel.fromBytes(Buffer,Offset+0);
            // Positions are relative to Offset, so the action can sit inside a larger buffer.
            TransTime=(short)((Buffer[LEVEL.GetSize()+Offset+0]&0xff)|(Buffer[LEVEL.GetSize()+Offset+1]<<8));
            OnOffToggle=Buffer[Offset+LEVEL.GetSize()+2];
        }
        public static int GetSize()
        {
            return LEVEL.GetSize()+2+1;
        }
    }

    /**
     * Variable length: a count byte followed by that many seven-byte TIME_LEVEL entries, so two
     * entries take 15 bytes.
     */
    public static class CFG_TIDAL
    {
        public List<TIME_LEVEL> ListTimeLevel = new ArrayList<TIME_LEVEL>();
        public byte[] toBytes()
        {
            byte[] Buffer = new byte[ListTimeLevel.size()*TIME_LEVEL.GetSize()+1];
            // The count is stored in one signed byte, so 128 entries read back as -128 and
            // fromBytes then decodes none.
            Buffer[0]=(byte)ListTimeLevel.size();
            for(int i=0;i<ListTimeLevel.size();i++)
            {
                byte[] Buffer2 = ListTimeLevel.get(i).toBytes();
                System.arraycopy(Buffer2, 0, Buffer, 1+i*Buffer2.length, Buffer2.length);
            }
            return Buffer;
        }
        /**
         * Replaces the list first, so a null buffer, an out-of-range Offset or a count of zero or
         * less leaves it empty.
         */
        public void fromBytes(byte[] Buffer, int Offset)
        {
            ListTimeLevel = new ArrayList<TIME_LEVEL>();
            if(Buffer==null) return;
            if(Offset<0 || Offset>=Buffer.length) return;
            // Stops at the stated count or before an entry would run past the buffer: count 2 in a
            // 10-byte buffer at Offset 0 fits the first entry (ends at 8) but not the second
            // (needs 15), giving one entry.
            for(int i=0;i<Buffer[0+Offset] && Offset+1+TIME_LEVEL.GetSize()*(i+1)<=Buffer.length;i++)
            {
                TIME_LEVEL P = new TIME_LEVEL();
                P.fromBytes(Buffer,Offset+1+TIME_LEVEL.GetSize()*i);
                ListTimeLevel.add(P);
            }
        }
    }


    /**
     * Same framing as CFG_TIDAL with nine-byte ALARM_ENTRY records, so three alarms take 28 bytes.
     */
    public static class ALARMS
    {
        public List<ALARM_ENTRY> AlarmEntryList = new ArrayList<ALARM_ENTRY>();
        public byte[] toBytes()
        {
            byte[] Buffer = new byte[AlarmEntryList.size()*ALARM_ENTRY.GetSize()+1];
            Buffer[0]=(byte)AlarmEntryList.size();
             for(int i=0;i<AlarmEntryList.size();i++)
             {
                 byte[] Buffer2 = AlarmEntryList.get(i).toBytes();
                 System.arraycopy(Buffer2, 0, Buffer, 1+i*Buffer2.length, Buffer2.length);
             }
              return Buffer;
        }
        public void fromBytes(byte[] Buffer, int Offset)
        {
            AlarmEntryList = new ArrayList<ALARM_ENTRY>();
            if(Buffer==null) return;
            if(Offset<0 || Offset>=Buffer.length) return;
            // Same bound as CFG_TIDAL: entries that would overrun the buffer are dropped rather
            // than read.
            for(int i=0;i<Buffer[0+Offset] && Offset+1+ALARM_ENTRY.GetSize()*(i+1)<=Buffer.length;i++)
            {
                ALARM_ENTRY P = new ALARM_ENTRY();
                P.fromBytes(Buffer,Offset+1+ALARM_ENTRY.GetSize()*i);
                AlarmEntryList.add(P);
            }
        }
     }

}
