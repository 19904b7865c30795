/*
 * Keeps one door lock's data (a protobuf device message plus battery capacity, notification flag,
 * adder and account type) as a JSON string in shared preferences, keyed by the device uid.
 * LoadDevice reads and parses that string, and StoreDevice serializes and writes it. The overloads
 * that take new data load the stored copy first, so fields they do not touch survive the update.
 * The protobuf travels inside the JSON as NO_WRAP Base64.
 */
package com.daltenix.DoorLock;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockDevice
{
	/**
	 * Starts as an empty message, so a device with nothing stored still has a non-null Dev.
	 */
	public DeviceProto.DoorLockDev Dev=DeviceProto.DoorLockDev.newBuilder().build();
	public int BattCap=0;
	public int NotifyFlg;
	public String AddBy;
	public int AccountType;

	public static DoorLockDevice LoadDevice(String uid)
	{
		DoorLockDevice fd= new DoorLockDevice();
		String strjson= SharedPreferencesUtil.getString(IFishTankApp.mContext,uid);
		fd.FromJsonStr(strjson);
		return fd;
	}
	public static boolean StoreDevice(String uid, DoorLockDevice fd)
	{
		String strjson=fd.ToJsonStr();
		return SharedPreferencesUtil.putString(IFishTankApp.mContext,uid,strjson);
	}
	public static boolean StoreDevice(String uid, DeviceProto.DoorLockDev dev)
	{
		// Loading first keeps the stored BattCap, NotifyFlg, AddBy and AccountType; only Dev is
		// replaced.
		DoorLockDevice fd =LoadDevice(uid);
		fd.Dev=dev;
		return StoreDevice(uid,fd);
	}
	public static boolean StoreDevice(String uid, DoorLockApi.MsgGetParamRsp msg){
		DoorLockDevice fd=LoadDevice(uid);
		fd=ParseMsgGetParamRep2Device(fd,msg);
		return StoreDevice(uid,fd);
	}
	public static DoorLockDevice ParseMsgGetParamRep2Device(DoorLockDevice fd, DoorLockApi.MsgGetParamRsp msg){
		if(fd==null) fd=new DoorLockDevice();

		return fd;
	}
	
	public String ToJsonStr()
	{
		JSONObject json = new JSONObject();  
        try {	
        	
        	// When Dev is null nothing is written, and the result is an empty JSON object.
        	if(Dev!=null)
        	{
        		json.put("Dev", Base64.encodeToString(Dev.toByteArray(), Base64.NO_WRAP));
        		
        		json.put("BattCap", BattCap);
        		json.put("NotifyFlg", NotifyFlg);
        		json.put("AddBy", AddBy);
        		json.put("AccountType", AccountType);
        	}
        } catch (JSONException e) {  
            e.printStackTrace();  
        }  
        return json.toString();
	}
	
	public DoorLockDevice FromJsonStr(String str)
	{
		try {  
            JSONObject json=new JSONObject(str);
            
            
        		BattCap=json.optInt("BattCap");
        		NotifyFlg=json.optInt("NotifyFlg");
        		AddBy=json.optString("AddBy");
        		AccountType=json.optInt("AccountType");
        		
        		// A missing "Dev" key yields an empty string and keeps the default empty message;
        		// a malformed payload is only logged and also leaves Dev as it was.
        		str=json.optString("Dev");
	            if(str!=null&&str.length()>0) {
					try {
						Dev = DeviceProto.DoorLockDev.parseFrom(Base64.decode(str, Base64.NO_WRAP));
					}catch(InvalidProtocolBufferException e){
						e.printStackTrace();
					}
	            }
	            
        	
        	
        } catch (JSONException e) {  
            e.printStackTrace();  
        }  
		return this;
	}
}
