/*
 * Keeps a local copy of one wave pump's state and saves it as a JSON string in SharedPreferences,
 * keyed by device id. LoadDevice builds a default instance and fills it with FromJsonStr. Each
 * StoreDevice overload loads the saved copy, lays a new DeviceProto.WavePumpDev or a GetParam
 * reply over it, and writes it back with ToJsonStr. The protobuf is stored as Base64 of its bytes
 * and the tidal configuration as the string the service returned.
 */
package com.daltenix.WavePump;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WavePumpDevice {
	public WavePumpDevice() {
		// An empty protobuf means Dev is non-null before anything is loaded.
		Dev = DeviceProto.WavePumpDev.newBuilder().build();
	};

    public DeviceProto.WavePumpDev Dev;
    /**
     * This default lasts only until FromJsonStr runs; a saved copy with no Power key reads back as
     * 0.
     */
    public short Power = 0X0001;
    public byte MasterSlave;
    public byte Mode;
    public byte WavePeriod;
    public byte FeedTime;
    public byte NightModeEnable;
    public byte NightModePower;
    public byte PumpStatus;
    public short RealtimePower;
    public byte KeyLock;
    public WavePumpApi.ALARM Alarm = new WavePumpApi.ALARM();
    public byte TidalFlg; 
    public WavePumpApi.CFG_TIDAL CfgTidal = new WavePumpApi.CFG_TIDAL();
    public String CfgStr = new String();

    /**
     * If nothing usable is stored, the JSON error is caught inside FromJsonStr and the defaults
     * remain.
     */
    public static WavePumpDevice LoadDevice(String DevId){
    	WavePumpDevice Device = new WavePumpDevice();
    	Device.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, DevId));
    	return Device;
    }
    public static boolean StoreDevice(String DevId, WavePumpDevice Device){
    	String Str = Device.ToJsonStr();
    	return SharedPreferencesUtil.putString(IFishTankApp.mContext, DevId, Str);
    }
    /**
     * Replaces only the protobuf; every other saved field is kept from the stored copy.
     */
    public static boolean StoreDevice(String DevId, DeviceProto.WavePumpDev Dev){
    	WavePumpDevice Device = LoadDevice(DevId);
    	Device.Dev = Dev;
    	return StoreDevice(DevId, Device);
    }
    
    /**
     * Merges a GetParam reply into the saved copy. It returns false, without writing, when the
     * reply is null.
     */
    public static boolean StoreDevice(String DeviceId, WavePumpApi.MsgGetParamRsp MsgGetParamRsp){
    	WavePumpDevice Device = WavePumpDevice.LoadDevice(DeviceId);
    	Device = WavePumpDevice.ParseMsgGetParamRep2Device(Device, MsgGetParamRsp);
    	if (Device == null)
    		return false;
    	return WavePumpDevice.StoreDevice(DeviceId, Device);
    }
    
    public static WavePumpDevice ParseMsgGetParamRep2Device(WavePumpDevice Device, WavePumpApi.MsgGetParamRsp MsgGetParamRsp){
    	if(Device == null)Device = new WavePumpDevice();
    	
    	// This check comes before any field is copied, so a given Device is left untouched when
    	// the reply is null.
    	if(MsgGetParamRsp == null)return null;
    	// byteValue() is read as unsigned, so a reported 200 is stored as 200.
    	if(MsgGetParamRsp.Power != null)Device.Power = (short) (MsgGetParamRsp.Power.byteValue() & 0xFF);
    	// These fields keep the signed byte from the reply, so 200 stays as -56.
    	if(MsgGetParamRsp.MasterSlave != null)Device.MasterSlave = (byte)MsgGetParamRsp.MasterSlave;
    	if(MsgGetParamRsp.Mode != null)Device.Mode = (byte)MsgGetParamRsp.Mode;
    	if(MsgGetParamRsp.WavePeriod != null)Device.WavePeriod = (byte)MsgGetParamRsp.WavePeriod;
    	if(MsgGetParamRsp.FeedTime != null)Device.FeedTime = (byte)MsgGetParamRsp.FeedTime;
    	if(MsgGetParamRsp.NightModeEnable != null)Device.NightModeEnable = (byte)MsgGetParamRsp.NightModeEnable;
    	if(MsgGetParamRsp.NightModePower != null)Device.NightModePower = (byte)MsgGetParamRsp.NightModePower;
    	if(MsgGetParamRsp.PumpStatus != null)Device.PumpStatus = (byte)MsgGetParamRsp.PumpStatus;
    	if(MsgGetParamRsp.RealtimePower != null)Device.RealtimePower = (short) (MsgGetParamRsp.RealtimePower.byteValue() & 0xFF);
    	if(MsgGetParamRsp.KeyLock != null)Device.KeyLock = (byte)MsgGetParamRsp.KeyLock;
    	// Alarm and CfgTidal are assigned by reference, so the device shares those objects with
    	// the reply.
    	if(MsgGetParamRsp.Alarm != null)Device.Alarm = MsgGetParamRsp.Alarm;
    	if(MsgGetParamRsp.TidalFlg != null)Device.TidalFlg = (byte)MsgGetParamRsp.TidalFlg;
    	if(MsgGetParamRsp.CfgTidal != null)Device.CfgTidal = MsgGetParamRsp.CfgTidal;
    	if(MsgGetParamRsp.CfgTidals != null)Device.CfgStr = MsgGetParamRsp.CfgTidals;
    	return Device;
    }
    
    /**
     * Bytes and shorts are written as JSON numbers, so a byte of -56 is saved as -56. A put
     * failure is printed, and the fields written so far are still returned.
     */
    public String ToJsonStr() {
    	JSONObject JsonObj = new JSONObject();
		try {
			if(Dev != null)JsonObj.put("Dev", android.util.Base64.encodeToString(Dev.toByteArray(), android.util.Base64.NO_WRAP));
			JsonObj.put("Power", Power);
			JsonObj.put("MasterSlave", MasterSlave);
			JsonObj.put("Mode", Mode);
			JsonObj.put("WavePeriod", WavePeriod);
			JsonObj.put("FeedTime", FeedTime);
			JsonObj.put("NightModeEnable", NightModeEnable);
			JsonObj.put("NightModePower", NightModePower);
			JsonObj.put("PumpStatus", PumpStatus);
			JsonObj.put("RealtimePower", RealtimePower);
			JsonObj.put("KeyLock", KeyLock);
			JsonObj.put("TidalFlg", TidalFlg);
			// The tidal setting is saved from CfgStr, the service's string, not from the CfgTidal
			// object.
			JsonObj.put("CfgTidal", CfgStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return JsonObj.toString();
    }
    public WavePumpDevice FromJsonStr(String JsonStr) {
    	try {
			JSONObject JsonObj = new JSONObject(JsonStr);
			String Str;
			// optString returns an empty string for a missing key, so the length check skips the
			// decode.
			Str = JsonObj.optString("Dev");
			if(Str != null && Str.length() > 0) {
				try {
					Dev = DeviceProto.WavePumpDev.parseFrom(android.util.Base64.decode(Str, android.util.Base64.NO_WRAP));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// Missing keys read as 0 through optInt.
			Power = (short)JsonObj.optInt("Power");
			MasterSlave = (byte)JsonObj.optInt("MasterSlave");
			Mode = (byte)JsonObj.optInt("Mode");
			WavePeriod = (byte)JsonObj.optInt("WavePeriod");
			FeedTime = (byte)JsonObj.optInt("FeedTime");
			NightModeEnable = (byte)JsonObj.optInt("NightModeEnable");
			NightModePower = (byte)JsonObj.optInt("NightModePower");
			PumpStatus = (byte)JsonObj.optInt("PumpStatus");
			// Read back as a short, so values above 127 keep their value.
			RealtimePower = (short)JsonObj.optInt("RealtimePower");
			KeyLock = (byte)JsonObj.optInt("KeyLock");
			TidalFlg = (byte)JsonObj.optInt("TidalFlg");
			
			// Replaced on every load, so entries from an earlier load do not carry over.
			CfgTidal = new WavePumpApi.CFG_TIDAL();
			// The stored string is Base64-decoded into CfgTidal and also kept as CfgStr.
			Str = JsonObj.optString("CfgTidal");
			CfgStr = Str;
			if(Str != null && Str.length() > 0) {
				byte[] bs = android.util.Base64.decode(Str, android.util.Base64.NO_WRAP);
				CfgTidal.fromBytes(bs, 0);
			}
			
			// Reset on every load; without an Alarm key it keeps a null AlarmEntryList.
			this.Alarm = new WavePumpApi.ALARM();
			Str = JsonObj.optString("Alarm");
			if(Str != null && Str.length() > 0) {
				byte[] bs = android.util.Base64.decode(Str, android.util.Base64.NO_WRAP);
				Alarm.fromBytes(bs);
			}

		} catch (JSONException e) {
			// If the text is not JSON, every field keeps its earlier value and this object is
			// still returned.
			e.printStackTrace();
		}
    	return this;
    }
}
