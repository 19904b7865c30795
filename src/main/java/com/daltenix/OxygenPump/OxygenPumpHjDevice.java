/*
 * Local cache of one pump's state, keyed by serial number and saved as a JSON string through
 * SharedPreferencesUtil. LoadDevice parses the saved string with FromJsonStr. The StoreDevice
 * overloads load the current copy, merge in firmware info or a parameter reply, and write it back
 * with ToJsonStr. ToJsonStr leaves out null fields and FromJsonStr reads missing numbers as 0, so
 * a save and reload turns an unknown Power, Mode, PumpStatus or FeedTime into 0.
 */
package com.daltenix.OxygenPump;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OxygenPumpHjDevice {
	/**
	 * Protobuf message saved as Base64 under "Dev"; it starts as an empty message.
	 */
	public DeviceProto.OxygenPumpDev Dev;	//设备的固件版本和WIFI固件版本等	
	
	public Short Power;
	public Byte PumpStatus;
	public Short Mode;
	public String IntervalParam;
	/**
	 * Static, so shared by every instance. FromJsonStr replaces it with the decoded IntervalParam
	 * of the last device loaded, and that array's length follows the data rather than 3.
	 */
	public static byte[] intervalParam = new byte[3];
	public String PumpInfo;
	/**
	 * Static and shared in the same way. It is replaced from PumpInfo on each load, with a length
	 * that follows the decoded data.
	 */
	public static byte[] pumpInfo = new byte[4];
	public Byte FeedTime;
	
	public OxygenPumpHjDevice() {
		Dev = DeviceProto.OxygenPumpDev.newBuilder().build();
	}
	
	/**
	 * The device starts with an empty Dev, and FromJsonStr then overlays whatever the string
	 * stored under Sn holds.
	 */
	public static OxygenPumpHjDevice LoadDevice(String Sn) {
		OxygenPumpHjDevice device = new OxygenPumpHjDevice();
		String jsonStr = SharedPreferencesUtil.getString(IFishTankApp.mContext, Sn);
		device.FromJsonStr(jsonStr);
		return device;
	}
	
	public static boolean StoreDevice(String Sn, OxygenPumpHjDevice device) {
		String jsonStr = device.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext, Sn, jsonStr);
	}	
	
	
	/**
	 * Replaces only the firmware message; all other fields come from the stored copy.
	 */
	public static boolean StoreDevice(String Sn, DeviceProto.OxygenPumpDev dev) {
		OxygenPumpHjDevice device = LoadDevice(Sn);
		device.Dev = dev;
		return StoreDevice(Sn, device);
	}
	
	/**
	 * Returns false and stores nothing when msgParamRsp is null.
	 */
	public static boolean StoreDevice(String Sn, OxygenPumpHjApi.MsgGetParamRsp msgParamRsp) {
		OxygenPumpHjDevice device = ParseMsgGetParamRep2Device(LoadDevice(Sn), msgParamRsp);
		if (device == null) {
			return false;
		}
		return StoreDevice(Sn, device);
	}
	
	/**
	 * Copies only the non-null fields of the reply onto device, so values the reply omitted keep
	 * their cached values. A null reply returns null even when device was given.
	 */
	public static OxygenPumpHjDevice ParseMsgGetParamRep2Device(OxygenPumpHjDevice device, OxygenPumpHjApi.MsgGetParamRsp msgParamRsp) {
		if (device == null) {
			device = new OxygenPumpHjDevice();
		}
		if (msgParamRsp == null) {
			return null;
		}

		if (msgParamRsp.Power != null) {
			device.Power = msgParamRsp.Power;
		}		
		if (msgParamRsp.PumpStatus != null) {
			device.PumpStatus = msgParamRsp.PumpStatus;
		}
		if (msgParamRsp.IntervalParam != null) {
			device.IntervalParam = msgParamRsp.IntervalParam;
		}
		if (msgParamRsp.Mode != null) {
			device.Mode = msgParamRsp.Mode;
		}
		if (msgParamRsp.PumpInfo != null) {
			device.PumpInfo = msgParamRsp.PumpInfo;
		}
		if (msgParamRsp.FeedTime != null) {
			device.FeedTime = msgParamRsp.FeedTime;
		}
		
		return device;
	}
	
	public String ToJsonStr() {
		//把字段都变成一个JSONObject对象
    	JSONObject jsonObj = new JSONObject();
		try {
			if (Dev != null) {
				//嵌套的ProtoBuf消息转换成Base64编码之后再作为成员变量存储
				byte[] DevByteArray = Dev.toByteArray();
				jsonObj.put("Dev", Base64.encodeToString(DevByteArray, Base64.NO_WRAP));
			}

			// org.json's put removes the key when the value is null, so unknown fields are simply
			// absent from the saved string.
			jsonObj.put("Power", Power);
			jsonObj.put("Status", PumpStatus);
			jsonObj.put("Mode", Mode);
			jsonObj.put("IntervalParam", IntervalParam);
			jsonObj.put("PumpInfo", PumpInfo);
			jsonObj.put("FeedTime", FeedTime);

		} catch (JSONException e) {
			e.printStackTrace();
			return jsonObj.toString();
		}
		return jsonObj.toString();
	}

	public OxygenPumpHjDevice FromJsonStr(String JsonStr) {
			
        try {
        	//把字段都变成一个JSONObject对象
        	JSONObject jsonObj = new JSONObject(JsonStr);
        	
        	String DevStr = jsonObj.optString("Dev");
			
			// An empty or missing Dev leaves the current message in place.
			if (DevStr != null && DevStr.length() > 0) {
				try {
					//用Base64编码之后再包含一成员变量存储Json嵌套
					Dev = DeviceProto.OxygenPumpDev.parseFrom(Base64.decode(DevStr, Base64.NO_WRAP));
				} catch (InvalidProtocolBufferException e) {
					// A corrupt Dev is logged and the earlier message kept, and the other fields
					// are still read.
					e.printStackTrace();
				}
			}

			
			// optInt gives 0 for a missing key, so a field saved as null comes back as 0, not
			// null.
			Power = (short) jsonObj.optInt("Power");
			//ToJsonStr把PumpStatus存在"Status"中
			PumpStatus = (byte) jsonObj.optInt("Status");
			Mode = (short) jsonObj.optInt("Mode");
			FeedTime = (byte) jsonObj.optInt("FeedTime");
			PumpInfo = jsonObj.optString("PumpInfo");
			
        	// opt keeps IntervalParam null when absent, while optString below returns an empty
        	// string and skips the decode.
        	IntervalParam = (String)jsonObj.opt("IntervalParam");
			String intervalParamStr = jsonObj.optString("IntervalParam");
			if (intervalParamStr != null && intervalParamStr.length() > 0) {
				intervalParam = Base64.decode(intervalParamStr, Base64.NO_WRAP);
			}
			
			String pumpInfoStr = jsonObj.optString("PumpInfo");
			if (pumpInfoStr != null && pumpInfoStr.length() > 0) {
				pumpInfo = Base64.decode(pumpInfoStr, Base64.NO_WRAP);
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns this for chaining. When the constructor throws JSONException, every field keeps
		// its previous value.
		return this;
	}	
}
