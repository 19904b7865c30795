/*
 * Persists oxygen pump state in shared preferences as JSON keyed by the device uid, holding the
 * protobuf Dev record and the pump parameters, each as NO_WRAP Base64. LoadDevice parses the
 * stored string into a new object, and the StoreDevice overloads that take a proto record or a
 * response load the current state, replace one part and write the whole JSON back, so the other
 * part survives.
 */
package com.daltenix.OxygenPump;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OxygenPumpDevice {

	public static OxygenPumpDevice LoadDevice(String Uid) {
		OxygenPumpDevice d = new OxygenPumpDevice();
		d.FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext, Uid));
		return d;
	}

	public static boolean StoreDevice(String Uid, OxygenPumpDevice d) {
		String Json = d.ToJsonStr();

		return SharedPreferencesUtil.putString(IFishTankApp.mContext, Uid, Json);
	}

	public static boolean StoreDevice(String Uid, DeviceProto.OxygenPumpDev d) {
		OxygenPumpDevice device = OxygenPumpDevice.LoadDevice(Uid);
		device.Dev = d;
		return OxygenPumpDevice.StoreDevice(Uid, device);
	}

	public static boolean StoreDevice(String Uid, OxygenPumpApi.MsgGetParamRsp msgGetParamRsp) {
		OxygenPumpDevice device = ParseMsgGetParamRep2Device(OxygenPumpDevice.LoadDevice(Uid),
				msgGetParamRsp);
		if (device == null) {
			return false;
		}
		return StoreDevice(Uid, device);
	}

	/**
	 * A null response returns null, which makes StoreDevice skip the write; otherwise d takes the
	 * response's parameter object by reference instead of merging it field by field.
	 */
	public static OxygenPumpDevice ParseMsgGetParamRep2Device(OxygenPumpDevice d, OxygenPumpApi.MsgGetParamRsp msgGetParamRsp) {
		if (d == null) {
			d = new OxygenPumpDevice();
		}
		if (msgGetParamRsp == null) {
			Log.d("TAG", "OxygenPumpDevice msgGetParamRsp" + msgGetParamRsp);
			return null;
		}
		if (msgGetParamRsp != null) {
			d.OxygenPumpParam = msgGetParamRsp.OxygenPumpParam;
		}

		return d;
	}

	public String ToJsonStr() {
		JSONObject Json = new JSONObject();
		try {
			if (Dev != null)
				Json.put("Dev", Base64.encodeToString(Dev.toByteArray(), Base64.NO_WRAP));
			// Stores the 15-byte toBytes encoding; FromJsonStr decodes it with fromBytes, so both
			// must keep the same layout.
			Json.put("OxygenPumpParam", Base64.encodeToString(OxygenPumpParam.toBytes(), Base64.NO_WRAP));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Json.toString();
	}

	public OxygenPumpDevice FromJsonStr(String Str) {

		Log.i("TAG", "FromJsonStr:" + Str);
		try {
			JSONObject Json = new JSONObject(Str);
			String Data = Json.optString("Dev");

			if (Data != null && Data.length() > 0) {
				try {
					Dev = DeviceProto.OxygenPumpDev.parseFrom(Base64.decode(Data,
							Base64.NO_WRAP));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// 由Base64字符串还原OxygenPumpParam
			String strOxygenPumpParam = Json.optString("OxygenPumpParam");
			if (strOxygenPumpParam != null && strOxygenPumpParam.length() > 0) {
				// A decoded payload under 15 bytes is ignored by fromBytes, leaving the default
				// zeroed parameters.
				OxygenPumpParam.fromBytes(Base64.decode(Json.optString("OxygenPumpParam"), Base64.NO_WRAP));
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Empty message by default so ToJsonStr has a record to encode before one is stored.
	 */
	public DeviceProto.OxygenPumpDev Dev = DeviceProto.OxygenPumpDev.newBuilder().build();
	/**
	 * Always non-null so ToJsonStr and FromJsonStr can call toBytes and fromBytes on it directly.
	 */
	public OxygenPumpApi.OXYGEN_PUMP_PARAM OxygenPumpParam = new OxygenPumpApi.OXYGEN_PUMP_PARAM();


}
