/*
 * Talks to a remote device-parameter service over HTTP and packs pump schedules into bytes.
 * SetParam, GetParam and GetRecord each build a name/value list starting with the product and
 * device ids. Each then runs the request on a new thread through the shared HttpManager, posting
 * to Common.deviceUrl plus an endpoint name. The result comes back through a callback on that
 * worker thread: the JSON "Ret" code, or -3 when no usable reply arrives. The nested ALARM,
 * ALARM_ENTRY, CFG_TIDAL and TIME_POWER classes turn schedules into a count-prefixed little-endian
 * byte layout and back. Device scanning is passed straight to LSIotApi, and the one instance is
 * reached through getInstance.
 */
package com.daltenix.WaterPump;

import android.util.Log;

import com.zennevex.Common;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterPumpApi {
	private static final String WaterPumpUrl = Common.deviceUrl;;
	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static WaterPumpApi instance = new WaterPumpApi();
	/**
	 * Sent as ProductId by SetParam and GetParam; GetRecord sends the same literal on its own.
	 */
	String mProductId ="WaterPump";
	LSIotApi mLSIotApi = new LSIotApi();
	HttpManager mHttpManager = HttpManager.getInstance();

	public static interface ScanDevRsp{
		public void OnResult(LSIotApi.MsgScanDevRsp mgs);
	}
	
	public static class MsgLoginCmd
	{
		public String User;	//用户名
		public String Pwd;	//用户密码
	}
	
	/**
	 * GetParam adds the name of each true flag to ParamList; a false flag means that field is not
	 * asked for.
	 */
	public static class MsgGetParamCmd
	{
		public boolean RealTimePower;
		public boolean KeyLock;
		public boolean Power = false;				//总电源开关,值1-100，为0表示关闭
		public boolean Mode = false;				//Mode
		public boolean WavePeriod = false;			//波浪周期0-10,为0表示关闭
		public boolean FeedTime = false;			//喂食时间
		public boolean NightModeEnable = false;	//月光/夜间模式 0使能
		public boolean NightModePower = false;		//月光,值 1-10
		public boolean PumpStatus = false;
		public boolean TidalFlg = false;
		public boolean CfgTidal = false;
		public boolean Alarm = false;
	}
	
	/**
	 * The boxed Byte fields stay null when the reply's Data lacks that key, so callers can tell
	 * "absent" apart from 0. GetParamRspProcess fills str_CfgTidal but leaves CfgTidal and Alarm
	 * null.
	 */
	public static class MsgGetParamRsp
	{
		public Byte KeyLock;
		public Byte Power;				//总电源开关,值1-100，为0表示关闭
		public Byte Mode;				//Mode
		public Byte WavePeriod;			//波浪周期0-10,为0表示关闭
		public Byte FeedTime;			//喂食时间
		public Byte NightModeEnable;	//月光/夜间模式-0x10-1,
		public Byte NightModePower;		//月光,值 1-10
		public Byte RealTimePower;		//实际运行功率,值 1-100
		public Byte PumpStatus;					//水泵状态，0:好，1：坏
		public Byte TidalFlg;					//潮汐是否开开,为1开
		public String str_CfgTidal;
		public CFG_TIDAL CfgTidal;
		public ALARM Alarm;
	}

	/**
	 * SetParam leaves null fields out of the request and sends the others as unsigned decimal
	 * text; for example (byte)-56 is sent as "200".
	 */
	public static class MsgSetParamCmd
	{
		public Byte KeyLock;
		public Byte Power;				//电源开关,在线1 考查
		public Byte RealtimePower;		//实时水泵功率, 在线1考查
		public Byte Mode;				//Mode 在线1考查
		public Byte WavePeriod;			//波浪，在线1 考查
		public Byte FeedTime;			//喂食
		public Byte NightModeEnable;	//月光/夜间模式
		public Byte TidalFlg;	//潮汐情况是否开启
		public ALARM Alarm;
		public String CfgTidal;	//潮汐情况配置
		public Byte NightModePower;		//月光,值 1-10
	}
	
	public static interface SetParamRsp{
		public void OnResult( String productId,int ret);
	}
	
	public static interface LoginRsp{
		public void OnResult( String productId,int ret);
	}
	
	public static interface GetParamRsp{
		public  void OnResult(String productId, int ret, MsgGetParamRsp rsp);
	}
	
	public static interface GetRecordRsp{
		public  void OnResult(int ret, JSONObject rsp);
	}
	
	/**
	 * Keeps a one-byte Power in a two-byte little-endian slot. toBytes writes the high byte as
	 * 0x00 for values 0..127 and as 0xFF for negative values, because Power is sign-extended
	 * before the shift.
	 */
	public static class ACTION	//共2Byte
	{
		
		public byte Power;				//强度
		public ACTION()
		{

		}
		
		public void fromBytes(byte[] data,int offset)
		{
			int i = offset+0;
			// The cast to byte keeps only data[offset], so the shifted high byte never reaches
			// Power.
			Power = (byte)(data[i+1]<<8|(0xFF&data[i+0]));
		}
		public byte[] toBytes()
		{
			byte[] data = new byte[GetSize()];
			int i = 0;
			data[i+0] =(byte)(Power&0xFF);
			data[i+1] =(byte)((Power>>8)&0xFF);
			return data;
		}
		public static int GetSize()
		{
			return 2;
		}
		
	}
	
	/**
	 * Byte 0 packs the enable flag into bit 7 and the repeat type into bits 4-6; bytes 1-8 follow
	 * in field order.
	 */
	public static class ALARM_ENTRY //9个字节
	{
		public boolean CfgEnable=false;	//是否开启
		public byte CfgRepeatType=0;	//重复类型
		public byte Year=0;					//使能状态
		public byte Month=0;			//1使能
		public byte Day=0;			//1使能
		public byte WeekMask=0;		//1使能
		public byte Hour=0;
		public byte Min=0;
		public byte Sec=0;
		public byte OnOffToggle=0;		//0不关闭,1切换,2打开,3关闭
		
		public void fromBytes(byte[] data,int offset)
		{
			int i = offset+0;
			// The low four bits of byte 0 are ignored, and the 0x07 mask limits the repeat type to
			// 0..7.
			CfgEnable = 0!=(data[i]&(1<<7));
			CfgRepeatType = (byte)((data[i]>>4)&0x07);
			Year = data[i+1];
			Month = data[i+2];
			Day = data[i+3];
			WeekMask = data[i+4];
			Hour = data[i+5];
			Min = data[i+6];
			Sec = data[i+7];
			OnOffToggle = data[i+8];
		}
		public byte[] toBytes()
		{
			byte[] data = new byte[GetSize()];
			int i = 0;
			// For example, an enabled entry with repeat type 1 packs to 0x80 | 0x10 = 0x90.
			data[i+0] = (byte)((CfgEnable?1:0)<<7 | (CfgRepeatType<<4));
			data[i+1] = Year;
			data[i+2] = Month;
			data[i+3] = Day;
			data[i+4] = WeekMask;
			data[i+5] = Hour;
			data[i+6] = Min;
			data[i+7] = Sec;
			data[i+8] = OnOffToggle;
			return data;
		}
		public static int GetSize()
		{
			return 9;
		}
		
		/**
		 * Bit 0 is Sunday through bit 6 Saturday, and bit 7 is ignored. The result starts with a
		 * space and has a space after each day; for example, WeekMask 0x03 gives " 周日 周一 ".
		 */
		public String GetWeekString()
		{
			String s = " ";
			if ((WeekMask&1)!=0)
				s+="周日 ";
			if ((WeekMask&2)!=0)
				s+="周一 ";
			if ((WeekMask&4)!=0)
				s+="周二 ";
			if ((WeekMask&8)!=0)
				s+="周三 ";
			if ((WeekMask&0x10)!=0)
				s+="周四 ";
			if ((WeekMask&0x20)!=0)
				s+="周五 ";
			if ((WeekMask&0x40)!=0)
				s+="周六 ";

			return s;
		}
		
		/**
		 * Repeat types 5-7 can be read from the 3-bit field but match no case, so they give an
		 * empty string.
		 */
		public String GetRepeatString()
		{
			String s = "";
			
	    	switch (CfgRepeatType)
	    	{
    		case 0://仅执行一次:
	    		s = "只执行一次";
    			break;
	    	case 1://周重复："
	    		s = " " + GetWeekString();
	    		break;
	    	case 2://每天重复:
	    		s = "每天";
	    		break;
	    	case 3://每月重复:
	    		s = "每月:";
	    		break;
	    	case 4://每年重复:
	    		s = "每年:";
	    		break;
	    	}
			return s;
		}
		
	}
	
	/**
	 * Holds a 16-bit little-endian time followed by power in a 16-bit slot, 4 bytes in all.
	 */
	public static class TIME_POWER	//4个字节
	{
		public short Time;
		public byte Power;				//强度, 0-100
		public TIME_POWER()
		{

		}
		
		public void fromBytes(byte[] data,int offset)
		{
			int i = offset+0;
			// Masking each byte with 0xFF keeps sign bits out of the sum; for example, bytes 0x2C,
			// 0x01 give 1*256 + 44 = 300.
			Time = (short)((((int) data[i+1])&0xFF)*256+(((int) data[i+0])&0xFF));
			// Only the low byte, data[offset+2], survives the cast to byte.
			Power = (byte)((((int) data[i+3])&0xFF)*256+(((int) data[i+2])&0xFF));
		}
		public byte[] toBytes()
		{
			byte[] data = new byte[GetSize()];
			int i = 0;
			data[i+0] =(byte)(Time&0xFF);
			data[i+1] =(byte)((Time>>8)&0xFF);
			data[i+2] =(byte)(Power&0xFF);
			data[i+3] =(byte)((Power>>8)&0xFF);
			return data;
		}
		public static int GetSize()
		{
			return 4;
		}
		
	}
	
	/**
	 * Byte 0 holds the entry count, followed by that many 4-byte TIME_POWER records.
	 */
	public static class CFG_TIDAL
	{
		public List<TIME_POWER> ListTimePower = new ArrayList<TIME_POWER>();
		
		public CFG_TIDAL()
		{
		}
		public void fromBytes(byte[] data, int offset)
		{
			// The list is replaced before reading, so null data leaves an empty list. The count
			// byte is signed: a value of 128 or more reads as negative, and no entries are read.
			ListTimePower = new ArrayList<TIME_POWER>();
			
			if (data == null)
				return;
			
			for (int i=0; i < (int)data[offset+0]; i++)
			{
				TIME_POWER  time_power = new TIME_POWER();
				// Entry i starts at offset + 1 + 4*i, just after the count byte. Data shorter than
				// 1 + 4*count bytes throws ArrayIndexOutOfBoundsException.
				time_power.fromBytes(data, offset+i*TIME_POWER.GetSize()+1);
				ListTimePower.add(time_power);
			}
		}
		public byte[] toBytes()
		{
			// Three entries give 1 + 3*4 = 13 bytes. The count is cast to byte, so fromBytes reads
			// back only lists of up to 127 entries.
			byte[] data = new byte[ TIME_POWER.GetSize()* ListTimePower.size()+1];
			data[0] = (byte) ListTimePower.size();
			
			for (int i=0; i < ListTimePower.size(); i++)
			{
				byte []subData = ListTimePower.get(i).toBytes();
				System.arraycopy(subData, 0, data, 1+i*subData.length, subData.length);
			}
			return data;
		}
	}
	
	/**
	 * Uses the same count-prefixed layout as CFG_TIDAL but with 9-byte ALARM_ENTRY records; two
	 * entries give 19 bytes.
	 */
	public static class ALARM
	{
		public List<ALARM_ENTRY> AlarmEntryList = new ArrayList<ALARM_ENTRY>();
		
		public ALARM()
		{
		}
		public void fromBytes(byte[] data, int offset)
		{
			AlarmEntryList = new ArrayList<ALARM_ENTRY>();
			
			if (data == null)
				return;
			
			for (int i=0; i < (int)data[offset+0]; i++)
			{
				ALARM_ENTRY  alarm_entry = new ALARM_ENTRY();
				alarm_entry.fromBytes(data, offset+i*ALARM_ENTRY.GetSize()+1);
				AlarmEntryList.add(alarm_entry);
			}
		}
		public byte[] toBytes()
		{
			byte[] data = new byte[ ALARM_ENTRY.GetSize()*AlarmEntryList.size()+1];
			data[0] = (byte) AlarmEntryList.size();
			
			for (int i=0; i < AlarmEntryList.size(); i++)
			{
				byte []subData = AlarmEntryList.get(i).toBytes();
				System.arraycopy(subData, 0, data, 1+i*subData.length, subData.length);
			}
			return data;
		}
	}

	
	
	private WaterPumpApi()
	{
	}
	
	public static WaterPumpApi getInstance() {
		return instance;
	}
	
	public String GetMyUid()
	{
		return LSIotApi.GetMyUid();
	}
	
	/**
	 * Wraps the caller's callback so a null Rsp is skipped instead of being called.
	 */
	public void ScanDev(String MyUid, final LSIotApi.ScanDevRsp Rsp)
	{
		LSIotApi.ScanDev(MyUid, new LSIotApi.ScanDevRsp() {
			@Override
			public void OnResult(LSIotApi.MsgScanDevRsp mgs) {
				if (Rsp!=null)
					Rsp.OnResult(mgs);
			}
		});
	}

	public void StopScanDev()
	{
		LSIotApi.StopScanDev();
	}
	
	/**
	 * Returns 0 at once, before the request runs; the real outcome arrives only through Rsp. The
	 * callback's first argument receives DeviceId.
	 */
	public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd ,final SetParamRsp Rsp)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				List pList = new ArrayList();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId ));
				
				if (Cmd.Power!=null)
					pList.add(new BasicNameValuePair("Power", ""+(Cmd.Power&0xFF) ));
				
				if (Cmd.RealtimePower!=null)
					pList.add(new BasicNameValuePair("RealTimePower", ""+(Cmd.RealtimePower&0xFF) ));

				if (Cmd.Mode!=null)
					pList.add(new BasicNameValuePair("Mode", ""+(Cmd.Mode&0xFF)));

				if (Cmd.WavePeriod!=null)
					pList.add(new BasicNameValuePair("WavePeriod", ""+(Cmd.WavePeriod&0xFF)) );

				if (Cmd.FeedTime!=null)
					pList.add(new BasicNameValuePair("FeedTime", ""+(Cmd.FeedTime&0xFF)) );

				if (Cmd.NightModeEnable!=null)
					pList.add(new BasicNameValuePair("NightModeEnable", ""+(Cmd.NightModeEnable&0xFF)) );

				if (Cmd.NightModePower!=null)
					pList.add(new BasicNameValuePair("NightModePower", ""+(Cmd.NightModePower&0xFF)) );

				if (Cmd.KeyLock!=null)
					pList.add(new BasicNameValuePair("KeyLock", ""+(Cmd.KeyLock&0xFF)) );
				
				if (Cmd.TidalFlg!=null)
					pList.add(new BasicNameValuePair("TidalFlg", ""+(Cmd.TidalFlg&0xFF)) );
				
				// The alarm table travels as Base64 (NO_WRAP) of ALARM.toBytes(), as the wave pump sends it.
				if (Cmd.Alarm!=null)
					pList.add(new BasicNameValuePair("Alarm", android.util.Base64.encodeToString(Cmd.Alarm.toBytes(), android.util.Base64.NO_WRAP)));
				
				// The string is sent as given, not encoded here; WaterPumpDevice later reads the
				// stored tidal string as Base64 of CFG_TIDAL bytes.
				if (Cmd.CfgTidal!=null)
					pList.add(new BasicNameValuePair("CfgTidal", ""+Cmd.CfgTidal) );
				
				Log.d("--Water", "pList="+pList.toString());

				String url = WaterPumpUrl+"RtSetParam";
				
				// This call blocks, which is why it runs on the worker thread; a null result falls
				// through to the -3 callback.
				String str = mHttpManager.HttpRequest(url, pList);

				
				if (Rsp!=null)
				{
					try {
						if (str!=null)
						{
							JSONObject jsonObject = new JSONObject(str);
							Log.d("--WTAG", "str="+str);
							// getInt throws JSONException when Ret is missing or not a number,
							// which also leads to the -3 callback.
							Rsp.OnResult(DeviceId,jsonObject.getInt("Ret"));
							return;
						}
					} catch ( JSONException e) {
						e.printStackTrace();
					}
					
					Rsp.OnResult(DeviceId,-3);
				}
				
			}
		}).start();
		
		return 0;
	}
	
	/**
	 * Runs on the GetParam worker thread. A missing Ret reads as 0 through optInt and is treated
	 * as success. A missing Data object gives a reply with every field null. Values are cast to
	 * byte, so 200 arrives as (byte)-56, and callers restore it with & 0xFF.
	 */
	void GetParamRspProcess(String DeviceId , JSONObject jsonObject, GetParamRsp Rsp)
	{
		if (Rsp==null )
			return;
		
		if (jsonObject.optInt("Ret")!=0 )
		{
			Rsp.OnResult(DeviceId,jsonObject.optInt("Ret"), null);
			return;
		}
		
		
		JSONObject jsonDataObject = jsonObject.optJSONObject("Data");
		if (jsonDataObject == null)
			jsonDataObject = new JSONObject();
		
		MsgGetParamRsp rsp = new MsgGetParamRsp();
		if (jsonDataObject.has("Power"))
			rsp.Power = (byte)jsonDataObject.optInt("Power");
		if (jsonDataObject.has("Mode"))
			rsp.Mode = (byte)jsonDataObject.optInt("Mode");
		if (jsonDataObject.has("WavePeriod"))
			rsp.WavePeriod =(byte) jsonDataObject.optInt("WavePeriod");
		if (jsonDataObject.has("FeedTime"))
			rsp.FeedTime = (byte)jsonDataObject.optInt("FeedTime");
		if (jsonDataObject.has("NightModeEnable"))
			rsp.NightModeEnable = (byte)jsonDataObject.optInt("NightModeEnable");
		if (jsonDataObject.has("NightModePower"))
			rsp.NightModePower = (byte)jsonDataObject.optInt("NightModePower");
		if (jsonDataObject.has("PumpStatus"))
			rsp.PumpStatus = (byte)jsonDataObject.optInt("PumpStatus");
		if (jsonDataObject.has("RealTimePower"))
			rsp.RealTimePower = (byte)jsonDataObject.optInt("RealTimePower");
		if (jsonDataObject.has("KeyLock"))
			rsp.KeyLock = (byte)jsonDataObject.optInt("KeyLock");
		if (jsonDataObject.has("TidalFlg"))
			rsp.TidalFlg = (byte)jsonDataObject.optInt("TidalFlg");
		
		if (jsonDataObject.has("CfgTidal"))
			rsp.str_CfgTidal = jsonDataObject.optString("CfgTidal");
		
		if (jsonDataObject.has("Alarm"))
		{
		}
		Rsp.OnResult(DeviceId,jsonObject.optInt("Ret"), rsp);		
		
	}
	
	/**
	 * Asks for ten fields; Alarm and CfgTidal stay false, so they are not requested.
	 */
	public int GetParam(final String DeviceId,final GetParamRsp Rsp)
	{
		MsgGetParamCmd Cmd = new MsgGetParamCmd();
		Cmd.Power = true;				//总电源开关,值1-100，为0表示关闭
		Cmd.Mode = true;				//Mode
		Cmd.WavePeriod = true;			//波浪周期0-10,为0表示关闭
		Cmd.FeedTime = true;			//喂食时间
		Cmd.NightModeEnable = true;	//月光/夜间模式 0使能
		Cmd.NightModePower = true;		//月光,值 1-10
		Cmd.PumpStatus = true;
		Cmd.TidalFlg = true;
		Cmd.RealTimePower = true;
		Cmd.KeyLock = true;
		return GetParam(DeviceId, Cmd , Rsp);
	}

	

	public int  GetParam(final String DeviceId, final MsgGetParamCmd Cmd ,final GetParamRsp Rsp)
	{
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				List pList = new ArrayList();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId ));
				
				String s = "";
				// ParamList is built in a fixed order with each name ending in ';'; for example,
				// only Power and Mode gives "Power;Mode;". No flags set gives an empty string.
				if (Cmd.Power==true)
					s+="Power;";
				if (Cmd.RealTimePower==true)
					s+="RealTimePower;";
				if (Cmd.PumpStatus==true)
					s+="PumpStatus;";
				if (Cmd.Mode==true)
					s+="Mode;";
				if (Cmd.WavePeriod==true)
					s+="WavePeriod;";
				if (Cmd.FeedTime==true)
					s+="FeedTime;";
				if (Cmd.NightModeEnable==true)
					s+="NightModeEnable;";
				if (Cmd.NightModePower==true)
					s+="NightModePower;";
				if (Cmd.KeyLock==true)
					s+="KeyLock;";
				if (Cmd.Alarm==true)
					s+="Alarm;";
				if (Cmd.TidalFlg==true)
					s+="TidalFlg;";
				if (Cmd.CfgTidal==true)
					s+="CfgTidal;";
				pList.add(new BasicNameValuePair("ParamList", s ));
				
				Log.d("--water", "List="+pList.toString());
				
				String url = WaterPumpUrl+"RtGetParam";
				String str = mHttpManager.HttpRequest(url, pList);
				
				if (Rsp!=null)
				{
					try {
						if (str!=null)
						{
							JSONObject jsonObject = new JSONObject(str);
							Log.d("--water", "str="+jsonObject.toString());
							
							// GetParamRspProcess makes the callback itself, so this path returns
							// without reaching the -3 callback.
							GetParamRspProcess(DeviceId, jsonObject, Rsp);
							return;
						}
					} catch ( JSONException e) {
						e.printStackTrace();
					}
					
					Rsp.OnResult(DeviceId,-3, null);
				}
				
			}
		}).start();
		
		return 0;
	}

	/**
	 * From and To are passed on unchanged. Rsp gets the Ret and the whole reply object, or -3 and
	 * null when the reply is null or is not JSON with an integer Ret.
	 */
	public void GetRecord( final String DeviceId,  final String From,  final String To,  final GetRecordRsp Rsp)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				List pList = new ArrayList();
				pList.add(new BasicNameValuePair("ProductId", "WaterPump"));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId ));
				pList.add(new BasicNameValuePair("From", From ));
				pList.add(new BasicNameValuePair("To", To ));
				String url = WaterPumpUrl+"GetRecord";
				
				String str = mHttpManager.HttpRequest(url, pList);
				
				if (Rsp!=null)
				{
					try {
						if (str!=null)
						{
							JSONObject jsonObject = new JSONObject(str);
							Rsp.OnResult(jsonObject.getInt("Ret"), jsonObject);
							return;
						}
					} catch ( JSONException e) {
						e.printStackTrace();
					}
					
					Rsp.OnResult(-3, null);
				}
				
			}
		}).start();
	}

}
