/*
 * Keeps a local snapshot of one device's state in shared preferences, stored under its device id
 * as a JSON string. LoadDevice reads that string and parses it with FromJsonStr. Each StoreDevice
 * overload loads the current snapshot, merges in a protobuf record or a GetParam reply, and writes
 * it back through ToJsonStr. The protobuf record, alarm table and tidal config are carried inside
 * the JSON as Base64 NO_WRAP strings.
 */
package com.daltenix.WaterPump;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterPumpDevice {
    /**
     * Starts as an empty built message rather than null.
     */
    public DeviceProto.WaterPumpDev Dev= DeviceProto.WaterPumpDev.newBuilder().build();

    /**
     * Power and RealTimePower are short so they can hold the unsigned 0-255 value taken from a
     * reply byte.
     */
    public short Power;				//总电源开关,值1-100，为0表示关闭
    public byte Mode;				//Mode
    public byte WavePeriod;			//波浪周期0-10,为0表示关闭
    public byte FeedTime;			//喂食时间
    public byte NightModeEnable;	//月光/夜间模式 0使能
    public byte NightModePower;		//月光,值 1-10
    public byte PumpStatus;
    public byte KeyLock;
    public byte TidalFlg;			//潮汐是否开开,为1开
    public short RealTimePower;			//实际运行功率
    public WaterPumpApi.ALARM Alarm = new WaterPumpApi.ALARM();
    public WaterPumpApi.CFG_TIDAL CfgTidal = new WaterPumpApi.CFG_TIDAL();
    /**
     * Holds the tidal config text as received, and ToJsonStr writes it under "CfgTidal"; the
     * CfgTidal object is decoded from it only in FromJsonStr.
     */
    public String CfgStr = new String();



    /**
     * A stored value that does not parse as JSON leaves every field at its default.
     */
    public static WaterPumpDevice LoadDevice(String deviceId)
    {
        WaterPumpDevice device = new WaterPumpDevice();
        device.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, deviceId));
        return device;
    }
    public static boolean StoreDevice(String deviceId, WaterPumpDevice device)
    {
        String jsonString = device.ToJsonStr();

        return SharedPreferencesUtil.putString(IFishTankApp.mContext, deviceId, jsonString);
    }

    /**
     * Loads, changes and writes back, so the stored fields other than Dev are kept.
     */
    public static boolean StoreDevice(String deviceId, DeviceProto.WaterPumpDev dev)
    {
        WaterPumpDevice device = LoadDevice(deviceId);
        device.Dev = dev;

        return StoreDevice(deviceId, device);
    }


    /**
     * Writes nothing and returns false when rsp is null.
     */
    public static boolean StoreDevice(String deviceId, WaterPumpApi.MsgGetParamRsp rsp)
    {
        WaterPumpDevice device = LoadDevice(deviceId);

        device = ParseMsgGetParamRep2Device(device, rsp);
        if (device == null)
            return false;

        return StoreDevice(deviceId,device);
    }

    /**
     * Only non-null reply fields overwrite dev, and a null dev is replaced by a new one. A null
     * rsp returns null even when dev is given. Power and RealTimePower are widened as unsigned, so
     * (byte)-56 becomes 200, while the other bytes keep their sign.
     */
    public static WaterPumpDevice ParseMsgGetParamRep2Device( WaterPumpDevice dev,
                                                             WaterPumpApi.MsgGetParamRsp rsp)
    {
        if (dev==null)
            dev = new WaterPumpDevice();

        if (rsp==null)
            return null;

        if (rsp.Power!=null)
            dev.Power = (short) (rsp.Power & 0xFF);				//总电源开关,值1-100，为0表示关闭
        if (rsp.Mode!=null)
            dev.Mode = rsp.Mode;				//Mode
        if (rsp.WavePeriod!=null)
            dev.WavePeriod = rsp.WavePeriod;			//波浪周期0-10,为0表示关闭
        if (rsp.FeedTime!=null)
            dev.FeedTime = rsp.FeedTime;			//喂食时间
        if (rsp.NightModeEnable!=null)
            dev.NightModeEnable = rsp.NightModeEnable;	//月光/夜间模式 0使能
        if (rsp.NightModePower!=null)
            dev.NightModePower = rsp.NightModePower;

        if (rsp.PumpStatus!=null)
            dev.PumpStatus = rsp.PumpStatus;

        if (rsp.RealTimePower!=null)
            dev.RealTimePower = (short) (rsp.RealTimePower & 0xFF);
        if (rsp.KeyLock!=null)
            dev.KeyLock = rsp.KeyLock;

        if (rsp.Alarm!=null)
            dev.Alarm = rsp.Alarm;

        if (rsp.TidalFlg!=null)
            dev.TidalFlg = rsp.TidalFlg;

        if (rsp.CfgTidal!=null)
            dev.CfgTidal = rsp.CfgTidal;

        if (rsp.str_CfgTidal!=null)
            dev.CfgStr = rsp.str_CfgTidal;

        return dev;
    }


    /**
     * The alarm table is written under the key "ALARM", not "Alarm".
     */
    public String ToJsonStr()
    {
        JSONObject jsonObject = new JSONObject();

        try {

            if (Dev!=null)
            {
                String string = Base64.encodeToString(Dev.toByteArray(),Base64.NO_WRAP);
                jsonObject.put("Dev", string);
            }

            jsonObject.put("Power",Power);
            jsonObject.put("Mode",Mode);
            jsonObject.put("WavePeriod",WavePeriod);
            jsonObject.put("FeedTime",FeedTime);
            jsonObject.put("NightModeEnable",NightModeEnable);
            jsonObject.put("NightModePower",NightModePower);

            jsonObject.put("PumpStatus",PumpStatus);
            jsonObject.put("RealTimePower",RealTimePower);
            jsonObject.put("KeyLock",KeyLock);
            jsonObject.put("TidalFlg",TidalFlg);
            jsonObject.put("CfgTidal",CfgStr);


            // toBytes always returns a new array, so the ALARM key is always written; an empty
            // list encodes as a single zero byte.
            if (Alarm.toBytes()!=null)
            {
                String string = Base64.encodeToString(Alarm.toBytes(),Base64.NO_WRAP);
                jsonObject.put("ALARM", string);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Missing keys read as 0 or an empty string. CfgTidal and Alarm are rebuilt on every call.
     * Malformed Base64 throws IllegalArgumentException, which is not caught here. Returns this so
     * it can be chained after construction.
     */
    public WaterPumpDevice FromJsonStr(String jsonString)
    {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);


            String dev = jsonObject.optString("Dev");
            if (dev!=null && dev.length()>0)
            {
                try {
                    Dev = DeviceProto.WaterPumpDev.parseFrom(Base64.decode(dev, Base64.NO_WRAP));
                } catch (InvalidProtocolBufferException e) {
                    // A corrupt protobuf keeps the previous Dev.
                    e.printStackTrace();
                }
            }

            Power = (short)jsonObject.optInt("Power");				//总电源开关,值1-100，为0表示关闭
            Mode = (byte)jsonObject.optInt("Mode");				//Mode
            WavePeriod = (byte)jsonObject.optInt("WavePeriod");			//波浪周期0-10,为0表示关闭
            FeedTime = (byte)jsonObject.optInt("FeedTime");			//喂食时间
            NightModeEnable = (byte)jsonObject.optInt("NightModeEnable");	//月光/夜间模式 0使能
            NightModePower = (byte)jsonObject.optInt("NightModePower");		//月光,值 1-10

            PumpStatus = (byte)jsonObject.optInt("PumpStatus");
            RealTimePower= (short)jsonObject.optInt("RealTimePower");
            KeyLock = (byte)jsonObject.optInt("KeyLock");
            TidalFlg = (byte)jsonObject.optInt("TidalFlg");
            CfgTidal = new WaterPumpApi.CFG_TIDAL();
            String str_CfgTidal = jsonObject.optString("CfgTidal");
            CfgStr = str_CfgTidal;
            if (str_CfgTidal!=null && str_CfgTidal.length()>0)
            {
                byte[] data = Base64.decode(str_CfgTidal, Base64.NO_WRAP);

                CfgTidal.fromBytes(data, 0);
            }

            Alarm = new WaterPumpApi.ALARM();

            String ALARM = jsonObject.optString("ALARM");
            if (ALARM!=null && ALARM.length()>0)
            {
                byte[] data = Base64.decode(ALARM, Base64.NO_WRAP);

                Alarm.fromBytes(data, 0);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

}
