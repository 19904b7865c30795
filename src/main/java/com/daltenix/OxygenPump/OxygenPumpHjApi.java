/*
 * Client for the "OxygenPumpHj" product's parameter and record endpoints on the device server,
 * with device scanning handed straight to LSIotApi. SetParam, GetParam and GetRecord each start a
 * new thread. That thread builds form pairs, posts them through the shared HttpManager to
 * Common.deviceUrl plus an endpoint name, parses the JSON reply and calls the caller's callback on
 * that same thread. A missing or unparseable reply is reported as Ret -3. Each method returns
 * before its request finishes, so concurrent calls may report back in any order.
 */
package com.daltenix.OxygenPump;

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

public class OxygenPumpHjApi {
	
	private static final String url = Common.deviceUrl;
	
	/**
	 * Created when the class loads; callers must go through getInstance() because the constructor
	 * is private.
	 */
	private static OxygenPumpHjApi instance = new OxygenPumpHjApi();
	public static OxygenPumpHjApi getInstance() {
		return instance;
	}
	
	//构造函数
	private OxygenPumpHjApi() {
	}
	
	/**
	 * Sent as ProductId by SetParam and GetParam; GetRecord sends a different literal.
	 */
	String 		mProductId = "OxygenPumpHj";
	
	LSIotApi 		mLSIotApi = new LSIotApi();
	HttpManager 	mHttpManager = HttpManager.getInstance();

	//扫描响应的消息
	public interface ScanDevRsp {
		void OnResult(LSIotApi.MsgScanDevRsp msgRsp);
	}
	/**
	 * 扫描设备
	 * @param Rsp 设备上报的响应
	 */
	public void ScanDev(String DeviceType, final LSIotApi.ScanDevRsp Rsp) {
		// The parameter type is LSIotApi.ScanDevRsp, not the ScanDevRsp interface declared above;
		// the wrapper lets a null Rsp be passed and simply drops the results.
		LSIotApi.ScanDev(DeviceType, new LSIotApi.ScanDevRsp() {

			@Override
			public void OnResult(LSIotApi.MsgScanDevRsp msgRsp) {
				// 收到回调的回复之后，回调调用者
				if (Rsp != null) {	
					Rsp.OnResult(msgRsp);
				}
			}
		});	
	}
	
	/**
	 * 结束扫描设备
	 */
	public void StopScanDev() {
		LSIotApi.StopScanDev();	
	}
	
	//设置参数相关
	public static class MsgSetParamCmd {
		//是否打开用电设备，0-关闭，1-打开 
		public Short Power;
		//制氧机定时器参数(3个定时器，每个定时器占用1）位，第一个字节第1bit定时器 1,第21bit 定时器2,第3bit　定时器3) 
		public String IntervalParam;
		//模式控制：0：关闭；1：打开 
		public Short Mode; 
		//加药泵状态：0-关闭，1-启动 
		public Short PumpStatus;
		//泵信息：1-加药泵速度（10v-255v），2-加药泵在47v控制下的流量（ml/h）,3-药浓度（0.01mg/L),4-加药间隔时间s） 
		public String PumpInfo;
		//第n段喂食参数的有效时间（00-09） 
		public Byte FeedTime;
	}
	//设置参数结果的响应
	public interface SetParamRsp {	
		//Ret为错误码, 0-成功
		void OnResult(String DeviceId, int Ret);
	}
	//先启动一个线程执行设置任务，任务执行完，启动回调函数，通知调用者
	public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
		// Cmd must be non-null because its fields are read on the worker thread. The method
		// returns 0 before the request has run, so the real outcome arrives only through Rsp.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//组装参数，执行命令，然后用Rsp返回结果
				List<NameValuePair> header = new ArrayList<NameValuePair>();
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
				// Only non-null fields are sent, so settings left null are not touched. The & 0xff
				// keeps the low 8 bits as an unsigned number: Power 257 goes out as "1", Power -1
				// as "255".
				if (Cmd.Power != null) {
					pList.add(new BasicNameValuePair("Power", "" + (Cmd.Power & 0xff)));
				}
				if (Cmd.IntervalParam != null) {
					pList.add(new BasicNameValuePair("IntervalParam", "" + Cmd.IntervalParam));
				}
				if (Cmd.Mode != null) {
					pList.add(new BasicNameValuePair("Mode", "" + (Cmd.Mode & 0xff)));
				}
				if (Cmd.PumpStatus != null) {
					pList.add(new BasicNameValuePair("PumpStatus", "" + (Cmd.PumpStatus & 0xff)));
				}		
				if (Cmd.PumpInfo != null) {
					pList.add(new BasicNameValuePair("PumpInfo", "" + Cmd.PumpInfo));
				}
				if (Cmd.FeedTime != null) {
					pList.add(new BasicNameValuePair("FeedTime", "" + (Cmd.FeedTime & 0xff)));
				}
				
				Log.d("---hj-set", "pList=" + pList.toString());	
				
				// Blocking call on the worker thread; a null result means no usable reply.
				String httpResp = mHttpManager.HttpRequest(url + "RtSetParam", pList);
	   			if(Rsp!=null){
	   				if (httpResp != null) {
						try {
							JSONObject jRsp = new JSONObject(httpResp);
							Log.d("---hj-set", "Rsp=" + jRsp.toString());
							// getInt throws JSONException when Ret is absent or not numeric, which
							// falls through to the -3 report below.
							Rsp.OnResult(DeviceId, jRsp.getInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
	   				}
    				// -3 covers both a null HTTP reply and a reply that failed to parse or lacked
    				// Ret.
    				Rsp.OnResult(DeviceId, -3);
	   			}	
			}
		}).start();
					
		return 0;		
	}
	
	
	//获取参数相关
	public static class MsgGetParamCmd {
		//是否打开用电设备，0-关闭，1-打开 
		public boolean Power = false;
		//制氧机定时器参数(3个定时器，每个定时器占用1）位，第一个字节第1bit定时器 1,第21bit 定时器2,第3bit　定时器3) 
		public boolean IntervalParam = false;
		//模式控制：0：关闭；1：打开 
		public boolean Mode = false; 
		//加药泵状态：0-关闭，1-启动 
		public boolean PumpStatus = false;
		//泵信息：1-加药泵速度（10v-255v），2-加药泵在47v控制下的流量（ml/h）,3-药浓度（0.01mg/L),4-加药间隔时间s） 
		public boolean PumpInfo = false;
		//第n段喂食参数的有效时间（00-09） 
		public boolean FeedTime = false;
		
		public MsgGetParamCmd() {
		}
	}
	public static class MsgGetParamRsp {
		//是否打开用电设备，0-关闭，1-打开 
		public Short Power;
		//制氧机定时器参数(3个定时器，每个定时器占用1）位，第一个字节第1bit定时器 1,第21bit 定时器2,第3bit　定时器3) 
		public String IntervalParam;
		//模式控制：0：关闭；1：打开 
		public Short Mode; 
		//加药泵状态：0-关闭，1-启动 
		public Byte PumpStatus;
		//泵信息：1-加药泵速度（10v-255v），2-加药泵在47v控制下的流量（ml/h）,3-药浓度（0.01mg/L),4-加药间隔时间s） 
		public String PumpInfo;
		//第n段喂食参数的有效时间（00-09） 
		public Byte FeedTime;
	}
	//获取参数结果的响应
	public interface GetParamRsp {
		//Ret为错误码, 0-成功, Data为具体回复结构, 如果Ret非0，Data无效
		void OnResult(String DeviceId, int Ret, MsgGetParamRsp Data);
	}	

	//处理下位机Json消息的回复，通知调用者
	void GetParamRspProcess(String DeviceId, JSONObject jRsp, GetParamRsp Rsp) {
		// Runs on GetParam's worker thread. Unlike getInt in SetParam, optInt returns 0 for a
		// missing Ret, so a reply without Ret counts as success.
		if (Rsp == null) {
			return;
		}
		
		int Ret = jRsp.optInt("Ret");
		if (Ret != 0) {
			Rsp.OnResult(DeviceId, jRsp.optInt("Ret"), null);
			return;
		}
		
		// A success reply without a Data object still yields a result, with every field null,
		// rather than an error.
		JSONObject jData = jRsp.optJSONObject("Data");
		if (jData == null) {
			jData = new JSONObject();
		}
		MsgGetParamRsp msgParamRsp = new MsgGetParamRsp();
		// Each field is filled only when its key is present, so null in the result means the
		// device did not report it. The byte casts truncate: PumpStatus 300 becomes 44.
		if (jData.has("Power")) {
			msgParamRsp.Power = (short)jData.optInt("Power");
		}
		if (jData.has("IntervalParam")) {
			msgParamRsp.IntervalParam = jData.optString("IntervalParam");
		}
		if (jData.has("Mode")) {
			msgParamRsp.Mode = (short)jData.optInt("Mode");
		}
		if (jData.has("PumpStatus")) {
			msgParamRsp.PumpStatus = (byte)jData.optInt("PumpStatus");
		}
		if (jData.has("PumpInfo")) {
			msgParamRsp.PumpInfo = jData.optString("PumpInfo");
		}
		if (jData.has("FeedTime")) {
			msgParamRsp.FeedTime = (byte)jData.optInt("FeedTime");
		}
		Rsp.OnResult(DeviceId, jRsp.optInt("Ret"), msgParamRsp);
	}
	
	/**
	 * 获取所有参数，避免调用者组包，简化操作
	 * @param DeviceId
	 * @param Rsp
	 * @return
	 */
	public int GetParam(String DeviceId, GetParamRsp Rsp) {
		// Requests all six parameters, so ParamList becomes
		// "Power;IntervalParam;Mode;PumpStatus;PumpInfo;FeedTime;".
		MsgGetParamCmd Cmd = new MsgGetParamCmd();
		//所有的get参数都涉及
		Cmd.Power = true;
		Cmd.IntervalParam = true;
		Cmd.Mode = true;
		Cmd.PumpStatus = true;
		Cmd.PumpInfo = true;
		Cmd.FeedTime = true;
		
		return GetParam(DeviceId, Cmd, Rsp);
	}

	
	//先启动一个线程执行GET任务，任务执行完，启动回调函数，通知调用者
	/**
	 * Rsp中，Ret==0时，Data表示获取参数的结果， 非0时，Data没意义
	 * @param DeviceId
	 * @param Cmd
	 * @param Rsp
	 * @return
	 */
	public int GetParam(final String DeviceId, final MsgGetParamCmd Cmd, final GetParamRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//执行命令，获取参数，响应用Rsp返回
				List<NameValuePair> header = new ArrayList<NameValuePair>();
				List<NameValuePair> pList = new ArrayList<NameValuePair>();			
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
				
				// Names are appended in fixed order, each followed by ';'. With only Power and
				// Mode selected this is "Power;Mode;"; with none selected it is sent empty.
				String ParamList = "";
				if (Cmd.Power) {
					ParamList += "Power" + ";";
				}
				if (Cmd.IntervalParam) {
					ParamList += "IntervalParam" + ";";
				}
				if (Cmd.Mode) {
					ParamList += "Mode" + ";";
				}
				if (Cmd.PumpStatus) {
					ParamList += "PumpStatus" + ";";
				}
				if (Cmd.PumpInfo) {
					ParamList += "PumpInfo" + ";";
				}
				if (Cmd.FeedTime) {
					ParamList += "FeedTime" + ";";
				}	    			
				pList.add(new BasicNameValuePair("ParamList", ParamList));
				
				Log.d("--hj-get", "pList=" + pList.toString());
				
				String httpResp = mHttpManager.HttpRequest(url + "RtGetParam", pList);
				
				if(Rsp!=null){
					if (httpResp != null) {
						try {
							JSONObject jRsp = new JSONObject(httpResp);
							Log.d("--hj-get", "Rsp=" + jRsp.toString());
							// The processor reports every outcome itself, including nonzero Ret,
							// so return skips the -3 fallback.
							GetParamRspProcess(DeviceId, jRsp, Rsp);	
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
	
	
    //回调函数接口
    public interface GetRecordRsp {
    	void OnResult(int Ret, JSONObject jGetRecordRsp);
    }

    /**
     * From and To are forwarded as given, and the whole reply JSON reaches Rsp together with its
     * Ret.
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//组装请求参数
				List<NameValuePair> header = new ArrayList<NameValuePair>();
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				header.add(new BasicNameValuePair("Action", "GetRecord"));
				// ProductId here is the literal "OxygenPump", not mProductId.
				pList.add(new BasicNameValuePair("ProductId", "OxygenPump"));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
				pList.add(new BasicNameValuePair("From", From));	
				pList.add(new BasicNameValuePair("To", To));
				
				String httpResp = mHttpManager.HttpRequest(url + "GetRecord", pList);
	   			if(Rsp!=null){
	   				if (httpResp != null) {
						try {
							JSONObject jRsp = new JSONObject(httpResp);
							Rsp.OnResult(jRsp.getInt("Ret"), jRsp);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
	   				}
    				// Ret -3 with null JSON when there was no reply, it failed to parse, or it
    				// lacked a numeric Ret.
    				Rsp.OnResult(-3, null);
	   			}
				
			}
		}).start();	
    }
}
