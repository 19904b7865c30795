/*
 * Keeps a heater's cached state per storage key: a protobuf device record plus its latest
 * readings, saved as a JSON string through SharedPreferencesUtil. LoadDevice and the StoreDevice
 * overloads form a load, merge and save cycle, so each store reads the saved entry first and
 * overwrites only what the caller supplies. ToJsonStr and FromJsonStr must agree on key names,
 * including TempMax and TempMin for the MaxTemp and MinTemp fields.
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

public class HeaterDevice {
	public DeviceProto.HeaterDev Dev;
	
	public float			RealTimeTemp;
	public float			TargetTemp;
	public float			MaxTemp;
	public float			MinTemp;
	public byte				WorkStatus;
	public byte				WarningFlg;
	public float			RealTimePower;
	  
	public HeaterDevice()
	{
		Dev = DeviceProto.HeaterDev.newBuilder().build();
	}
	
	public static HeaterDevice LoadDevice(String key)
	{
		HeaterDevice dev = new HeaterDevice();
		String js = SharedPreferencesUtil.getString(IFishTankApp.mContext, key);
		dev = dev.FromJsonStr(js);
		return dev;
	}
	
	public static boolean StoreDevice(String key, HeaterDevice dev) {
		String js = dev.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext, key, js);
	}
	
	public static boolean StoreDevice(String key, DeviceProto.HeaterDev dev) {
		// Reloads the saved entry so readings already stored survive; only Dev is replaced.
		HeaterDevice device = LoadDevice(key);
		device.Dev = dev;
		return StoreDevice(key, device);
	}
	
	public static boolean StoreDevice(String key, HeaterApi.MsgGetParamRsp msgGetParamRsp) {
		HeaterDevice device = LoadDevice(key);
		device = ParseMsgGetParamRep2Device(device, msgGetParamRsp);
		// A null response makes the parse return null, so nothing is written and false is
		// returned.
		if(device == null)
			return false;
		return StoreDevice(key, device);
	}
	
	public static HeaterDevice ParseMsgGetParamRep2Device(HeaterDevice dev, HeaterApi.MsgGetParamRsp msgGetParamRsp) 
	{
		if(dev == null)
			dev = new HeaterDevice();
		
		if(msgGetParamRsp == null)
		{
			Log.d("TAG", "HeaterDevice msgGetParamRsp" + msgGetParamRsp);
			return null;
		}
		
		// Only fields the response carries are copied; null ones leave the previous values in
		// place.
		if(msgGetParamRsp.RealTimeTemp != null)
			dev.RealTimeTemp = msgGetParamRsp.RealTimeTemp;
		
		if(msgGetParamRsp.TargetTemp != null)
			dev.TargetTemp = msgGetParamRsp.TargetTemp;
		
		if(msgGetParamRsp.MaxTemp != null)
			dev.MaxTemp = msgGetParamRsp.MaxTemp;
		
		if(msgGetParamRsp.MinTemp != null)
			dev.MinTemp = msgGetParamRsp.MinTemp;
		
		if(msgGetParamRsp.WorkStatus != null)
			dev.WorkStatus = msgGetParamRsp.WorkStatus;
		
		if(msgGetParamRsp.WarningFlg != null)
			dev.WarningFlg = msgGetParamRsp.WarningFlg;
		
		if(msgGetParamRsp.RealTimePower != null)
			dev.RealTimePower = msgGetParamRsp.RealTimePower;
		
		return dev;
	}
	
	public String ToJsonStr() {
		String js;
		JSONObject s=new JSONObject();
		try {
			if(Dev!=null)
			{
				s.put("Dev", Base64.encodeToString(Dev.toByteArray(), Base64.NO_WRAP));

				// NaN marks a reading that was never loaded, since optDouble gives NaN for a
				// missing key, so it is left out rather than written.
				if(!Float.isNaN(RealTimeTemp))
					s.put("RealTimeTemp", RealTimeTemp);
				if(!Float.isNaN(TargetTemp))
					s.put("TargetTemp", TargetTemp);
				if(!Float.isNaN(MaxTemp))
					s.put("TempMax", MaxTemp);
				if(!Float.isNaN(MinTemp))
					s.put("TempMin", MinTemp);
				s.put("WorkStatus", WorkStatus);
				s.put("WarningFlg", WarningFlg);
				if(!Float.isNaN(RealTimePower))
					s.put("RealTimePower", RealTimePower);				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		js=s.toString();
		return js;		
	}
	
	public HeaterDevice FromJsonStr(String strJson) {
		try {
			JSONObject s = new JSONObject(strJson);
			// A missing or empty Dev keeps the current record; a corrupt one is logged and also
			// keeps it.
			String DevStr = s.optString("Dev");
			if(DevStr!=null && DevStr.length()>0)
			{
				try {
					Dev = DeviceProto.HeaterDev.parseFrom( Base64.decode(DevStr, Base64.NO_WRAP));	
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}

			// Missing float keys come back as NaN and missing byte keys as 0; the byte casts keep
			// only the low eight bits. If the string is not valid JSON, the constructor throws
			// first and every field keeps its prior value.
			RealTimeTemp = (float) s.optDouble("RealTimeTemp");
			TargetTemp = (float) s.optDouble("TargetTemp");
			MaxTemp = (float) s.optDouble("TempMax");
			MinTemp = (float) s.optDouble("TempMin");
			WorkStatus = (byte) s.optInt("WorkStatus");
			WarningFlg = (byte) s.optInt("WarningFlg");
			RealTimePower = (float) s.optDouble("RealTimePower");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
