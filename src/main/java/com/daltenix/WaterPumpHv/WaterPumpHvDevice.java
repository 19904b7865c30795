/*
 * Holds one pump's cached state and persists it as a JSON string in SharedPreferences, keyed by
 * device id. The StoreDevice overloads do read-modify-write: they load the saved copy, merge in a
 * WaterPumpDev or a GetParam reply, and write it back. ToJsonStr and FromJsonStr define the stored
 * shape: numeric fields as JSON numbers, the protobuf Dev and the ALARM bytes as Base64, and the
 * tidal schedule as its raw Base64 string.
 */
package com.daltenix.WaterPumpHv;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto.WaterPumpDev;
import com.daltenix.SharedPreferencesUtil;
import com.daltenix.WaterPumpHv.WaterPumpHvApi.ALARM;
import com.daltenix.WaterPumpHv.WaterPumpHvApi.CFG_TIDAL;
import com.daltenix.WaterPumpHv.WaterPumpHvApi.MsgGetParamRsp;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterPumpHvDevice {

	// dev
	public WaterPumpDev Dev = WaterPumpDev.newBuilder().build();

	// Status
	public short Power;				//功率
	public byte Mode;				//模式
	public byte WavePeriod;		//波浪周期
	public byte FeedTime;			//喂食时间
	public byte NightModeEnable; 	//夜间模式是否启用
	public byte NightModePower;    	//夜间模式功率
	public byte PumpStatus;           //泵头状态
	public short RealTimePower;       //实时功率
	public byte KeyLock;         //机身按键锁


	public byte TidalFlg;     //潮汐标志
	public CFG_TIDAL CfgTidal;
	public ALARM Alarm;
	public  String CfgStr;

	public WaterPumpHvDevice() {
		Alarm = new ALARM();
		CfgTidal = new CFG_TIDAL();
		CfgStr = new String();
	}

	/**
	 * Parse failures inside FromJsonStr are only printed, so the result then keeps default values
	 * for whatever was not read.
	 */
	static public WaterPumpHvDevice LoadDevice(String DeviceId) {
		WaterPumpHvDevice dev = new WaterPumpHvDevice();
		dev.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, DeviceId));
		return dev;
	}
	static public boolean StoreDevice(String DeviceId, WaterPumpHvDevice dev) {
		String str =  dev.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext, DeviceId, str);
	}
	/**
	 * Keeps the stored status fields and replaces only Dev before saving.
	 */
	static public boolean StoreDevice(String DeviceId, WaterPumpDev dev) {
		WaterPumpHvDevice d = LoadDevice(DeviceId);
		d.Dev = dev;
		return StoreDevice(DeviceId, d);
	}
	/**
	 * Returns false and writes nothing when Rsp is null.
	 */
	static public boolean StoreDevice(String DeviceId, MsgGetParamRsp Rsp) {
		WaterPumpHvDevice d = LoadDevice(DeviceId);
		d = ParseMsgGetParamRep2Device(d, Rsp);
		if (d == null)
			return false;
		return StoreDevice(DeviceId, d);
	}
	/**
	 * Merges Rsp into dev, where only non-null reply fields overwrite. Power and RealTimePower are
	 * masked to 0..255, so a reply byte of -56 is stored as 200. The method returns null for a
	 * null Rsp even if dev was just created.
	 */
	static public WaterPumpHvDevice ParseMsgGetParamRep2Device(WaterPumpHvDevice dev, MsgGetParamRsp Rsp) {
		if (dev == null) {
			dev = new WaterPumpHvDevice();
		}

		if (Rsp == null) {
			return null;
		}
		// Status
		if (Rsp.Power != null) dev.Power = (short) (Rsp.Power & 0xFF);
		if (Rsp.Mode != null) dev.Mode = Rsp.Mode.byteValue();
		if (Rsp.WavePeriod != null) dev.WavePeriod = Rsp.WavePeriod.byteValue();
		if (Rsp.FeedTime != null) dev.FeedTime = Rsp.FeedTime.byteValue();
		if (Rsp.NightModeEnable != null) dev.NightModeEnable = Rsp.NightModeEnable.byteValue();
		if (Rsp.NightModePower != null) dev.NightModePower = Rsp.NightModePower.byteValue();
		if (Rsp.PumpStatus != null) dev.PumpStatus = Rsp.PumpStatus.byteValue();
		if (Rsp.RealTimePower != null) dev.RealTimePower = (short) (Rsp.RealTimePower & 0xFF);
		if (Rsp.KeyLock != null) dev.KeyLock = Rsp.KeyLock.byteValue();
		if (Rsp.Alarm != null) dev.Alarm = Rsp.Alarm;
		if (Rsp.TidalFlg != null) dev.TidalFlg = Rsp.TidalFlg.byteValue();
		if (Rsp.CfgTidal != null) dev.CfgTidal = Rsp.CfgTidal;
		if (Rsp.str_CfgTidal != null) dev.CfgStr = Rsp.str_CfgTidal;
		return dev;
	}

	public String ToJsonStr() {
		JSONObject json = new JSONObject();
		try {
			if (Dev != null) {
				// NO_WRAP keeps the Base64 on a single line inside the JSON string.
				json.put("Dev", Base64.encodeToString((Dev).toByteArray(), Base64.NO_WRAP));
			}
			json.put("Power", Power);
			json.put("Mode", Mode);
			json.put("WavePeriod", WavePeriod);
			json.put("FeedTime", FeedTime);
			json.put("NightModeEnable", NightModeEnable);
			json.put("NightModePower", NightModePower);
			json.put("PumpStatus", PumpStatus);
			json.put("RealTimePower", RealTimePower);
			json.put("KeyLock", KeyLock);
			json.put("TidalFlg", TidalFlg);
			// The key "CfgTidal" holds CfgStr, the raw string from the reply, not a re-encoding of
			// the CfgTidal object.
			json.put("CfgTidal", CfgStr);

			if (Alarm.toBytes() != null) {
				json.put("ALARM", Base64.encodeToString(Alarm.toBytes(), Base64.NO_WRAP));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Missing keys read as 0 or "", so absent values reset fields rather than keep them. Returns
	 * this so LoadDevice can use it in one step.
	 */
	public WaterPumpHvDevice FromJsonStr(String str) {
		try {
			JSONObject json = new JSONObject(str);
			String s = null;
			byte[] bs;

			// Dev
			s = json.optString("Dev");
			if (s != null && s.length() > 0) {
				bs = Base64.decode(s, Base64.NO_WRAP);
				try {
					Dev = WaterPumpDev.parseFrom(bs);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// Status
			Power				= (short)json.optInt("Power");
			Mode 				= (byte)json.optInt("Mode");
			WavePeriod 			= (byte)json.optInt("WavePeriod");
			FeedTime 			= (byte)json.optInt("FeedTime");
			NightModeEnable 	= (byte)json.optInt("NightModeEnable");
			NightModePower 		= (byte)json.optInt("NightModePower");
			PumpStatus 			= (byte)json.optInt("PumpStatus");
			RealTimePower 	    = (short)json.optInt("RealTimePower");
			KeyLock 		    = (byte)json.optInt("KeyLock");
			TidalFlg 			= (byte)json.optInt("TidalFlg");
			// Reset before decoding so that entries from an earlier load don't survive when the
			// stored string is empty.
			CfgTidal = new CFG_TIDAL();
			String str_cfg = json.optString("CfgTidal");
			CfgStr = str_cfg;
			if (str_cfg != null && str_cfg.length() > 0) {
				byte[] bytes = Base64.decode(str_cfg, Base64.NO_WRAP);
				CfgTidal.fromBytes(bytes, 0);
			}

			// Alarm is rebuilt the same way from the Base64 that ToJsonStr wrote, as a count byte
			// followed by 9-byte entries.
			Alarm = new ALARM();
			s = json.optString("ALARM");
			if (s != null && s.length() > 0) {
				bs = Base64.decode(s, Base64.NO_WRAP);
				Alarm.fromBytes(bs, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
