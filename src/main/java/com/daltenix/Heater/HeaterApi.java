/*
 * Client-side control of a heater device, reached either by TLV command lists exchanged through an
 * LSIotApi instance or by form requests sent through HttpManager on background threads. Each
 * request method builds its command, starts the exchange, and returns at once; the result comes
 * back later through a caller-supplied callback that receives a status code and, for reads, a
 * decoded message. Over TLV, temperatures and power travel as 16-bit little-endian hundredths;
 * over HTTP they travel as decimal strings. One eager instance registers with LSIotApi under
 * "Heater" and passes LSIotApiInterface events on to the listener set by SetHeaterApiInterface.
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

public class HeaterApi implements LSIotApi.LSIotApiInterface{
	/**
	 * Created when the class loads; the private constructor makes getInstance the only way in, so
	 * every caller shares one LSIotApi registration and one listener slot.
	 */
	private static HeaterApi instance = new HeaterApi();
	LSIotApi mLSIotApi = new LSIotApi();
	HttpManager mHttpManager;
	
	private HeaterApiInterface mHeaterApiInterface = null;
	
	/**
	 * Registration happens on the instance's own LSIotApi before the shared HttpManager is
	 * fetched; both are ready before getInstance first returns.
	 */
	private HeaterApi(){
		mLSIotApi.Register("Heater");
		mHttpManager = HttpManager.getInstance();
	}
	
	public static HeaterApi getInstance(){
		return instance;
	}
	
	/**
	 * Command codes, sent as the single byte of the TAG_CMD item that opens every TLV request
	 * built here.
	 */
	private static final int CMD_GET_SYSINFO = 0x01;

	private static final int CMD_LOGIN = 0x11;
	private static final int CMD_GET_PARAM = 0x12;
	private static final int CMD_SET_PARAM = 0x13;
	private static final int CMD_UPLOAD_PARAM = 0x14;


	
	//测试客户端发起的请求
	private static final int TAG_CMD = 0x01;
	private static final int TAG_SEQ = 0x03;
	private static final int TAG_RAND = 0x04;
	private static final int TAG_TOKEN = 0x05;
	private static final int TAG_USER = 0x06;
	private static final int TAG_PWD = 0x07;
	private static final int TAG_BITMAP_PARAM = 0x08;
	private static final int TAG_TIME = 0x09;

	
	/**
	 * Device parameter tags. Of those this class reads or writes, temperature and power tags carry
	 * two bytes, low byte first, in hundredths, and WORKSTATUS and WARNINGFLG carry one byte.
	 */
	private static final int TAG_SW=0x30;
	private static final int TAG_TEMP=0x31;
	private static final int TAG_PH=0x34;
	private static final int TAG_PHMIN=0x35;
	private static final int TAG_PHMAX=0x36;
	private static final int TAG_PHCAL=0x37;
	private static final int TAG_WL=0x38;
	private static final int TAG_ALARM=0x39;
	private static final int TAG_WARNNING=0x3a;
	private static final int TAG_TELLIST=0x3b;
	private static final int TAG_SWALARM=0x3c;
	private static final int TAG_WORKSTATUS=0x3e;
	private static final int TAG_TEMPMAX=0x33;
	private static final int TAG_TEMPMIN=0x32;
	private static final int TAG_TEMPTARGET=0x3d;
	private static final int TAG_WARNINGFLG=0x3f;
	private static final int TAG_POWER=0x40;

	
	//测试设备端包含的字段
	private static final int TAG_STATUS = 0x02;

	
	/**
	 * mHeaterApiInterface is used without a null check, so SetHeaterApiInterface must be called
	 * before any event is delivered here.
	 */
	@Override
	public void Event(int event, Object msg) {
		mHeaterApiInterface.Event(event, msg);
	}
	
	public interface HeaterApiInterface{
		void Event(int event, Object msg);
	}
	public void SetHeaterApiInterface(HeaterApiInterface HeaterApiInterface){
		mHeaterApiInterface = HeaterApiInterface;
	}

	public String GetMyUid(){
		return LSIotApi.GetMyUid();
	}
	
	public boolean IsConnectedToServer(){
		return LSIotApi.IsConnectedToServer();
	}	
	
	public static interface ScanDevRsp{
		void OnResult(LSIotApi.MsgScanDevRsp Msg);
	}
	public static class MsgGetSysInfoRsp{
		public String Uid;
		public String Ip;
		public int Port;
		public String Model;
		public String SWVer;
		public String HWVer;
	}

	/**
	 * The wrapper callback checks Rsp for null, so scanning with a null callback is allowed.
	 */
	public void ScanDev(String PeerAuthCode, LSIotApi.ScanDevRsp Rsp){
		LSIotApi.ScanDev(PeerAuthCode, new LSIotApi.ScanDevRsp(){
			public void OnResult(
					LSIotApi.MsgScanDevRsp Msg) {
				if(Rsp!=null)
					Rsp.OnResult(Msg);
			}			
		});
	}

	public void StopScanDev(){
		LSIotApi.StopScanDev();
	}

	public static interface LoginRsp{
		void OnResult(String Uid, int Ret);
	}
	
	public static class MsgLoginCmd{
		public String User;
		public String Pwd;
	}
	
	/**
	 * Cmd must be non-null, since its fields are read before the call; 10000 is the timeout handed
	 * to LSIotApi. The returned int is LSIotApi's immediate result, and the login outcome arrives
	 * later through Rsp.
	 */
	public int Login(String Uid, MsgLoginCmd Cmd ,LoginRsp Rsp){		
		int Ret = mLSIotApi.Login(Uid, Cmd.User, Cmd.Pwd, new LSIotApi.LoginRsp(){

			@Override
			public void OnResult(String Uid, int Ret) {
				if(Rsp!=null)
					Rsp.OnResult(Uid, Ret);
			}}, 10000);		
		return Ret;
	}
	
	public Timer LoginTimer(){
		return mLSIotApi.getmTimerLogin();
	}
	
	
	
	public static interface SetParamRsp{
		void OnResult(String Uid, int Ret);
	}
	
	public static class MsgSetParamCmd{
		public Float TargetTemp; //目标温度 
	    public Float MaxTemp; //最大温度 
	    public Float MinTemp; //最小温度 
	    public Byte WarningFlg; // 报警标志
	    public Byte WorkMode;  // 工作模式
	}
	
	/**
	 * The list always opens with TAG_CMD = CMD_SET_PARAM, then one item per non-null field, so a
	 * Cmd with every field null sends only the command. Temperatures are scaled by 100 and rounded
	 * half up: TargetTemp 37.5 gives 3750.5, truncated to 3750 = 0x0EA6, sent as A6 0E. Only the
	 * low 16 bits are kept, so values must lie between 0 and 655.35 to be read back unchanged.
	 */
	public int SetParam(String Uid, MsgSetParamCmd Cmd ,SetParamRsp Rsp){
		List<Tlv.TlvItem> SetCmd = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Item = new Tlv.TlvItem();
		Item.Tag = TAG_CMD;
		Item.Value = new byte[1];
		Item.Value[0] = CMD_SET_PARAM;
		SetCmd.add(Item);
		if(Cmd.TargetTemp!=null){
			int value=(int) (Cmd.TargetTemp * 100 + 0.5);
			Item = new Tlv.TlvItem();
			Item.Tag = TAG_TEMPTARGET;
			Item.Value = new byte[2];
			Item.Value[0] = (byte) (value&0xff);
			Item.Value[1] = (byte) ((value >> 8)&0xff);
			SetCmd.add(Item);
		}
		
		if(Cmd.MaxTemp!=null){
			int value=(int) (Cmd.MaxTemp * 100 + 0.5);
			Item = new Tlv.TlvItem();
			Item.Tag = TAG_TEMPMAX;
			Item.Value = new byte[2];
			Item.Value[0] = (byte) (value&0xff);
			Item.Value[1] = (byte) ((value >> 8)&0xff);
			SetCmd.add(Item);
		}
		
		if(Cmd.MinTemp!=null){
			int value=(int) (Cmd.MinTemp * 100 + 0.5);
			Item = new Tlv.TlvItem();
			Item.Tag = TAG_TEMPMIN;
			Item.Value = new byte[2];
			Item.Value[0] = (byte) (value&0xff);
			Item.Value[1] = (byte) ((value >> 8)&0xff);
			SetCmd.add(Item);
		}
		

		// WarningFlg and WorkMode are sent as a single raw byte, unscaled; WorkMode goes under the
		// WORKSTATUS tag.
		if(Cmd.WarningFlg != null){
			Item = new Tlv.TlvItem();
			Item.Tag = TAG_WARNINGFLG;
			Item.Value = new byte[1];
			Item.Value[0] = Cmd.WarningFlg;
			SetCmd.add(Item);
		}

		if(Cmd.WorkMode != null){
			Item = new Tlv.TlvItem();
			Item.Tag = TAG_WORKSTATUS;
			Item.Value = new byte[1];
			Item.Value[0] = Cmd.WorkMode;

			SetCmd.add(Item);
		}
			

		// A non-zero transport Ret is passed straight to Rsp. Otherwise the result is the first
		// byte of the TAG_STATUS item, or -7 if the reply has none. That byte is signed, so a
		// status of 0xFF reaches the callback as -1.
		int Ret = mLSIotApi.DataExchange(Uid, SetCmd, new LSIotApi.DataExchangeRsp(){

			@Override
			public void OnResult(String Uid, int Ret,
				List<Tlv.TlvItem> RspList) {
				if(Rsp!=null){
					if(Ret != 0){
						Rsp.OnResult(Uid, Ret);
						return;
					}
					Tlv.TlvItem rspCmd=Tlv.GetTlvItem(RspList, TAG_STATUS);
					Rsp.OnResult(Uid, rspCmd!=null ? rspCmd.Value[0] : -7);
				}
			}}, 10000);		
		return Ret;
	}

	/**
	 * Each field stays null when its tag or key is missing from the reply, so callers must check
	 * for null before unboxing.
	 */
	public static class MsgGetParamRsp{
		public Float RealTimeTemp; //实时温度
		public Float TargetTemp; //目标温度 
	    public Float MaxTemp; //最大温度 
	    public Float MinTemp; //最小温度 


	    public Byte WorkStatus; //工作状态
	    public Byte WarningFlg;  //报警标志
	    public Float RealTimePower; //实时功率

	}
	
	/**
	 * Each true flag sets one bit in the request bitmap or adds one name to the HTTP parameter
	 * list.
	 */
	public static class MsgGetParamCmd{

		public boolean RealTimeTemp = false; //实时温度
		public boolean TargetTemp = false; //目标温度 
		public boolean MaxTemp = false; //最大温度 
		public boolean MinTemp = false; //最小温度 

		public boolean WorkStatus = false; //工作状态
		public boolean WarningFlg = false;
		public boolean RealTimePower = false; //实时功率
	}
	
	public static interface GetParamRsp{
		
		void OnResult(String Uid, int Ret, MsgGetParamRsp Msg);
	}

    /**
     * Decodes a reply that arrived with transport Ret 0. A missing TAG_STATUS item gives -7; a
     * non-zero status is passed on as is. In both cases the callback gets an empty, non-null Msg.
     * Only a zero status leads to decoding of the value tags.
     */
    void GetParamRspProcess( String Uid, List<Tlv.TlvItem> Rsp, GetParamRsp GetParamRsp){
        MsgGetParamRsp Msg = new MsgGetParamRsp();
        Tlv.TlvItem Item = null;


        Item = Tlv.GetTlvItem(Rsp, TAG_STATUS);
        if(Item == null){
            if(GetParamRsp!=null)
                GetParamRsp.OnResult(Uid, -7, Msg);
            return;
        }

        if(Item.Value[0]!=0){
            if(GetParamRsp!=null)
                GetParamRsp.OnResult(Uid, Tlv.GetTlvItem(Rsp, TAG_STATUS).Value[0], Msg);
            return;
        }


        // Two-byte values are read unsigned, low byte first, then divided by 100: bytes 2A 0B give
        // 42 + 11*256 = 2858, so 28.58. Each of these tags must carry at least two bytes.
        Item = Tlv.GetTlvItem(Rsp, TAG_TEMP);
        if(Item!=null){
            int Val = (Item.Value[0]&0xff) + (Item.Value[1]&0xff)*256;
            Msg.RealTimeTemp = (float) (((double)Val)/100);
        }

        Item = Tlv.GetTlvItem(Rsp, TAG_TEMPTARGET);
        if(Item!=null){
            int Val = (Item.Value[0]&0xff) + (Item.Value[1]&0xff)*256;
            Msg.TargetTemp = (float) (((double)Val)/100);
        }

        Item = Tlv.GetTlvItem(Rsp, TAG_TEMPMAX);
        if(Item!=null){
            int Val = (Item.Value[0]&0xff) + (Item.Value[1]&0xff)*256;
            Msg.MaxTemp = (float) (((double)Val)/100);
        }

        Item = Tlv.GetTlvItem(Rsp, TAG_TEMPMIN);
        if(Item!=null){
            int Val = (Item.Value[0]&0xff) + (Item.Value[1]&0xff)*256;
            Msg.MinTemp = (float) (((double)Val)/100);
        }

        // Single-byte fields are copied as signed bytes, with no scaling.
        Item = Tlv.GetTlvItem(Rsp, TAG_WORKSTATUS);
        if(Item!=null){
            Msg.WorkStatus = Item.Value[0];
        }

        Item = Tlv.GetTlvItem(Rsp, TAG_WARNINGFLG);
        if(Item!=null){
            Msg.WarningFlg = Item.Value[0];
        }

        Item = Tlv.GetTlvItem(Rsp, TAG_POWER);
        if(Item!=null){
            int Val = (Item.Value[0]&0xff) + (Item.Value[1]&0xff)*256;
            Msg.RealTimePower = (float) (((double)Val)/100);
        }

        // The status is looked up again here; on this path it is always 0.
        if(GetParamRsp!=null)
            GetParamRsp.OnResult(Uid, Tlv.GetTlvItem(Rsp, TAG_STATUS).Value[0], Msg);

	}
	
	/**
	 * Sends only the GET_PARAM command, with no bitmap, leaving the device to choose which
	 * parameters to return. On transport failure the callback gets Ret with a null message, unlike
	 * the -7 path of GetParamRspProcess, which passes an empty one.
	 */
	public int GetParam(String Uid ,GetParamRsp GetParamRsp){

		List<Tlv.TlvItem> SendData = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Item = new Tlv.TlvItem();
		Item.Tag = TAG_CMD;
		Item.Value = new byte[1];
		Item.Value[0] = CMD_GET_PARAM;
		SendData.add(Item);


		int Ret = mLSIotApi.DataExchange(Uid, SendData, new LSIotApi.DataExchangeRsp(){

			@Override
			public void OnResult(String Uid, int Ret, List<Tlv.TlvItem> Rsp) {
				if(GetParamRsp!=null){
                    if(GetParamRsp==null){
                        return;
                    }

                    if(Ret == 0){
                        GetParamRspProcess(Uid,Rsp, GetParamRsp);
                    }
                    else{
                        GetParamRsp.OnResult(Uid, Ret, null);
                    }

				}
			}}, 10000);		
		return Ret;
	}
	
	
	/**
	 * Same exchange as the other GetParam, plus a two-byte TAG_BITMAP_PARAM item in which only the
	 * first byte is used. Asking for RealTimeTemp and WorkStatus gives 0x01 | 0x10 = 0x11, sent as
	 * 11 00.
	 */
	public int GetParam(String Uid,MsgGetParamCmd Cmd ,GetParamRsp GetParamRsp){

		List<Tlv.TlvItem> SendData = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Item = new Tlv.TlvItem();
		Item.Tag = TAG_CMD;
		Item.Value = new byte[1];
		Item.Value[0] = CMD_GET_PARAM;
		SendData.add(Item);

		byte[] bitMap = new byte[2];

		bitMap[0] = 0x00;
		if(Cmd.RealTimeTemp)
			bitMap[0] |= 0x01; // 实时温度

		if(Cmd.TargetTemp)
			bitMap[0] |= 0x02; // 目标温度

		if(Cmd.MaxTemp)
			bitMap[0] |= 0x04; // 最大温度

		if(Cmd.MinTemp)
			bitMap[0] |= 0x08; // 最小温度

		if(Cmd.WorkStatus)
			bitMap[0] |= 0x10; // 工作状态

		if(Cmd.WarningFlg)
			bitMap[0] |= 0x20; // 报警标志


		if(Cmd.RealTimePower)
			bitMap[0] |= 0x40; // 实时功率

		// The bitmap item is always added, even when no flag is set, in which case it is 00 00.
		Item = new Tlv.TlvItem();
		Item.Tag = TAG_BITMAP_PARAM;
		Item.Value = bitMap;
		SendData.add(Item);


		int Ret = mLSIotApi.DataExchange(Uid, SendData, new LSIotApi.DataExchangeRsp(){

			@Override
			public void OnResult(String Uid, int Ret, List<Tlv.TlvItem> Rsp) {
				if(GetParamRsp!=null){
					if(GetParamRsp==null){
						return;
					}

					if(Ret == 0){
						GetParamRspProcess(Uid,Rsp, GetParamRsp);
					}
					else{
						GetParamRsp.OnResult(Uid, Ret, null);
					}

				}
			}}, 10000);

		return Ret;
	}
	
	
	/**
	 * Runs the request on a new thread, so Rsp is called on that worker thread, not the caller's.
	 * Values are sent as decimal text built by string concatenation, so 37.5f becomes "37.5" and a
	 * Byte of 1 becomes "1". Cmd is read inside the thread, so changes made to it after the call
	 * may be sent.
	 */
	public void SetParamHttp(final String Uid, final MsgSetParamCmd Cmd,final SetParamRsp Rsp){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> param = new ArrayList<NameValuePair>();
		        param.add(new BasicNameValuePair("ProductId", "Heater"));
		        param.add(new BasicNameValuePair("DeviceId", Uid));
		        if(Cmd.TargetTemp!=null){
		        	param.add(new BasicNameValuePair("TempTarget", Cmd.TargetTemp+""));
		        }
		        
		        if(Cmd.MaxTemp!=null){
		        	param.add(new BasicNameValuePair("TempMax", Cmd.MaxTemp+""));
		        }
		        
		        if(Cmd.MinTemp!=null){
		        	param.add(new BasicNameValuePair("TempMin", Cmd.MinTemp+""));
		        }
		        

		        if(Cmd.WarningFlg!=null){
		        	param.add(new BasicNameValuePair("WarningFlg", Cmd.WarningFlg+""));
		        }
		        
		        if(Cmd.WorkMode!=null){
		        	param.add(new BasicNameValuePair("WorkMode", Cmd.WorkMode+""));
		        }
		        
		        Log.d("--heater-set-list","js="+param.toString());	
		        String s = mHttpManager.HttpRequest(Common.deviceUrl+"RtSetParam", param);
		        // A null response, a body that is not JSON, or a body without an integer "Ret" all
		        // reach Rsp as -3.
		        if(Rsp!=null){
		        	if(s!=null){
		        		Log.d("--heater-set-str","js="+s);		                
		                JSONObject js;
		                try {
		                    js = new JSONObject(s);
		                    Rsp.OnResult(Uid, js.getInt("Ret"));
		                    
		                    return;
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		        	}
		        	Rsp.OnResult(Uid, -3);
		        }
			}
			
		});
		thread.start();
		
	}
	
	/**
	 * Builds ParamList as semicolon-terminated names in this fixed order, regardless of the field
	 * order in Cmd. TargetTemp and WorkStatus give "TempTarget;WorkStatus;". RealTimeTemp maps to
	 * the name "Temp", and an all-false Cmd sends an empty string.
	 */
	public void GetParamHttp(final String Uid,final MsgGetParamCmd Cmd,final GetParamRsp Rsp){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
		        List<NameValuePair> param = new ArrayList<NameValuePair>();
		        param.add(new BasicNameValuePair("ProductId", "Heater"));
		        param.add(new BasicNameValuePair("DeviceId", Uid));

		        String ParamList="";
		        if(Cmd.TargetTemp){
		        	ParamList+="TempTarget;";
		        }
		        if(Cmd.MaxTemp){
		        	ParamList+="TempMax;";
		        }
		        if(Cmd.MinTemp){
		        	ParamList+="TempMin;";
		        	}
		        if(Cmd.WarningFlg)
		        	ParamList+="WarningFlg;";
		        if(Cmd.RealTimePower)
		        	ParamList+="RealTimePower;";
		        if(Cmd.RealTimeTemp)
		        	ParamList+="Temp;";
		        if(Cmd.WorkStatus)
		        	ParamList+="WorkStatus;";
		        param.add(new BasicNameValuePair("ParamList", ParamList));
		        
		        Log.d("--heater-plist","js="+param.toString());		       
		        String s = mHttpManager.HttpRequest(Common.deviceUrl+"RtGetParam", param);
		        if(Rsp!=null){

		        	if(s!=null){
		        		Log.d("--heater-str","js="+s);
		                JSONObject js;
		                try {
		                    js = new JSONObject(s);
		                    // "Data" is optional; a missing object yields a message with every
		                    // field null. optString returns "" for absent keys, and the isEmpty
		                    // checks leave those fields null. A value that does not parse as a
		                    // number throws NumberFormatException, which the JSONException handler
		                    // below does not catch.
		                    JSONObject dataJs = js.optJSONObject("Data");
		                    
		                    MsgGetParamRsp msg = new MsgGetParamRsp();
		                    if(dataJs!=null){
		                    	if(!dataJs.optString("WorkStatus").isEmpty())
		                    		msg.WorkStatus = Byte.valueOf(dataJs.optString("WorkStatus"));
		                    	if(!dataJs.optString("WarningFlg").isEmpty())
		                    		msg.WarningFlg = Byte.valueOf(dataJs.optString("WarningFlg"));
		                    	if(!dataJs.optString("Temp").isEmpty())
		                    		msg.RealTimeTemp = Float.valueOf(dataJs.optString("Temp"));
		                    	if(!dataJs.optString("TempTarget").isEmpty())
		                    		msg.TargetTemp = Float.valueOf(dataJs.optString("TempTarget"));
		                    	if(!dataJs.optString("TempMax").isEmpty())
		                    		msg.MaxTemp = Float.valueOf(dataJs.optString("TempMax"));
		                    	if(!dataJs.optString("TempMin").isEmpty())
		                    		msg.MinTemp = Float.valueOf(dataJs.optString("TempMin"));
		                    	if(!dataJs.optString("RealTimePower").isEmpty())
		                    		msg.RealTimePower = Float.valueOf(dataJs.optString("RealTimePower"));
		                    }
		                    // The message is passed with whatever "Ret" the server gives, even a
		                    // non-zero one. A missing "Ret" throws JSONException and falls through
		                    // to -3 with a null message.
		                    Rsp.OnResult(Uid, js.getInt("Ret"),msg);
		                    
		                    return;
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		        	}

		        	Rsp.OnResult(Uid,-3,null);
		        }
			}
			
		});
		thread.start();

	}


	public static interface GetRecordRsp{
		
		void OnResult(int Ret, JSONObject Json);
	}
	/**
	 * Read once, when the class initialises, from Common.deviceUrl.
	 */
	private static final String HeaterUrl = Common.deviceUrl;
	/**
	 * From and To are sent exactly as given, with no format check. On success Rsp gets "Ret"
	 * together with the whole parsed response object; a failed request or parse gives -3 and null.
	 * Like the other HTTP calls, it runs on a new worker thread.
	 */
	public void GetRecord(final String DeviceId, final String From,final String To,final GetRecordRsp Rsp){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				List<NameValuePair> param = new ArrayList<NameValuePair>();
		        param.add(new BasicNameValuePair("ProductId", "Heater"));
		        param.add(new BasicNameValuePair("DeviceId", DeviceId));

		        param.add(new BasicNameValuePair("From", From));
		        param.add(new BasicNameValuePair("To", To));
		        
		        String s = mHttpManager.HttpRequest(HeaterUrl+"GetRecord", param);
		        
		        Log.d("--hsg", "s:"+s);
		        if(Rsp!=null){
		        	if(s!=null){
		                JSONObject js;
		                try {
		                    js = new JSONObject(s);
                
		                    Rsp.OnResult( js.getInt("Ret"), js);
		                    
		                    return;
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		        	}

		        	Rsp.OnResult(-3,null);
		        }
			}
			
		});
		thread.start();
	}


	// Layout: switch number, followed by one 8-byte block per entry
	public static class SwAlarm{
		public byte SwNo;
		public Sw_Alarm_Entry[] SwAlarmEntryArray;

		/**
		 * The output is 1 + 8n bytes, with entry i at offset 1 + 8i, so three entries give 25
		 * bytes. SwAlarmEntryArray must be non-null, and each entry's toBytes must return at least
		 * 8 bytes.
		 */
		public byte[] toBytes(){
			byte[] Data = new byte[SwAlarmEntryArray.length * 8 + 1];
			Data[0] = SwNo;
			for(int i = 0; i < SwAlarmEntryArray.length; i++){
				System.arraycopy(SwAlarmEntryArray[i].toBytes(), 0, Data, i * 8 + 1, 8);
			}
			return Data;
		}

		public void fromBytes(byte[] Data){
			SwNo = Data[0];
			// The count rounds down, so trailing bytes that do not fill a whole entry are ignored:
			// 20 bytes give 2 entries, and 3 bytes are left unread. Data must hold at least one
			// byte for SwNo.
			int Count = (Data.length - 1) / 8;
			SwAlarmEntryArray = new Sw_Alarm_Entry[Count];
			for(int i = 0; i < Count; i++){
				byte[] EntryData = new byte[8];
				System.arraycopy(Data, i * 8 + 1, EntryData, 0, 8);
				SwAlarmEntryArray[i] = new Sw_Alarm_Entry();
				SwAlarmEntryArray[i].fromBytes(EntryData);
			}
		}
	}

	public static class Sw_Alarm_Entry{
		public boolean CfgEnable;
		public byte CfgRepeatType;
		public boolean CfgOnOff;
		public byte Year;
		public byte Month;
		public byte Day;
		public byte WeekMask;
		public byte Hour;
		public byte Min;
		public byte Sec;

		/**
		 * Produces exactly 8 bytes: a flag byte followed by the date and time fields in
		 * declaration order, copied unchanged.
		 */
		public byte[] toBytes(){
			byte[] Data = new byte[8];
			// bit 7: enable, bits 4-6: repeat type, bit 0: on/off
			int Flag = (CfgEnable ? 0x80 : 0) | (CfgRepeatType << 4);
			// CfgRepeatType is shifted without masking, so it must stay within 0..7. A value of 8
			// would set the enable bit. Enabled, repeat 2 and on gives 0x80 | 0x20 | 0x01 = 0xA1.
			if(CfgOnOff)
				Flag |= 0x01;
			Data[0] = (byte) Flag;
			Data[1] = Year;
			Data[2] = Month;
			Data[3] = Day;
			Data[4] = WeekMask;
			Data[5] = Hour;
			Data[6] = Min;
			Data[7] = Sec;
			return Data;
		}

		public void fromBytes(byte[] Data){
			CfgEnable = (Data[0] & 0x80) != 0;
			// The shift of a signed byte sign-extends, but the 0x07 mask removes the extra bits,
			// so 0xA1 decodes to repeat type 2. Bits 1 to 3 of the flag byte are ignored.
			CfgRepeatType = (byte) ((Data[0] >> 4) & 0x07);
			CfgOnOff = (Data[0] & 0x01) != 0;
			Year = Data[1];
			Month = Data[2];
			Day = Data[3];
			WeekMask = Data[4];
			Hour = Data[5];
			Min = Data[6];
			Sec = Data[7];
		}
	}

	public static class Alarm{
		public byte WeekMask;
		public byte Hour;
		public byte Min;
		public byte Sec;
		public byte SwNo;
		public boolean OnOff;

		/**
		 * The buffer is 7 bytes, but only the first six are written, so Data[6] is always 0. OnOff
		 * is encoded as 1 or 0.
		 */
		public byte[] toBytes(){
			byte[] Data = new byte[7];
			Data[0] = WeekMask;
			Data[1] = Hour;
			Data[2] = Min;
			Data[3] = Sec;
			Data[4] = SwNo;
			Data[5] = (byte) (OnOff ? 1 : 0);
			return Data;
		}

		/**
		 * Reads only the first six bytes, so Data needs at least six. Any non-zero byte at index 5
		 * counts as on.
		 */
		public void fromBytes(byte[] Data){
			WeekMask = Data[0];
			Hour = Data[1];
			Min = Data[2];
			Sec = Data[3];
			SwNo = Data[4];
			OnOff = Data[5] != 0;
		}
	}

}
