/*
 * Keeps the last known state of an oxygen pump, which is a protobuf record plus parameter fields,
 * and saves it as a JSON string through SharedPreferencesUtil under the device serial number.
 * LoadDevice reads that string and fills a new instance through FromJsonStr, and StoreDevice
 * writes the result of ToJsonStr. The other two StoreDevice overloads first load the stored
 * record. They then lay either a new protobuf or the non-null fields of a get-param response over
 * it and write it back, so any value not supplied keeps its stored value. FromJsonStr also decodes
 * IntervalParam and PumpInfo into static byte arrays that every instance shares.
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

public class OxygenPumpHzDevice {
	/**
	 * Starts as an empty message, so ToJsonStr has something to encode even when no protobuf was
	 * ever assigned.
	 */
	public DeviceProto.OxygenPumpDev Dev = DeviceProto.OxygenPumpDev.newBuilder().build();

	public Short Power;
	public Byte Status;
	public String IntervalParam;
	public Short WorkMode;

	public Short PowerAtBatt;
	public Short BattCap;
	public String PumpInfo;

	/**
	 * These arrays are static, so each FromJsonStr call with a non-empty value replaces them for
	 * all instances, and the decoded length then replaces the initial 3 or 4.
	 */
	public static byte[] intervalParam = new byte[3];
	public static byte[] pumpInfo = new byte[4];

	public OxygenPumpHzDevice() {
	}

	public static OxygenPumpHzDevice LoadDevice(String sn) {
		OxygenPumpHzDevice dev = new OxygenPumpHzDevice();

		// FromJsonStr catches a JSONException itself, so a stored string that is not valid JSON
		// yields a device that keeps its constructor defaults.
		String config = SharedPreferencesUtil.getString(IFishTankApp.mContext, sn);
		dev.FromJsonStr(config);

		return dev;
	}

	public static boolean StoreDevice(String sn, OxygenPumpHzDevice dev) {
		String config = dev.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext, sn, config);
	}

	public static boolean StoreDevice(String sn, DeviceProto.OxygenPumpDev dev) {
		// Loading first keeps the stored JSON fields, so only the protobuf part is replaced.
		OxygenPumpHzDevice dev2 = LoadDevice(sn);
		dev2.Dev = dev;

		return StoreDevice(sn, dev2);
	}

	public static boolean StoreDevice(String sn, OxygenPumpHzApi.MsgGetParamRsp rsp) {
		OxygenPumpHzDevice dev = LoadDevice(sn);
		// This returns null only for a null response, so a null rsp stores nothing and yields
		// false.
		dev = ParseMsgGetParamRep2Device(dev, rsp);
		if (dev == null) {
			return false;
		}

		return StoreDevice(sn, dev);
	}

	public static OxygenPumpHzDevice ParseMsgGetParamRep2Device(
			OxygenPumpHzDevice dev, OxygenPumpHzApi.MsgGetParamRsp rsp) {
		if (dev == null) {
			dev = new OxygenPumpHzDevice();
		}
		// This check runs after the default device is created, so a null rsp returns null even
		// when dev was supplied.
		if (rsp == null) {
			return null;
		}
		// Only non-null fields overwrite the stored ones, so a partial response merges with them;
		// for example, a response carrying only Power keeps the previous Status and WorkMode.
		if (rsp.Power != null) dev.Power = rsp.Power;
		if (rsp.Status != null) dev.Status = rsp.Status;
		if (rsp.IntervalParam != null) dev.IntervalParam = rsp.IntervalParam;
		if (rsp.WorkMode != null) dev.WorkMode = rsp.WorkMode;
		if (rsp.PowerAtBatt != null) dev.PowerAtBatt = rsp.PowerAtBatt;
		if (rsp.PumpInfo != null) dev.PumpInfo = rsp.PumpInfo;
		if (rsp.BattCap != null) dev.BattCap = rsp.BattCap;

		return dev;
	}

	public String ToJsonStr() {
		JSONObject dev = new JSONObject();
		try {
			if (this.Dev != null) {
				dev.put("Dev", Base64.encodeToString(this.Dev.toByteArray(),
						Base64.NO_WRAP));
			}
			// JSONObject.put with a null value removes the key, so unset fields are left out and
			// are later read back as 0 or "".
			dev.put("Power", this.Power);
			dev.put("Status", this.Status);
			dev.put("WorkMode", this.WorkMode);

			dev.put("PowerAtBatt", this.PowerAtBatt);
			dev.put("BattCap", this.BattCap);
			dev.put("IntervalParam", this.IntervalParam);
			dev.put("PumpInfo", this.PumpInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dev.toString();
	}

	public OxygenPumpHzDevice FromJsonStr(String sdata) {
		try {
			JSONObject dev = new JSONObject(sdata);

			// optString gives "" for a missing key, so a record without Dev keeps the current
			// protobuf.
			String ad = dev.optString("Dev");
			if (ad != null && ad.length() > 0) {
				try {
					this.Dev = DeviceProto.OxygenPumpDev.parseFrom(Base64.decode(ad, Base64.NO_WRAP));
					Log.i("--hz", "Dev=" + Dev.toString());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}

			// A missing key reads as 0, and the casts truncate: a stored Power of 70000 becomes
			// (short) 4464, and a Status of 200 becomes (byte) -56.
			this.Power = (short) dev.optInt("Power");
			this.Status = (byte) dev.optInt("Status");
			this.WorkMode = (short) dev.optInt("WorkMode");
			this.PowerAtBatt = (short) dev.optInt("PowerAtBatt");
			this.BattCap = (short) dev.optInt("BattCap");
			// A missing PumpInfo becomes "", while opt on the next line leaves a missing
			// IntervalParam as null.
			this.PumpInfo = dev.optString("PumpInfo");
			this.IntervalParam = (String) dev.opt("IntervalParam");
			// Decoding happens only when the value is non-empty; otherwise the static array keeps
			// the bytes from an earlier load.
			if (dev.optString("IntervalParam") != null && dev.optString("IntervalParam").length() != 0) {
				intervalParam = Base64.decode(dev.optString("IntervalParam"), Base64.NO_WRAP);
			}
			if (dev.optString("PumpInfo") != null && dev.optString("PumpInfo").length() != 0) {
				pumpInfo = Base64.decode(dev.optString("PumpInfo"), Base64.NO_WRAP);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this;
	}
}
