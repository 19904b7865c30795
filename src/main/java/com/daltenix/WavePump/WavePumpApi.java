/*
 * Sends wave-pump commands to a remote HTTP service and packs the pump's binary settings.
 * SetParam, GetParam and GetRecord each start a new thread. That thread builds form parameters
 * that begin with ProductId and DeviceId, posts them through the shared HttpManager to
 * Common.deviceUrl plus an endpoint name, and calls the callback on that worker thread. A null
 * reply or unparsable JSON gives result code -3. Each call returns before its request ends.
 * GetParam hands the reply JSON to GetParamRspProcess to build a MsgGetParamRsp, and alarm
 * schedules travel as Base64 of the ALARM byte layout, which is made of nine-byte ALARM_ENTRY
 * records.
 */
package com.daltenix.WavePump;

import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WavePumpApi {
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static WavePumpApi instance = new WavePumpApi();
    public static WavePumpApi getInstance() {
        return instance;
    }
    private WavePumpApi() {}
    
    private static final String WavePumpUrl = Common.deviceUrl;
    
    /**
     * Sent as ProductId by SetParam and GetParam.
     */
    String mProductId = "WavePump";
    LSIotApi mLSIotApi = new LSIotApi();
    HttpManager mHttpManager = HttpManager.getInstance();

    public String GetMyUid(){
    	return LSIotApi.GetMyUid();
    }
    
    public interface ScanDevRsp {
    	void OnResult (LSIotApi.MsgScanDevRsp Rsp);
    };
    
    /**
     * Passes each scan result from LSIotApi.ScanDev straight to Rsp, and drops it when Rsp is
     * null. The ProductId argument is used here, not mProductId.
     */
    public void ScanDev(String ProductId, final LSIotApi.ScanDevRsp Rsp){
    	LSIotApi.ScanDev(ProductId, new LSIotApi.ScanDevRsp(){
			@Override
			public void OnResult(final LSIotApi.MsgScanDevRsp Rsp2) {
				if(Rsp != null)Rsp.OnResult(Rsp2);
			}
    	});
    }
    public void StopScanDev(){
    	LSIotApi.StopScanDev();
    }

    public interface LoginRsp {
    	void OnResult (String DeviceId, int Ret);
    };
    
    public static class MsgLoginCmd {
    	public String User;
    	public String Pwd;
    }
    
    public interface GetRecordRsp {
    	void OnResult (int Ret, JSONObject JsonObj);
    }
    
    public interface SetParamRsp {
    	void OnResult (String DeviceId, int Ret);
    }
    /**
     * A null field is left out of the request, so only the settings that are set get sent.
     */
    public static class MsgSetParamCmd {
    	public Byte Power;
    	public Byte MasterSlave;
    	public Byte Mode;
    	public Byte WavePeriod;
    	public Byte FeedTime;
    	public Byte NightModeEnable;
    	public Byte NightModePower;
    	public Byte KeyLock;
    	public ALARM Alarm;
    	public Byte TidalFlg;
    	public String CfgTidal;
    }
    /**
     * Cmd must not be null, since the worker thread reads every field. Rsp gets the service's Ret,
     * or -3 on no reply, bad JSON or a missing Ret.
     */
    public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp){
    	new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
		    	// The mask sends the byte unsigned: a Byte of -56 goes out as "200".
		    	if(Cmd.Power != null)pList.add(new BasicNameValuePair("Power", ""+(Cmd.Power&0xff)));
		    	if(Cmd.MasterSlave != null)pList.add(new BasicNameValuePair("MasterSlave", ""+(Cmd.MasterSlave&0xff)));
		    	if(Cmd.Mode != null)pList.add(new BasicNameValuePair("Mode", ""+(Cmd.Mode&0xff)));
		    	if(Cmd.WavePeriod != null)pList.add(new BasicNameValuePair("WavePeriod", ""+(Cmd.WavePeriod&0xff)));
		    	if(Cmd.FeedTime != null)pList.add(new BasicNameValuePair("FeedTime", ""+(Cmd.FeedTime&0xff)));
		    	if(Cmd.NightModeEnable != null)pList.add(new BasicNameValuePair("NightModeEnable", ""+(Cmd.NightModeEnable&0xff)));
		    	if(Cmd.NightModePower != null)pList.add(new BasicNameValuePair("NightModePower", ""+(Cmd.NightModePower&0xff)));
		    	if(Cmd.KeyLock != null)pList.add(new BasicNameValuePair("KeyLock", ""+(Cmd.KeyLock&0xff)));
		    	if(Cmd.Alarm != null) {
		    		// Builds a comma-separated list of the signed alarm bytes, used only for the
		    		// debug log.
		    		byte[]  bs = android.util.Base64.decode(android.util.Base64.encodeToString(Cmd.Alarm.toBytes(), android.util.Base64.NO_WRAP), android.util.Base64.NO_WRAP);
		    		String str = "";
		    		for(int i = 0; i < bs.length; i++) {
		    			str += ((int)bs[i])+",";
		    		}
		    		Log.d("--decode:set", str);
		    		// NO_WRAP keeps the Base64 on one line, so it fits in a single form value.
		    		pList.add(new BasicNameValuePair("Alarm", ""+android.util.Base64.encodeToString(Cmd.Alarm.toBytes(), android.util.Base64.NO_WRAP)));
		    	}
		    	if(Cmd.TidalFlg != null)pList.add(new BasicNameValuePair("TidalFlg", ""+(Cmd.TidalFlg&0xff)));
		    	// CfgTidal is passed through as the caller's string, with no encoding here.
		    	if(Cmd.CfgTidal != null)pList.add(new BasicNameValuePair("CfgTidal", ""+Cmd.CfgTidal));
		    	Log.d("--wave", "pList="+pList.toString());
				String Rep = mHttpManager.HttpRequest(WavePumpUrl+"RtSetParam", pList);
		    	if(Rsp != null){
		    		if(Rep != null) {
				    	try {
							JSONObject JsonObj = new JSONObject(Rep);
							Log.d("--wave", "Rsp="+JsonObj.toString());
							// getInt throws when Ret is absent, so that case falls through to the
							// -3 result below.
							Rsp.OnResult(DeviceId, JsonObj.getInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
		    		Rsp.OnResult(DeviceId, -3);
		    	}
			}
   		}).start();

    	// Always 0, because the outcome arrives later through Rsp.
    	return 0;
    }

    /**
     * Every flag starts false, so only the names the caller turns on are requested.
     */
    public static class MsgGetParamCmd {
    	public boolean Power;
    	public boolean MasterSlave;
    	public boolean Mode;
    	public boolean WavePeriod;
    	public boolean FeedTime;
    	public boolean NightModeEnable;
    	public boolean NightModePower;
    	public boolean KeyLock;
    	public boolean PumpStatus;
    	public boolean RealtimePower;
    	public boolean Alarm;
    	public boolean TidalFlg;
    	public boolean CfgTidal;
		public MsgGetParamCmd() {
			Power = false;
			MasterSlave = false;
			Mode = false;
	    	WavePeriod = false;
	    	FeedTime = false;
	    	NightModeEnable = false;
	    	NightModePower = false;
	    	PumpStatus = false;
	    	Alarm = false;
	    	TidalFlg = false;
	    	CfgTidal = false;
		}
    }
    public static class MsgGetParamRsp {
    	public Byte Power;
    	public Byte MasterSlave;
    	public Byte Mode;
    	public Byte WavePeriod;
    	public Byte FeedTime;
    	public Byte NightModeEnable;
    	public Byte NightModePower;
    	public Byte PumpStatus;
    	public Byte RealtimePower;
    	public Byte KeyLock;
    	public ALARM Alarm;
    	public Byte TidalFlg;
    	public CFG_TIDAL CfgTidal;
    	public String CfgTidals;
    	public Byte x;
    }
    public interface GetParamRsp {
    	void OnResult (String DeviceId, int Ret, MsgGetParamRsp MsgGetParamRsp);
    }
    
    /**
     * Turns a parsed RtGetParam reply into a MsgGetParamRsp. A missing Ret reads as 0 and counts
     * as success.
     */
    void GetParamRspProcess(String DeviceId, JSONObject JsonObj, GetParamRsp Rsp){
    	if(Rsp == null)return;
    	// A non-zero Ret is reported with a null message, so callers must check Ret before using
    	// the message.
    	if(JsonObj.optInt("Ret") != 0){
    		Rsp.OnResult(DeviceId, JsonObj.optInt("Ret"), null);
    		return;
    	}
		JSONObject JsonObjData = JsonObj.optJSONObject("Data");
		// With no Data object the callback still runs, and every field stays null.
		if(JsonObjData == null)JsonObjData = new JSONObject();
    	MsgGetParamRsp MsgGetParamRsp = new MsgGetParamRsp();
		// Each int is narrowed to a byte, so 200 is stored as -56; the reader masks it back with
		// 0xFF.
		if(JsonObjData.has("Power"))MsgGetParamRsp.Power = (byte) JsonObjData.optInt("Power");
		if(JsonObjData.has("Mode"))MsgGetParamRsp.Mode = (byte) JsonObjData.optInt("Mode");
		if(JsonObjData.has("WavePeriod"))MsgGetParamRsp.WavePeriod = (byte) JsonObjData.optInt("WavePeriod");
		if(JsonObjData.has("FeedTime"))MsgGetParamRsp.FeedTime = (byte) JsonObjData.optInt("FeedTime");
		if(JsonObjData.has("NightModeEnable"))MsgGetParamRsp.NightModeEnable = (byte) JsonObjData.optInt("NightModeEnable");
		if(JsonObjData.has("NightModePower"))MsgGetParamRsp.NightModePower = (byte) JsonObjData.optInt("NightModePower");
		if(JsonObjData.has("PumpStatus"))MsgGetParamRsp.PumpStatus = (byte) JsonObjData.optInt("PumpStatus");
		// The wire key is spelled RealTimePower, which differs from the field name.
		if(JsonObjData.has("RealTimePower"))MsgGetParamRsp.RealtimePower = (byte) JsonObjData.optInt("RealTimePower");
		if(JsonObjData.has("KeyLock"))MsgGetParamRsp.KeyLock = (byte) JsonObjData.optInt("KeyLock");
		if(JsonObjData.has("TidalFlg"))MsgGetParamRsp.TidalFlg = (byte) JsonObjData.optInt("TidalFlg");
		if(JsonObjData.has("MasterSlave"))MsgGetParamRsp.MasterSlave = (byte) JsonObjData.optInt("MasterSlave");
		// Only the raw string goes into CfgTidals; the CfgTidal object is left null here.
		if(JsonObjData.has("CfgTidal"))MsgGetParamRsp.CfgTidals = JsonObjData.optString("CfgTidal");
		if(JsonObjData.has("Alarm")) {
			String data = JsonObjData.optString("Alarm");
			MsgGetParamRsp.Alarm = new ALARM();
			// This first decode only feeds the log line; the decode below fills Alarm through
			// ALARM.fromBytes.
			byte[]  bs = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
			String str = "";
			for(int i = 0; i < bs.length; i++) {
				str += ((int)bs[i])+",";
			}
			Log.d("--decode:get", str);
			MsgGetParamRsp.Alarm.fromBytes(android.util.Base64.decode(data, android.util.Base64.NO_WRAP));
		}
		Rsp.OnResult(DeviceId, JsonObj.optInt("Ret"), MsgGetParamRsp);
    }
    /**
     * Asks for all parameters except MasterSlave and CfgTidal.
     */
    public int GetParam(final String DeviceId, GetParamRsp Rsp){
    	MsgGetParamCmd Cmd = new MsgGetParamCmd();
    	Cmd.Power = true;
    	Cmd.Mode = true;
    	Cmd.WavePeriod = true;
    	Cmd.FeedTime = true;
    	Cmd.NightModeEnable = true;
    	Cmd.NightModePower = true;
    	Cmd.PumpStatus = true;
    	Cmd.TidalFlg = true;
    	Cmd.Alarm = true;
    	Cmd.RealtimePower = true;
    	Cmd.KeyLock = true;
    	GetParam(DeviceId,Cmd, Rsp);
    	return 0;
    }
    /**
     * Rsp gets -3 when there is no reply or it is not JSON. Otherwise GetParamRspProcess handles
     * it, and that also does nothing when Rsp is null.
     */
    public int GetParam(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp){
    	new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
		    	String Str = "";
		    	if(Cmd.Power)Str += "Power;";
		    	if(Cmd.MasterSlave)Str += "MasterSlave;";
		    	if(Cmd.Mode)Str += "Mode;";
		    	if(Cmd.WavePeriod)Str += "WavePeriod;";
		    	if(Cmd.FeedTime)Str += "FeedTime;";
		    	if(Cmd.NightModeEnable)Str += "NightModeEnable;";
		    	if(Cmd.NightModePower)Str += "NightModePower;";
		    	if(Cmd.PumpStatus)Str += "PumpStatus;";
		    	if(Cmd.Alarm)Str += "Alarm;";
		    	if(Cmd.TidalFlg)Str += "TidalFlg;";
		    	if(Cmd.CfgTidal)Str += "CfgTidal;";
		    	if(Cmd.RealtimePower)Str += "RealTimePower;";
		    	if(Cmd.KeyLock)Str += "KeyLock;";
				// Names are joined with a trailing semicolon, in the order of the checks above.
				// Power and KeyLock give "Power;KeyLock;".
				pList.add(new BasicNameValuePair("ParamList", Str));
				Log.d("--wave", "List="+pList.toString());
				String Rep = mHttpManager.HttpRequest(WavePumpUrl+"RtGetParam", pList);
		    	if(Rsp != null){
		    		if(Rep != null) {
				    	try {
							JSONObject JsonObj = new JSONObject(Rep);
							Log.d("--wave", "Rsp="+JsonObj.toString());
							GetParamRspProcess(DeviceId, JsonObj, Rsp);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
		    		Rsp.OnResult(DeviceId, -3, null);
		    	}
			}
   		}).start();
    	return 0;
    }
    /**
     * From and To are sent exactly as given. On success Rsp receives Ret and the whole reply
     * object.
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp){
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				pList.add(new BasicNameValuePair("ProductId", "WavePump"));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
				pList.add(new BasicNameValuePair("From", From));
				pList.add(new BasicNameValuePair("To", To));
				String Rep = mHttpManager.HttpRequest(WavePumpUrl+"GetRecord", pList);
		    	if(Rsp != null){
		    		if(Rep != null) {
				    	try {
							JSONObject JsonObj = new JSONObject(Rep);
							// A missing Ret throws here and ends in the -3 call below.
							Rsp.OnResult(JsonObj.getInt("Ret"), JsonObj);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		}
		    		Rsp.OnResult(-3, null);
		    	}
			}
   		}).start();
    }



    /**
     * One alarm in a nine-byte record. Byte 0 packs CfgEnable in bit 7, CfgRepeatType in bits 4 to
     * 6 and CfgOnOff in bit 0. Bytes 1 to 8 hold Year through Mode.
     */
    public static class ALARM_ENTRY {
    	public boolean CfgEnable;
    	public byte CfgRepeatType;//0x0-None;0x1-Week;0x2-Day;0x3-Month;0x4-Year
    	public boolean CfgOnOff;
    	public byte Year;
     	public byte Month;
    	public byte Day;
    	public byte WeekMask;
    	public byte Hour;
    	public byte Min;
    	public byte Sec;
    	public byte Mode;
    	public ALARM_ENTRY(){
    		CfgEnable = false;
    		CfgRepeatType = 0x0;
    		CfgOnOff = false;
    		Year = 0;
         	Month = 0;
        	Day = 0;
        	WeekMask = 0;
        	Hour = 0;
        	Min = 0;
        	Sec = 0;
        	Mode = 0;
    	}
    	public static int GetSize(){
    		return 9;
    	}
    	public byte[] toBytes(){
    		byte[] bType = new byte[9];
    		// Example: enabled, weekly (1) and on gives 0x10 | 0x80 | 0x01 = 0x91.
    		int b = this.CfgRepeatType << 4;
    		b |= this.CfgEnable ? 0x80 : 0x00;
    		bType[0] = (byte) (this.CfgOnOff ? (b | 0x01) : b);
    		bType[1] = Year;
    		bType[2] = Month;
    		bType[3] = Day;
    		bType[4] = WeekMask;
    		bType[5] = Hour;
    		bType[6] = Min;
    		bType[7] = Sec;
    		bType[8] = Mode;
    		return bType;
    	}
    	public void fromBytes(byte[] b){
    		this.CfgEnable = (b[0] & 0x80) != 0;
    		// Only three bits are read, so repeat types 0 to 7 round-trip.
    		this.CfgRepeatType = (byte) ((b[0] >> 4) & 0x7);
    		this.CfgOnOff = (b[0] & 0x01) != 0;
    		this.Year = b[1];
    		this.Month = b[2];
    		this.Day = b[3];
    		this.WeekMask = b[4];
    		this.Hour = b[5];
    		this.Min = b[6];
    		this.Sec = b[7];
    		this.Mode = b[8];
    	}
    	/**
    	 * Year, Month, Day and Mode are not checked, so an entry that only sets a date counts as
    	 * empty.
    	 */
    	public boolean IsValid(){
    		return this.CfgEnable || this.CfgRepeatType != 0 || this.CfgOnOff || this.WeekMask != 0 || this.Hour != 0 || this.Min != 0 || this.Sec != 0;
    	}
    	/**
    	 * Bit 0 is Sunday up to bit 6 Saturday. The result starts with a space and each label ends
    	 * with one.
    	 */
    	public String GetWeekString(){
    		String Str = " ";
    		if((this.WeekMask&0x01) != 0)Str += "周日 ";
    		if((this.WeekMask&0x02) != 0)Str += "周一 ";
    		if((this.WeekMask&0x04) != 0)Str += "周二 ";
    		if((this.WeekMask&0x08) != 0)Str += "周三 ";
    		if((this.WeekMask&0x10) != 0)Str += "周四 ";
    		if((this.WeekMask&0x20) != 0)Str += "周五 ";
    		if((this.WeekMask&0x40) != 0)Str += "周六 ";
			return Str;
    	}
    	/**
    	 * Values outside 0 to 4 give an empty string.
    	 */
    	public String GetRepeatString(){
    		String RepeatTypeStr = "";
			switch (this.CfgRepeatType) {
			case 0x0:
				RepeatTypeStr = "只执行一次";
				break;
			case 0x1:
				RepeatTypeStr = " "+this.GetWeekString();
				break;
			case 0x2:
				RepeatTypeStr = "每天";
				break;
			case 0x3:
				RepeatTypeStr = "每月:";
				break;
			case 0x4:
				RepeatTypeStr = "每年:";
				break;
			}
    		return RepeatTypeStr;
    	}
    }
    
    /**
     * Wire form: one header byte, then nine bytes per entry.
     */
    public static class ALARM {
    	public ALARM_ENTRY[] AlarmEntryList;
    	public byte[] toBytes(){
    		// AlarmEntryList must be set first; two entries give a 19-byte array.
    		byte[] bType = new byte[9*AlarmEntryList.length+1];
    		// The header byte is always written as 16 and never read back by fromBytes.
    		bType[0] = 16;
    		for(int i = 0; i < AlarmEntryList.length; i++){
    			System.arraycopy(AlarmEntryList[i].toBytes(), 0, bType, 9*i+1, 9);
    			
    		}
    		return bType;
    	}
    	public void fromBytes(byte[] b){
    		// The count comes from the length, not the header. 19 or 20 bytes give 2 entries and
    		// leftover bytes are dropped. A one-byte array gives none.
    		AlarmEntryList = new ALARM_ENTRY[(b.length-1) / 9];
    		for(int i = 0; i < (b.length-1)/9; i++) {
    			byte[] entry = new byte[9];
        		System.arraycopy(b, 9*i+1, entry, 0, 9);
    			AlarmEntryList[i] = new ALARM_ENTRY();
    			AlarmEntryList[i].fromBytes(entry);
    		}
    	}
    }
    
    /**
     * Power packed as two little-endian bytes.
     */
    public static class ACTION {
    	public byte Power;
    	public static int GetSize(){
    		return 2;
    	}
    	public byte[] toBytes(){
    		byte[] bType = new byte[GetSize()];
    		bType[0] = (byte) ((this.Power) & 0xff);
    		// The shift works on the sign-extended value, so the high byte is 0x00 for 0 to 127
    		// and 0xFF for negative Power.
    		bType[1] = (byte) ((this.Power >> 8) & 0xff);
    		return bType;
    	}
    	public void fromBytes(byte[] bType, int i){
    		// Casting back to byte keeps only the low byte, so the result equals bType[i].
    		this.Power = (byte) ((bType[i+0]&0xff) | (bType[i+1] << 8));
    	}
    }
    
    /**
     * Three bytes: Time as a little-endian 16-bit value, then Power. Time 300 (0x012C) becomes
     * 0x2C, 0x01.
     */
    public static class TIME_POWER {
    	public short Time;
    	public byte Power;
    	public static int GetSize(){
    		return 3;
    	}
    	public byte[] toBytes(){
    		byte[] bType = new byte[GetSize()];
    		bType[0] = (byte) (Time&0xff);
    		bType[1] = (byte) ((Time >> 8) &0xff);
    		bType[2] = (byte) (Power&0xff);
    		return bType;
    	}
    	public void fromBytes(byte[] bType, int i){
    		// Both bytes are masked before they are combined; values of 32768 or more wrap to a
    		// negative short.
    		Time = (short) ((bType[i+0]&0xff) + ((bType[i+1]&0xff) << 8));
    		Power = (byte) (bType[i+2]&0xff);
    	}
    }
    
    /**
     * Wire form: a count byte, then one three-byte TIME_POWER per entry, so two entries take 7
     * bytes.
     */
    public static class CFG_TIDAL {
    	public List<TIME_POWER> ListTimePower = new ArrayList<WavePumpApi.TIME_POWER>();
    	public byte[] toBytes(){
    		byte[] bType = new byte[TIME_POWER.GetSize()*ListTimePower.size()+1];
    		// The size is narrowed to a byte, so the count is only exact up to 255 entries.
    		bType[0] = (byte)ListTimePower.size();
    		for(int i = 0; i < ListTimePower.size(); i++){
    			byte[] b = ListTimePower.get(i).toBytes();
    			System.arraycopy(b, 0, bType, i*b.length+1, b.length);
    			
    		}
    		return bType;
    	}
    	public void fromBytes(byte[] bType, int i){
    		ListTimePower = new ArrayList<WavePumpApi.TIME_POWER>();
    		if(bType == null)return;
    		// The count byte is read signed, so a count above 127 reads as negative and yields an
    		// empty list. Entry k starts at i + 3k + 1.
    		for(int k = 0; k < bType[i+0]; k++){
    			TIME_POWER TimePower = new TIME_POWER();
    			TimePower.fromBytes(bType, i+k*TIME_POWER.GetSize()+1);
    			ListTimePower.add(TimePower);
    		}
    	}
    }
}
