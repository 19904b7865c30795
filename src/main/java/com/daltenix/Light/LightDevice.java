/*
 * Holds one light controller's state and saves it in SharedPreferences as a JSON string keyed by
 * device uid. The state is a protobuf LightDev record plus the alarm, action, mode and
 * configuration values from a parameter query. Each StoreDevice overload loads the saved copy with
 * LoadDevice, puts in the new part and writes the result back through ToJsonStr, so fields that
 * are not supplied keep their stored values. Structured fields are stored as Base64 (NO_WRAP) of
 * their byte form, while Mode and CfgLightId are stored as JSON numbers.
 */
package com.daltenix.Light;

import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto.LightDev;
import com.daltenix.Light.LightApi.ACTION;
import com.daltenix.Light.LightApi.ALARMS;
import com.daltenix.Light.LightApi.CFG_LIGHT;
import com.daltenix.Light.LightApi.CFG_TIDAL;
import com.daltenix.Light.LightApi.MsgGetParamRsp;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 灯光/控制设备类 **/
public class LightDevice {
	/**
	 * Starts every structured field as an empty instance so ToJsonStr and the merge can call into
	 * them without null checks; Mode and CfgLightId stay 0.
	 */
	public LightDevice(){
		Dev= LightDev.newBuilder().build();
		Alarms = new ALARMS();
		Action = new ACTION();
		CfgLight = new CFG_LIGHT();
		CfgTidal = new CFG_TIDAL();
	}

	public LightDev Dev;//设备属性

	/*************************** 来自灯光参数查询 ***************************/
	/** 灯光定时任务. **/
	public ALARMS Alarms;

	/** 灯光动作. **/
	public ACTION Action;

	/** 参数模式. **/
	public byte Mode;

	/** 灯光配置. **/
	public CFG_LIGHT CfgLight;

	/** 灯光配置的id. **/
	public byte CfgLightId;

	/** 潮汐配置. **/
	public CFG_TIDAL CfgTidal;

	/*******************************************************************************/

	/** 从Preferences加载设备详细信息(仅用于硬盘存取) **/
	public static LightDevice LoadDevice(String uid) {
		LightDevice dev = new LightDevice();
		String data = SharedPreferencesUtil.getString(IFishTankApp.mContext, uid);
		// A missing or unparsable entry still yields a device, and any field not read keeps its
		// constructor default.
		dev.FromJsonStr(data);
		return dev;
	}

	/** 存储设备基础信息到Preferences(仅用于硬盘存取) **/
	public static boolean StoreDevice(String uid, LightDevice dev) {
		String data = dev.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext, uid, data);
	}

	/** 存储设备基础信息到Preferences(仅用于硬盘存取) **/
	public static boolean StoreDevice(String uid, LightDev dev) {
		LightDevice device = LightDevice.LoadDevice(uid);
		// Only Dev is replaced; the query-derived fields come from the stored copy.
		device.Dev = dev;
		return StoreDevice(uid, device);
	}

	/** 根据查询响应更新从硬盘加载的设备对象并存储 ***/
	public static boolean StoreDevice(String uid, MsgGetParamRsp rsp) {
		LightDevice dev = ParseMsgGetParamRep2Device(LightDevice.LoadDevice(uid), rsp);
		return StoreDevice(uid, dev);
	}

	/** 根据参数提供的响应对象返回设备对象,设备一般从硬盘对象加载 ***/
	public static LightDevice ParseMsgGetParamRep2Device(LightDevice dev, MsgGetParamRsp rsp) {
		if (dev == null) dev = new LightDevice();
		if (rsp == null) return dev;
		// A field is overwritten only when the response carries it, so a partial response leaves
		// the other stored values in place; the passed dev is modified and returned.
		if (rsp.Alarms != null) dev.Alarms = rsp.Alarms;
		if (rsp.Action != null) dev.Action = rsp.Action;
		if (rsp.Mode != null) dev.Mode = rsp.Mode;
		if (rsp.CfgLight != null) dev.CfgLight = rsp.CfgLight;
		if (rsp.CfgLightId != null) dev.CfgLightId = rsp.CfgLightId;
		if (rsp.CfgTidal != null) dev.CfgTidal = rsp.CfgTidal;
		return dev;
	}

	/** 转换为json编码字符串 ***/
	public String ToJsonStr() {
		JSONObject json = new JSONObject();
		try {
			// When Dev is null nothing is written and the result is "{}".
			if (Dev != null) {
				json.put("Dev", Base64.encodeToString(Dev.toByteArray(),Base64.NO_WRAP));
				if (Alarms.toBytes() != null)
					json.put("Alarms", Base64.encodeToString(Alarms.toBytes(),Base64.NO_WRAP));
				if (Action.toBytes() != null)
					json.put("Action", Base64.encodeToString(Action.toBytes(),Base64.NO_WRAP));
				// The byte widens to int, so a Mode of (byte)200 is stored as -56, and the (byte)
				// cast in FromJsonStr restores the same bits.
				json.put("Mode", Mode);

				if (CfgLight.toBytes() != null)
					json.put("CfgLight", Base64.encodeToString(CfgLight.toBytes(),Base64.NO_WRAP));
				json.put("CfgLightId", CfgLightId);
				if (CfgTidal.toBytes() != null)
					json.put("CfgTidal", Base64.encodeToString(CfgTidal.toBytes(),Base64.NO_WRAP));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** 从json文档解析这个设备对象,返回this ***/
	public LightDevice FromJsonStr(String jsnStr) {
		try {
			JSONObject json;
			if (!TextUtils.isEmpty(jsnStr))
				new JSONObject(jsnStr);
			// If parsing throws JSONException, the catch leaves every field at its prior value.
			json = new JSONObject(jsnStr);
			String r;
			r = json.optString("Dev");
			if (r != null && r.length() > 0) {
				try {
					Dev = LightDev.parseFrom(Base64.decode(r,Base64.NO_WRAP));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// A fresh instance is made before decoding, so an absent key resets the field to
			// empty. Dev, by contrast, is replaced only when its key is present and decodes.
			Alarms = new ALARMS();
			r = json.optString("Alarms");
			if (r != null && r.length() > 0) {
				byte[] bs = Base64.decode(r,Base64.NO_WRAP);
				Alarms.fromBytes(bs, 0);
			}
			Action = new ACTION();
			r = json.optString("Action");
			if (r != null && r.length() > 0) {
				byte[] bs = Base64.decode(r,Base64.NO_WRAP);
				Action.fromBytes(bs, 0);
			}
			// optInt returns 0 for a missing key.
			Mode = (byte) json.optInt("Mode");

			CfgLight = new CFG_LIGHT();
			r = json.optString("CfgLight");
			if (r != null && r.length() > 0) {
				byte[] bs = Base64.decode(r,Base64.NO_WRAP);
				CfgLight.fromBytes(bs, 0);
			}
			CfgLightId = (byte) json.optInt("CfgLightId");

			CfgTidal = new CFG_TIDAL();
			r = json.optString("CfgTidal");
			if (r != null && r.length() > 0) {
				byte[] bs = Base64.decode(r,Base64.NO_WRAP);
				CfgTidal.fromBytes(bs, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
