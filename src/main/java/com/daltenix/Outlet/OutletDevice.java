/*
 * Persists outlet device state in shared preferences as one JSON string keyed by the device uid,
 * and merges get-param responses into that state. LoadDevice reads the stored string and
 * FromJsonStr fills a fresh object, while StoreDevice serializes with ToJsonStr and writes back
 * under the same key, so the StoreDevice overloads that take a proto record or a response do a
 * load, change and store round trip. The protobuf Dev record travels as Base64 inside the JSON.
 * Outlet titles and the on/off value are kept under their own keys (uid plus index, and an
 * "Outlet_" prefix) and never pass through the JSON.
 */
package com.daltenix.Outlet;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OutletDevice {

	/**
	 * Always returns a new object; if the stored string does not parse as JSON, FromJsonStr
	 * catches the JSONException and the fields keep their defaults.
	 */
	public static OutletDevice LoadDevice(String Uid) {
		OutletDevice d = new OutletDevice();
		d.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, Uid));
		return d;
	}

	public static boolean StoreDevice(String Uid, OutletDevice d) {
		String Json = d.ToJsonStr();

		return SharedPreferencesUtil.putString(IFishTankApp.mContext, Uid, Json);
	}

	/**
	 * Replaces only the protobuf record; the other fields survive because the existing state is
	 * loaded first and written back whole.
	 */
	public static boolean StoreDevice(String Uid, DeviceProto.OutletDev d) {
		OutletDevice device = OutletDevice.LoadDevice(Uid);
		device.Dev = d;
		return OutletDevice.StoreDevice(Uid, device);
	}

	/**
	 * Returns false without writing when the response is null, because ParseMsgGetParamRep2Device
	 * returns null in that case.
	 */
	public static boolean StoreDevice(String Uid, OutletApi.MsgGetParamRsp msgGetParamRsp) {
		OutletDevice device = ParseMsgGetParamRep2Device(OutletDevice.LoadDevice(Uid),
				msgGetParamRsp);
		if (device == null) {
			return false;
		}
		return StoreDevice(Uid, device);
	}

	/**
	 * Copies only the non-null fields of the response over d, so absent fields keep their previous
	 * values; the two version fields are the exception and reset to 0 when missing. A null d is
	 * replaced by a new device, but a null response yields null rather than d.
	 */
	public static OutletDevice ParseMsgGetParamRep2Device(OutletDevice d, OutletApi.MsgGetParamRsp msgGetParamRsp) {
		if (d == null) {
			d = new OutletDevice();
		}
		if (msgGetParamRsp == null) {
			return null;
		}
		if (msgGetParamRsp.Sw != null) {
			d.Sw = msgGetParamRsp.Sw;
		}

		if (msgGetParamRsp.Temp != null) {
			d.Temp = msgGetParamRsp.Temp;
		}

		if (msgGetParamRsp.TempMin != null) {
			d.TempMin = msgGetParamRsp.TempMin;
		}

		if (msgGetParamRsp.TempMax != null) {
			d.TempMax = msgGetParamRsp.TempMax;
		}
		if (msgGetParamRsp.DevHwVer != null) {
			d.DevHwVer = msgGetParamRsp.DevHwVer;
		} else {
			d.DevHwVer = 0;

		}

		if (msgGetParamRsp.DevSwVer != null) {
			d.DevSwVer = msgGetParamRsp.DevSwVer;
		} else {
			d.DevSwVer = 0;
		}

		if (msgGetParamRsp.DevModel != null) {
			d.DevModel = msgGetParamRsp.DevModel;
		}

		if (msgGetParamRsp.Cop != null) {
			d.Cop = msgGetParamRsp.Cop;
		}

		// The alarm is filed by its own SwNo, which has to index into the 16-entry swAlarm array;
		// e.g. SwNo 3 overwrites slot 3, while SwNo 16 or -1 is dropped.
		if (msgGetParamRsp.swAlaram != null && msgGetParamRsp.swAlaram.SwNo >= 0
				&& msgGetParamRsp.swAlaram.SwNo < d.swAlarm.length) {
			d.swAlarm[msgGetParamRsp.swAlaram.SwNo] = msgGetParamRsp.swAlaram;
		}

		return d;
	}

	/**
	 * Dev is Base64-encoded with NO_WRAP so the JSON value has no line breaks; these key names
	 * must match the ones FromJsonStr reads back.
	 */
	public String ToJsonStr() {
		JSONObject Json = new JSONObject();
		try {
			if (Dev != null)
				Json.put("Dev", Base64.encodeToString(Dev.toByteArray(), Base64.NO_WRAP));
			Json.put("Sw", Sw);
			Json.put("Power", Power);
			Json.put("Cop", Cop);
			Json.put("Temp", Temp);
			Json.put("TempMin", TempMin);
			Json.put("TempMax", TempMax);
			Json.put("DevHwVer", DevHwVer);
			Json.put("DevSwVer", DevSwVer);
			Json.put("DevModel", DevModel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Json.toString();
	}

	public OutletDevice FromJsonStr(String Str) {
		try {
			JSONObject Json = new JSONObject(Str);
			String Data = Json.optString("Dev");

			if (Data != null && Data.length() > 0) {
				try {
					Dev = DeviceProto.OutletDev.parseFrom(Base64.decode(Data,
							Base64.NO_WRAP));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// optInt gives 0 for a missing or non-numeric key, and each short cast keeps only the
			// low 16 bits of the stored int.
			Sw = (short) Json.optInt("Sw");
			Power = (short) Json.optInt("Power");
			Cop = Json.optInt("Cop");
			Temp = (short) Json.optInt("Temp");
			TempMin = (short) Json.optInt("TempMin");
			TempMax = (short) Json.optInt("TempMax");
			DevHwVer = (short) Json.optInt("DevHwVer");
			DevSwVer = (short) Json.optInt("DevSwVer");
			DevModel = Json.optString("DevModel");

			// SwAlarm0 只输出到日志
			String s = Json.optString("SwAlarm0");
			if (s != null && s.length() > 0) {
				Log.d("--sw0 ", "" + s);
				byte[] bytes = Base64.decode(Json.optString("SwAlarm0"), Base64.NO_WRAP);
				for (byte t : bytes) {
					Log.d("--sw0 ", "" + t);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	// 读取插座名称，未设置时返回默认名称
	public static String GetSwTitle(String uid, int i) {

		String outlet="";
		// Indexes 0 to 7 each read the key uid_index with their own default name; any other index
		// skips the switch and returns the empty string.
		switch (i) {
			case 0:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "灯光1");
				break;
				
			case 1:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "灯光2");
				break;
	
			case 2:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "灯光3");
				break;
	
			case 3:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "灯光4");
				break;
	
			case 4:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "氧气泵");
				break;
	
			case 5:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "水泵");
				break;
	
			case 6:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "自定义1");
				break;
	
			case 7:
				outlet = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid + "_" + i, "自定义2");
				break;
		}
		return outlet;
	}

	/**
	 * Writes the same uid_index key GetSwTitle reads, so a saved title replaces the default for
	 * that index.
	 */
	public static void SetSwTitle(String uid, int i, String Title) {
		SharedPreferencesUtil.putString(IFishTankApp.mContext, uid + "_" + i, Title);
	}

	// 保存插座状态，开或关
	public static void SetSw(String Uid, int sw) {
		SharedPreferencesUtil.putString(IFishTankApp.mContext, "Outlet_" + Uid, "" + sw);
	}

	/**
	 * Returns 0 when nothing was saved for the uid, through the "0" default.
	 */
	public static int GetSw(String Uid) {
		String sw = SharedPreferencesUtil.getString(IFishTankApp.mContext, "Outlet_" + Uid, "0");
		return Integer.parseInt(sw);
	}

	public String DevModel;
	/**
	 * Starts as an empty protobuf message so ToJsonStr can encode a device that was never given a
	 * record.
	 */
	public DeviceProto.OutletDev Dev = DeviceProto.OutletDev.newBuilder().build();
	public short Sw;
	public short Power;
	public int Cop;
	public short Temp;
	public short TempMin;
	public short TempMax;
	public short DevHwVer;
	public short DevSwVer;
	public String SwAlarm0;
	/**
	 * Size 16 is the bound checked against SwNo in ParseMsgGetParamRep2Device; entries stay null
	 * until an alarm with that number arrives.
	 */
	public OutletApi.SwAlarm[] swAlarm = new OutletApi.SwAlarm[16];

}
