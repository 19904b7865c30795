/*
 * Client for a heater product identified as "HeaterSg", reached two ways: through a registered
 * LSIotApi connection for scanning, login and event delivery, and through HTTP endpoints under
 * Common.deviceUrl for reading and writing parameters and fetching records. One shared instance is
 * exposed by getInstance. Each HTTP call runs on a new thread and reports through its callback on
 * that thread, passing the server's Ret code, or -3 when no usable reply arrives. The nested
 * message and alarm classes define the field sets and byte layouts exchanged, and
 * GetParamRspProcess decodes a TLV parameter reply into the same response type the HTTP path
 * fills.
 */
package com.daltenix.Heater;

import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;
import com.daltenix.Tlv;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaterSgApi implements LSIotApi.LSIotApiInterface {
    public interface HeaterApiInterface {
        void	Event(int Event, Object Data);
    }
	public static class MsgLoginCmd {
		public String			User;
		public String			Pwd;
	}
	public interface LoginRsp {
		void	OnResult(String Uid, int Result);
	}
	private static final int TAG_CMD = 0x01;	
	private static final int TAG_STATUS = 0x02;		
	private static final int TAG_SEQ = 0x03;
	private static final int TAG_RAND = 0x04;
	private static final int TAG_TOKEN = 0x05;
	private static final int TAG_USER = 0x06;	
	private static final int TAG_PWD = 0x07;	
	private static final int TAG_BITMAP_PARAM = 0x08;	
	private static final int TAG_TIME = 0x09;
	
	private static final int TAG_SW = 0x30;
	private static final int TAG_TEMP = 0x31;					//接受两个字节数据，为real time temp
	private static final int TAG_TEMPMIN = 0X32;
	private static final int TAG_TEMPMAX = 0X33;
	private static final int TAG_PH = 0x34;
	private static final int TAG_PHMIN = 0x35;
	private static final int TAG_PHMAX = 0x36;
	private static final int TAG_PHCAL = 0x37;
	private static final int TAG_WL = 	 0x38;
	private static final int TAG_ALARM=  0x39;
	private static final int TAG_WARNNING=  0x3a;
	private static final int TAG_TELLIST = 0x3b;
	private static final int TAG_SWALARM = 0x3c;
	private static final int TAG_TEMPTARGET = 0x3d;				//接受两个字节数据，TargetTemp 
	private static final int TAG_WORKSTATUS = 0x3e;				//接受一个字节数据，WorkStatus
	private static final int TAG_WARNINGFLG = 0x3f;				//接受一个字节数据，Warnning, 告警
	private static final int TAG_POWER = 0x40;					//接受两个字节数据
	
	
	private static final int CMD_GET_SYSINFO				=0X01	;
	private static final int	CMD_LOGIN   = 0x11;
	private static final int	CMD_GET_PARAM   = 0x12;
	private static final int	CMD_SET_PARAM   = 0x13;
	
	/**
	 * Created eagerly, so the constructor's registration with LSIotApi runs once, when the class
	 * is initialized.
	 */
	private static HeaterSgApi			instance=new HeaterSgApi();
	
	private HeaterApiInterface			mHeaterApiInterface=null;
	LSIotApi							mLSIotApi=new LSIotApi();

	private static final String HeaterUrl = Common.deviceUrl;
	HttpManager mHttpManager;

	private	HeaterSgApi(){
		mLSIotApi.Register("HeaterSg");
		mHttpManager = HttpManager.getInstance();
	}
	
	
	public static HeaterSgApi getInstance()
	{
		return instance;
	}
	@Override
	public void		Event(int Event, Object Data)
	{
		// Forwards LSIotApi events unchanged; SetHeaterApiInterface must be called before the
		// first event, as the listener is used without a null check.
		mHeaterApiInterface.Event(Event, Data);
	}
	
	public void		SetHeaterApiInterface(HeaterApiInterface HeaterApiInterface)
	{
		mHeaterApiInterface=HeaterApiInterface;
	}
	
	public String GetMyUid()
	{
		return LSIotApi.GetMyUid();
	}
	
	public boolean IsConnectedToServer()
	{
		return LSIotApi.IsConnectedToServer();
	}
	
	public static class MsgGetSysInfoRsp {
		public String	Uid;
		public String	Ip;
		public int		Port;
		public String	HWVer;
		public String	SWVer;
		public String	Model;
	}
	
	public interface ScanDevRsp {
		void	OnResult(LSIotApi.MsgScanDevRsp Rsp);
	}
	
	/**
	 * Wraps the caller's callback so a null Rsp is tolerated.
	 */
	public void	ScanDev(String ProductId, final LSIotApi.ScanDevRsp Rsp)
	{
		LSIotApi.ScanDev(ProductId, new LSIotApi.ScanDevRsp() {		
			@Override
			public void OnResult(LSIotApi.MsgScanDevRsp Rsp2) {
				if (Rsp!=null)
						Rsp.OnResult(Rsp2);	
			}
		});
	}
	
	public void	StopScanDev()
	{
		LSIotApi.StopScanDev();
	}
	
	/**
	 * Cmd must be non-null because its User and Pwd are read at once; the return value is whatever
	 * LSIotApi.Login returns, and the outcome arrives later through Rsp.
	 */
	public int Login(String Uid, final MsgLoginCmd Cmd, final LoginRsp Rsp)
	{
		return mLSIotApi.Login(Uid, Cmd.User, Cmd.Pwd, new LSIotApi.LoginRsp() {
			
			@Override
			public void OnResult(String Uid, int Result) {
				if (Rsp!=null)
					Rsp.OnResult(Uid, Result);	
			}
		}, 10000);																//10s timeout
	}
	
	public Timer			LoginTimer()
	{
		return mLSIotApi.getmTimerLogin();
	}

	/**
	 * Result codes passed to Rsp: -7 when the list has no status item, the status byte itself when
	 * it is nonzero, and 0 after decoding. The status byte is sign-extended, so 0xFF arrives as
	 * -1. Rsp receives msgRsp in every case, with fields left null for items absent from the list.
	 */
	void GetParamRspProcess(String Uid, List<Tlv.TlvItem> TlvList, GetParamRsp Rsp)
	{
		MsgGetParamRsp msgRsp = new MsgGetParamRsp();
		Tlv.TlvItem status = Tlv.GetTlvItem(TlvList, TAG_STATUS);
		if (status == null)
		{
			if (Rsp != null)
				Rsp.OnResult(Uid, -7, msgRsp);					//no status item
			return;
		}
		if (status.Value[0] != 0)
		{
			if (Rsp != null)
				Rsp.OnResult(Uid, Tlv.GetTlvItem(TlvList, TAG_STATUS).Value[0], msgRsp);
			return;
		}

		//two-byte values are little endian, in units of 0.01
		Tlv.TlvItem temp = Tlv.GetTlvItem(TlvList, TAG_TEMP);
		// Worked example: Value[0]=0xC4 and Value[1]=0x09 give 9*256+196=2500, which becomes 25.0.
		// Items must hold at least two bytes.
		if (temp != null)
			msgRsp.RealTimeTemp = (float) (((temp.Value[1] & 0xff) * 256 + (temp.Value[0] & 0xff)) / 100.0);

		Tlv.TlvItem targetTemp = Tlv.GetTlvItem(TlvList, TAG_TEMPTARGET);
		if (targetTemp != null)
			msgRsp.TargetTemp = (float) (((targetTemp.Value[1] & 0xff) * 256 + (targetTemp.Value[0] & 0xff)) / 100.0);

		// One-byte items are stored raw, without scaling.
		Tlv.TlvItem workStatus = Tlv.GetTlvItem(TlvList, TAG_WORKSTATUS);
		if (workStatus != null)
			msgRsp.WorkStatus = workStatus.Value[0];

		Tlv.TlvItem warningFlg = Tlv.GetTlvItem(TlvList, TAG_WARNINGFLG);
		if (warningFlg != null)
			msgRsp.WarningFlg = warningFlg.Value[0];

		Tlv.TlvItem power = Tlv.GetTlvItem(TlvList, TAG_POWER);
		if (power != null)
			msgRsp.RealTimePower = (float) (((power.Value[1] & 0xff) * 256 + (power.Value[0] & 0xff)) / 100.0);

		if (Rsp != null)
			Rsp.OnResult(Uid, Tlv.GetTlvItem(TlvList, TAG_STATUS).Value[0], msgRsp);
	}

	public interface GetParamRsp {
		void	OnResult(String Uid, int Result, MsgGetParamRsp Rsp);
	}
	/**
	 * Null in any field means the reply did not carry it; TempMin, TempMax and NightMode are
	 * filled only by GetParamHttp.
	 */
	public static class MsgGetParamRsp {
		public Float 	RealTimeTemp;
		public Float	TargetTemp;
		public Byte	WorkStatus;
		public Byte 	WarningFlg;
		public Float	RealTimePower;	
		public Float	TempMin;
		public Float	TempMax;
		public  Byte 	NightMode;
	}

	/**
	 * Each true flag adds one parameter name to the ParamList that GetParamHttp sends; WorkStatus
	 * also requests NightMode.
	 */
	public static class MsgGetParamCmd {
		public boolean 	RealTimeTemp=false;
		public boolean	TargetTemp=false;
		public boolean	WorkStatus=false;
		public boolean 	WarningFlg=false;
		public boolean	RealTimePower=false;	
		public boolean	TempMin=false;
		public boolean	TempMax=false;
	}
	
	/**
	 * SetParamHttp leaves null fields out of the request, so only the fields set here are sent.
	 */
	public static class MsgSetParamCmd
	{
		public Float	TargetTemp;
		public Float	Temp;
        public Float	MaxTemp;
        public Float	MinTemp;
		public Byte NightMode;
		public Byte WarningFlg;
		public Byte WorkStatus;
	}
	public interface SetParamRsp {
		void	OnResult(String Uid, int Result);
	}
	
	private static final int CMD_UPLOAD_PARAM	= 0x14;
	

	public static class Alarm {
		public byte	WeekMask;
		public byte	Hour;
		public byte	Min;
		public byte	Sec;
		public byte	SwNo;
		public boolean OnOff;
		/**
		 * Produces seven bytes of which six are filled; the last stays zero.
		 */
		public byte[] toBytes()
		{
			byte[]	t=new byte[7];
			
			t[0]=WeekMask;
			t[1]=Hour;
			t[2]=Min;
			t[3]=Sec;
			t[4]=SwNo;
			t[5]=(byte)(OnOff?1:0);
			return t;
		}
		
		/**
		 * Needs at least six bytes; anything past the sixth is ignored.
		 */
		public void	fromBytes(byte[] t)
		{
			WeekMask=t[0];
			Hour=t[1];
			Min=t[2];
			Sec=t[3];
			SwNo=t[4];
			OnOff=t[5]!=0;
		}
	}
	
	public static class SwAlarm {
		public			byte	SwNo;
		public			Sw_Alarm_Entry[]	SwAlarmEntryArray;
		/**
		 * Layout is the switch number followed by one 8-byte block per entry, so n entries give
		 * 1+8n bytes; SwAlarmEntryArray must be set before calling.
		 */
		public byte[] toBytes()
		{
			byte[]	t=new byte[1+SwAlarmEntryArray.length*8];
			
			t[0]=SwNo;
			for (int		i=0;i<SwAlarmEntryArray.length;i++)
			{
				byte[]	t2=SwAlarmEntryArray[i].toBytes();
				System.arraycopy(t2, 0, t, 1+i*8, 8);
			}
			return t;
		}
		
		public void	fromBytes(byte[] t)
		{
			SwNo=t[0];
			// Integer division drops a trailing partial block: 18 bytes give (18-1)/8=2 entries
			// and the last byte is ignored. An empty array throws on t[0].
			SwAlarmEntryArray=new Sw_Alarm_Entry[(t.length-1)/8];
			for (int		i=0;i<(t.length-1)/8;i++)
			{
				byte[] t2=new byte[8];
				System.arraycopy(t, 1+i*8, t2, 0, 8);
				SwAlarmEntryArray[i]=new Sw_Alarm_Entry();
				SwAlarmEntryArray[i].fromBytes(t2);
			}
		}
	}
	
	public static class Sw_Alarm_Entry {
		public			boolean CfgEnable;
		public			byte	CfgRepeatType;
		public			boolean CfgOnOff;
		
		public			byte	Year;
		public			byte	Month;
		public			byte	Day;
		public			byte	WeekMask;
		public			byte	Hour;
		public			byte	Min;
		public			byte	Sec;

		/**
		 * Packs flags into byte 0: bit 7 enable, bits 4 to 6 repeat type, bit 0 on/off. Example:
		 * enabled, repeat type 2 and on give 0x80|0x20|0x01=0xA1. CfgRepeatType is expected in
		 * 0..7, since fromBytes reads back only three bits.
		 */
		public byte[] toBytes()
		{
			byte[]	t=new byte[8];
			
			int		temp=CfgRepeatType<<4;
			if (CfgEnable)
				temp|=0x80;
			if (CfgOnOff)
				temp|=0x01;
			
			t[0]=(byte)temp;
			
			t[1]=Year;
			t[2]=Month;
			t[3]=Day;
			t[4]=WeekMask;
			t[5]=Hour;
			t[6]=Min;
			t[7]=Sec;
			return t;
		}
		
		public void	fromBytes(byte[] t)
		{
			CfgEnable=(t[0]&0x80)!=0;
			// The 0x07 mask removes the sign extension of the shifted byte, so with bit 7 set the
			// result still lies in 0..7.
			CfgRepeatType=(byte)((t[0]>>4)&0x07);
			CfgOnOff=(t[0]&0x01)!=0;
			Year=t[1];
			Month=t[2];
			Day=t[3];
			WeekMask=t[4];
			Hour=t[5];
			Min=t[6];
			Sec=t[7];
		}
	}
	
	/**
	 * Rsp is called on the worker thread started here, not on the caller's thread.
	 */
	public void	SetParamHttp(final String Uid, final MsgSetParamCmd Cmd, final SetParamRsp Rsp)
	{
		new Thread(new Runnable() {
            public void run() {	
            	List<NameValuePair> list = new ArrayList<NameValuePair>(); 

            	list.add(new BasicNameValuePair("ProductId", "HeaterSg"));
            	list.add(new BasicNameValuePair("DeviceId", Uid));
            
            	// Each non-null field becomes a form parameter holding the Float or Byte as text,
            	// such as "25.5"; the device is named by ProductId and DeviceId.
            	if(Cmd.MaxTemp != null)
            		list.add(new BasicNameValuePair("TempMax",  ""+Cmd.MaxTemp));
            	if(Cmd.MinTemp != null)
            		list.add(new BasicNameValuePair("TempMin",  ""+Cmd.MinTemp));
            	if(Cmd.TargetTemp != null)
            		list.add(new BasicNameValuePair("TempTarget",  ""+Cmd.TargetTemp));
            	if(Cmd.Temp != null)
            		list.add(new BasicNameValuePair("Temp",  ""+Cmd.Temp));
            	if(Cmd.WarningFlg != null)
            		list.add(new BasicNameValuePair("WarningFlg",  ""+Cmd.WarningFlg));
            	if(Cmd.WorkStatus != null)
            		list.add(new BasicNameValuePair("WorkStatus",  ""+Cmd.WorkStatus));
            	if(Cmd.NightMode != null)
            		list.add(new BasicNameValuePair("NightMode",  ""+Cmd.NightMode));

            	Log.d("--heatersg-set-list", "js=" + list.toString());
            	
            	String s =  mHttpManager.HttpRequest(Common.deviceUrl + "RtSetParam", list);
 
            	// With a null Rsp the request is still sent but the reply is not examined. Ret is
            	// taken from the reply; a null reply, bad JSON or a missing Ret all end in -3.
            	if (Rsp != null) {
            		if(s != null) {
            			Log.d("--heatersg-set-str", "js=" + s);
            			try {
            				JSONObject js = new JSONObject(s);

            				if (Rsp != null) Rsp.OnResult(Uid, js.getInt("Ret"));
            				return;
            			} catch (JSONException e) {
            				e.printStackTrace();
            			}	              	
            		}

            		if (Rsp != null) Rsp.OnResult(Uid, -3);
            	}
            }
		}).start();		
	}

	public void	GetParamHttp(final String Uid, final MsgGetParamCmd Cmd, final GetParamRsp Rsp)
	{
		new Thread(new Runnable() {
            public void run() {	
            	List<NameValuePair> list = new ArrayList<NameValuePair>(); 

            	list.add(new BasicNameValuePair("ProductId", "HeaterSg"));
            	list.add(new BasicNameValuePair("DeviceId", Uid));

            	// Names are joined in a fixed order, each followed by a semicolon: with TargetTemp
            	// and WorkStatus set this gives "TempTarget;WorkStatus;NightMode;". With no flag
            	// set, an empty ParamList is sent.
            	String plist = "";
            	
            	if(Cmd.TargetTemp) {
            		plist += "TempTarget;";
                }
            	if(Cmd.WarningFlg) {
            		plist += "WarningFlg;";
                }
            	if(Cmd.RealTimePower) {
            		plist += "RealTimePower;";
                }
            	if(Cmd.RealTimeTemp) {
            		plist += "Temp;";
                }
            	if(Cmd.TempMin) {
            		plist += "TempMin;";
                }
            	if(Cmd.TempMax) {
            		plist += "TempMax;";
                }
            	if(Cmd.WorkStatus) {
            		plist += "WorkStatus;";
            		plist += "NightMode;";
                }
            			
            	list.add(new BasicNameValuePair("ParamList", plist));

            	

            	Log.d("--heatersg-plist", "js=" + list.toString());
            	String s =  mHttpManager.HttpRequest(Common.deviceUrl + "RtGetParam", list);
            	
 
            	if (Rsp != null) {
            		if(s != null) {
            			Log.d("--heatersg-str", "js=" + s);
            			try {
            				JSONObject js = new JSONObject(s);
            				
            				// Parameter values are read from the Data object as strings and
            				// converted below.
            				JSONObject js1 = js.optJSONObject("Data");
            				
            				MsgGetParamRsp rsp = new MsgGetParamRsp();
            				
            				// Parsing starts only when Data has a non-empty WorkStatus. Keys that are
            				// absent or empty stay null; present ones must be numeric text, because
            				// Byte.valueOf and Float.valueOf throw NumberFormatException, not JSONException.
            				// Otherwise rsp is returned with every field null.
            				if(js1 != null && !js1.optString("WorkStatus").isEmpty()) {
            					rsp.WorkStatus = Byte.valueOf(js1.optString("WorkStatus"));
            					if (!js1.optString("WarningFlg").isEmpty()) rsp.WarningFlg = Byte.valueOf(js1.optString("WarningFlg"));
            					if (!js1.optString("Temp").isEmpty()) rsp.RealTimeTemp = Float.valueOf(js1.optString("Temp"));
            					if (!js1.optString("TempMax").isEmpty()) rsp.TempMax = Float.valueOf(js1.optString("TempMax"));
            					if (!js1.optString("TempMin").isEmpty()) rsp.TempMin = Float.valueOf(js1.optString("TempMin"));
            					if (!js1.optString("TempTarget").isEmpty()) rsp.TargetTemp = Float.valueOf(js1.optString("TempTarget"));
            					if (!js1.optString("NightMode").isEmpty()) rsp.NightMode = Byte.valueOf(js1.optString("NightMode"));
            					if (!js1.optString("RealTimePower").isEmpty()) rsp.RealTimePower = Float.valueOf(js1.optString("RealTimePower"));
            				}
            	
            				// A missing Ret throws JSONException and falls through to -3 with a
            				// null response.
            				if (Rsp != null) Rsp.OnResult(Uid, js.getInt("Ret"), rsp);
            				
            				return;
            			} catch (JSONException e) {
            				e.printStackTrace();
            			}
            		}

            		if (Rsp != null) Rsp.OnResult(Uid, -3, null);
            	}
            }
		}).start();		
	}
	
	public interface GetRecordRsp {
		void	OnResult(int Result, JSONObject Rsp);
	}
	/**
	 * Sends DeviceId and the From/To range as given, without checking their format, and hands the
	 * whole parsed reply to Rsp along with its Ret; Rsp gets -3 and null when the reply is missing
	 * or cannot be parsed.
	 */
	public void	GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp)
	{
		 new Thread(new Runnable() {
	            public void run() {
	            	List<NameValuePair> list = new ArrayList<NameValuePair>();
	            	List<NameValuePair> params = new ArrayList<NameValuePair>();

	            	list.add(new BasicNameValuePair("Action", "GetRecord"));
	            	params.add(new BasicNameValuePair("ProductId", "HeaterSg"));
	            	params.add(new BasicNameValuePair("DeviceId", DeviceId));
	            	params.add(new BasicNameValuePair("From", From));
	            	params.add(new BasicNameValuePair("To", To));

	            	String s =  mHttpManager.HttpRequest(HeaterUrl + "GetRecord", params);
	            	Log.d("--hsg", "s:" + s);

	            	if (Rsp != null) {

	            		if(s != null) {
	            			try {
	            				JSONObject js = new JSONObject(s);

	            				if (Rsp != null) Rsp.OnResult(js.getInt("Ret"), js);
	            				return;
	            			} catch (JSONException e) {
	            				e.printStackTrace();
	            			}
	            		}

	            		if (Rsp != null) Rsp.OnResult(-3, null);
	            	}
	            }
			}).start();   
	}
}
