/*
 * Client for the "OxygenPumpHz" product, whose parameters are Power, IntervalParam, WorkMode,
 * Status, PumpInfo, PowerAtBatt and BattCap. SetParam, GetParam and GetRecord each start a new
 * thread. That thread posts form pairs to Common.deviceUrl plus an endpoint through HttpManager,
 * parses the JSON reply and reports to the callback on the same thread. Ret -3 is used when no
 * reply came back or it could not be parsed. Each method returns before its request completes, so
 * concurrent calls may report in any order, and scanning is handed straight to LSIotApi.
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

public class OxygenPumpHzApi {
	
	private static final String url = Common.deviceUrl;
	
	/**
	 * Created when the class loads; use getInstance(), since the constructor is private.
	 */
	private static OxygenPumpHzApi instance = new OxygenPumpHzApi();
	public static OxygenPumpHzApi getInstance() {
		return instance;
	}
	
	//构造函数
	private OxygenPumpHzApi() {
	}
	
	/**
	 * Sent as ProductId by SetParam and GetParam.
	 */
	String 		mProductId = "OxygenPumpHz";
	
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
		// Forwards results from LSIotApi's static scan and drops them when Rsp is null.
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
		//制氧机定时器参数
		public String IntervalParam;
		//工作模式 
		public Short WorkMode; 
		//运行状态 
		public Short Status;
		//泵信息
		public String PumpInfo;
		//电池队列电压 
		public Short PowerAtBatt;
		//电池容量 
		public Short BattCap;
		
		public MsgSetParamCmd() {
		}
	}
	//设置参数结果的响应
	public interface SetParamRsp {	
		//Ret为错误码, 0-成功
		void OnResult(String DeviceId, int Ret);
	}
	//先启动一个线程执行设置任务，任务执行完，启动回调函数，通知调用者
	public int SetParam(final String DeviceId, final MsgSetParamCmd Cmd, final SetParamRsp Rsp) {
		// Returns 0 before the thread runs, so the real outcome is only in Rsp. Cmd must be
		// non-null because the worker reads its fields.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//组装参数，执行命令，然后用Rsp返回结果
				List<NameValuePair> header = new ArrayList<NameValuePair>();
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				pList.add(new BasicNameValuePair("ProductId", mProductId));
				pList.add(new BasicNameValuePair("DeviceId", DeviceId));
				// Null fields are left out of the request. Numeric fields are masked to their low
				// byte, so BattCap 300 goes out as "44" and -1 as "255".
				if (Cmd.Power != null) {
					pList.add(new BasicNameValuePair("Power", "" + (Cmd.Power & 0xff)));
				}
				// String fields are sent unchanged.
				if (Cmd.IntervalParam != null) {
					pList.add(new BasicNameValuePair("IntervalParam", "" + Cmd.IntervalParam));
				}
				if (Cmd.WorkMode != null) {
					pList.add(new BasicNameValuePair("WorkMode", "" + (Cmd.WorkMode & 0xff)));
				}
				if (Cmd.Status != null) {
					pList.add(new BasicNameValuePair("Status", "" + (Cmd.Status & 0xff)));
				}		
				if (Cmd.PumpInfo != null) {
					pList.add(new BasicNameValuePair("PumpInfo", "" + Cmd.PumpInfo));
				}
				if (Cmd.PowerAtBatt != null) {
					pList.add(new BasicNameValuePair("PowerAtBatt", "" + (Cmd.PowerAtBatt & 0xff)));
				}
				if (Cmd.BattCap != null) {
					pList.add(new BasicNameValuePair("BattCap", "" + (Cmd.BattCap & 0xff)));
				}
				
				Log.d("--oxygenhz-set", "pList=" + pList.toString());	
				
				// Blocking HTTP call on the worker; null means no reply.
				String httpResp = mHttpManager.HttpRequest(url + "RtSetParam", pList);
	   			if(Rsp!=null){
	   				if (httpResp != null) {
						try {
							JSONObject jRsp = new JSONObject(httpResp);
							Log.d("--oxygenhz-set", "Rsp=" + jRsp.toString());
							// A reply without a numeric Ret makes getInt throw, which leads to the
							// -3 below.
							Rsp.OnResult(DeviceId, jRsp.getInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
	   				}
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
		//制氧机定时器参数
		public boolean IntervalParam = false;
		//工作模式 
		public boolean WorkMode = false; 
		//运行状态 
		public boolean Status = false;
		//泵信息
		public boolean PumpInfo = false;
		//电池队列电压 
		public boolean PowerAtBatt = false;
		//电池容量 
		public boolean BattCap = false;
		
		public MsgGetParamCmd() {
		}
	}
	public static class MsgGetParamRsp {
		//是否打开用电设备，0-关闭，1-打开 
		public Short Power;
		//制氧机定时器参数
		public String IntervalParam;
		//工作模式 
		public Short WorkMode; 
		//运行状态 
		public Byte Status;
		//泵信息
		public String PumpInfo;
		//电池队列电压 
		public Short PowerAtBatt;
		//电池容量 
		public Short BattCap;
	}
	//获取参数结果的响应
	public interface GetParamRsp {
		//Ret为错误码, 0-成功, Data为具体回复结构, 如果Ret非0，Data无效
		void OnResult(String DeviceId, int Ret, MsgGetParamRsp Data);
	}	

	//处理下位机Json消息的回复，通知调用者
	void GetParamRspProcess(String DeviceId, JSONObject jRsp, GetParamRsp Rsp) {
		// Called from GetParam's worker thread. optInt reads a missing Ret as 0, that is, success.
		if (Rsp == null) {
			return;
		}
		
		int Ret = jRsp.optInt("Ret");
		if (Ret != 0) {
			Rsp.OnResult(DeviceId, jRsp.optInt("Ret"), null);
			return;
		}
		
		JSONObject jData = jRsp.optJSONObject("Data");
		// A success reply with no Data object is reported as Ret -3 with no result.
		if (jData == null) {
			Rsp.OnResult(DeviceId, -3, null);
			return;
		}
		MsgGetParamRsp msgParamRsp = new MsgGetParamRsp();
		// Fields are set only when their key is present, so null means the device did not report
		// it. Status is cast to byte, so 200 becomes -56, while the short fields keep values up to
		// 32767.
		if (jData.has("Power")) {
			msgParamRsp.Power = (short)jData.optInt("Power");
		}
		if (jData.has("IntervalParam")) {
			msgParamRsp.IntervalParam = jData.optString("IntervalParam");
		}
		if (jData.has("WorkMode")) {
			msgParamRsp.WorkMode = (short)jData.optInt("WorkMode");
		}
		if (jData.has("Status")) {
			msgParamRsp.Status = (byte)jData.optInt("Status");
		}
		if (jData.has("PumpInfo")) {
			msgParamRsp.PumpInfo = jData.optString("PumpInfo");
		}
		if (jData.has("PowerAtBatt")) {
			msgParamRsp.PowerAtBatt = (short)jData.optInt("PowerAtBatt");
		}
		if (jData.has("BattCap")) {
			msgParamRsp.BattCap = (short)jData.optInt("BattCap");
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
		// Asks for all seven parameters, giving ParamList
		// "Power;IntervalParam;WorkMode;Status;PumpInfo;PowerAtBatt;BattCap;".
		MsgGetParamCmd Cmd = new MsgGetParamCmd();
		//所有的get参数都涉及
		Cmd.Power = true;
		Cmd.IntervalParam = true;
		Cmd.WorkMode = true;
		Cmd.Status = true;
		Cmd.PumpInfo = true;
		Cmd.PowerAtBatt = true;
		Cmd.BattCap = true;
		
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
				
				// Names are appended in fixed order, each followed by ';'. Selecting WorkMode and
				// BattCap yields "WorkMode;BattCap;", and selecting none sends an empty string.
				String ParamList = "";
				if (Cmd.Power) {
					ParamList += "Power" + ";";
				}
				if (Cmd.IntervalParam) {
					ParamList += "IntervalParam" + ";";
				}
				if (Cmd.WorkMode) {
					ParamList += "WorkMode" + ";";
				}
				if (Cmd.Status) {
					ParamList += "Status" + ";";
				}
				if (Cmd.PumpInfo) {
					ParamList += "PumpInfo" + ";";
				}
				if (Cmd.PowerAtBatt) {
					ParamList += "PowerAtBatt" + ";";
				}
				if (Cmd.BattCap) {
					ParamList += "BattCap" + ";";
				}	    			
				pList.add(new BasicNameValuePair("ParamList", ParamList));
				
				Log.d("--oxygenhz-get", "pList=" + pList.toString());
				
				String httpResp = mHttpManager.HttpRequest(url + "RtGetParam", pList);
				
				if(Rsp!=null){
					if (httpResp != null) {
						try {
							JSONObject jRsp = new JSONObject(httpResp);
							Log.d("--oxygenhz-get", "Rsp=" + jRsp.toString());
							// The processor reports every outcome itself, so return skips the -3
							// fallback.
							GetParamRspProcess(DeviceId, jRsp, Rsp);	
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reached when there was no reply or it did not parse as JSON.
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
     * The callback type is OxygenPumpApi.GetRecordRsp, not the GetRecordRsp declared just above;
     * the whole reply JSON is passed along with its Ret.
     */
    public void GetRecord(final String DeviceId, final String From, final String To, final OxygenPumpApi.GetRecordRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//组装请求参数
				List<NameValuePair> header = new ArrayList<NameValuePair>();
				List<NameValuePair> pList = new ArrayList<NameValuePair>();
				header.add(new BasicNameValuePair("Action", "GetRecord"));
				// Sends the literal ProductId "OxygenPump" rather than mProductId.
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
    				// -3 with null JSON when no reply came back, it failed to parse, or Ret was
    				// missing.
    				Rsp.OnResult(-3, null);
	   			}
				
			}
		}).start();	
    }
}
