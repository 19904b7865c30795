/*
 * Holds a heater's latest readings and settings beside a protobuf HeaterDev record, and persists
 * the whole object as one JSON string in shared preferences under the device serial number.
 * LoadDevice parses that string through FromJsonStr. Each StoreDevice overload loads the stored
 * copy, replaces part of it and writes it back through ToJsonStr, so fields it does not touch
 * survive a store. ParseMsgGetParamRep2Device merges a parameter response into a device, copying
 * only the values the response carries.
 */
package com.daltenix.Heater;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaterSgDevice {
    public DeviceProto.HeaterDev Dev = DeviceProto.HeaterDev.newBuilder().build();

    public float RealTimeTemp;
    public float TempMax;
    public float TempMin;
    public float TargetTemp;
    public byte WorkStatus;
    public byte NightMode;
    public byte WarningFlg;
    public float RealTimePower;
    /**
     * If the stored text fails to parse, the new object keeps its defaults, because FromJsonStr
     * catches the JSON error and still returns the object.
     */
    public static HeaterSgDevice LoadDevice(String serialno) {
        HeaterSgDevice d = new HeaterSgDevice();
        d.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, serialno));
        return d;
    }
    public static boolean StoreDevice(String serialno, HeaterSgDevice d) {
        String s = d.ToJsonStr();
        return SharedPreferencesUtil.putString(IFishTankApp.mContext, serialno, s);
    }
    /**
     * Load, replace Dev, store: readings already saved for this serial number are kept and only
     * the protobuf part changes.
     */
    public static boolean StoreDevice(String serialno, DeviceProto.HeaterDev d) {
        HeaterSgDevice dp = LoadDevice(serialno);
        dp.Dev = d;
        return HeaterSgDevice.StoreDevice(serialno, dp);
    }
    public static boolean StoreDevice(String serialno, HeaterSgApi.MsgGetParamRsp d) {
        HeaterSgDevice dp = LoadDevice(serialno);
        dp = ParseMsgGetParamRep2Device(dp, d);
        // A null response makes the parser return null, so nothing is written and false is
        // returned.
        if (dp == null)
            return false;
        return HeaterSgDevice.StoreDevice(serialno, dp);
    }

    /**
     * Copies each non-null boxed value from the response into dp and leaves the rest at dp's
     * current values. A null dp starts from a fresh device. A null response returns null even when
     * dp was given, and StoreDevice treats that as failure.
     */
    public static HeaterSgDevice ParseMsgGetParamRep2Device(HeaterSgDevice dp, HeaterSgApi.MsgGetParamRsp msgGetParamRsp) {
        if (dp == null)
            dp = new HeaterSgDevice();

        if (msgGetParamRsp == null){
            Log.d("TAG","HeaterDevice msgGetParamRsp"+msgGetParamRsp);
            return null;
        }

        if (msgGetParamRsp.RealTimeTemp !=null){
            dp.RealTimeTemp = msgGetParamRsp.RealTimeTemp;
        }
        if (msgGetParamRsp.TempMin!=null){
            dp.TempMin = msgGetParamRsp.TempMin;
        }
        if (msgGetParamRsp.TempMax !=null){
            dp.TempMax =  msgGetParamRsp.TempMax ;
        }

        if (msgGetParamRsp.TargetTemp !=null){
            dp.TargetTemp = msgGetParamRsp.TargetTemp;
        }
        if (msgGetParamRsp.WorkStatus !=null){
            dp.WorkStatus = msgGetParamRsp.WorkStatus;
        }
        if (msgGetParamRsp.NightMode !=null){
            dp.NightMode = msgGetParamRsp.NightMode;
        }
        if (msgGetParamRsp.WarningFlg !=null){
            dp.WarningFlg = msgGetParamRsp.WarningFlg;
        }
        if (msgGetParamRsp.RealTimePower !=null){
            dp.RealTimePower = msgGetParamRsp.RealTimePower;
        }
        return dp;
    }
    /**
     * Keys are written only when Dev is non-null; otherwise the result is "{}". A NaN float is
     * left out, since JSONObject.put rejects NaN, and FromJsonStr reads the missing key back as NaN.
     */
    public String ToJsonStr() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.Dev!=null) {
                // Dev is stored as NO_WRAP Base64 of its protobuf bytes, the form FromJsonStr
                // decodes.
                jsonObject.put("Dev", Base64.encodeToString(this.Dev.toByteArray(), Base64.NO_WRAP));
                if (!Float.isNaN(this.RealTimeTemp))
                    jsonObject.put("Temp",this.RealTimeTemp);
                if (!Float.isNaN(this.TempMax))
                    jsonObject.put("TempMax",this.TempMax);
                if (!Float.isNaN(this.TempMin))
                    jsonObject.put("TempMin",this.TempMin);
                if (!Float.isNaN(this.TargetTemp))
                    jsonObject.put("TargetTemp",this.TargetTemp);
                // Bytes are written as plain ints, so a status of (byte)0xF0 is stored as -16 and
                // comes back unchanged through the byte cast in FromJsonStr.
                jsonObject.put("WorkStatus",this.WorkStatus);
                jsonObject.put("WarningFlg",this.WarningFlg);
                if (!Float.isNaN(this.RealTimePower))
                    jsonObject.put("RealTimePower",this.RealTimePower);
                jsonObject.put("NightMode",this.NightMode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    public HeaterSgDevice FromJsonStr(String s) {
        try {
            // Invalid JSON throws here before any field is set, so the object is returned
            // unchanged.
            JSONObject jsonObject = new JSONObject(s);
            String dev = jsonObject.optString("Dev");
            // optString gives an empty string for a missing key, so the length check skips
            // decoding and Dev keeps its current value; a corrupt payload only logs and also
            // leaves Dev as it was.
            if (dev!=null && dev.length() > 0) {
                try {
                    this.Dev = DeviceProto.HeaterDev.parseFrom(Base64.decode(dev, Base64.NO_WRAP));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            // A missing float key yields NaN from optDouble and a missing byte key yields 0 from
            // optInt. Every field is overwritten either way, so earlier values are not kept.
            this.RealTimeTemp = (float)jsonObject.optDouble("Temp");
            this.TempMax = (float)jsonObject.optDouble("TempMax");
            this.TempMin = (float)jsonObject.optDouble("TempMin");
            this.TargetTemp = (float)jsonObject.optDouble("TargetTemp");
            this.WorkStatus = (byte)jsonObject.optInt("WorkStatus");
            this.WarningFlg = (byte)jsonObject.optInt("WarningFlg");
            this.RealTimePower = (float)jsonObject.optDouble("RealTimePower");
            this.NightMode = (byte)jsonObject.optInt("NightMode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
}
