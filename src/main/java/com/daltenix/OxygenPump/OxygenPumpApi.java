/*
 * Client for an oxygen pump device: wraps LSIotApi to scan, log in and exchange TLV-encoded
 * commands, and fetches history records over HTTP. Each device command is a list of TLV items that
 * starts with a one-byte TAG_CMD item and is sent through DataExchange with a 10000 timeout. The
 * reply handler reads the TAG_STATUS item and, for get-param, decodes the TAG_OXYGEN_PUMP_PARAM
 * payload into OXYGEN_PUMP_PARAM. One shared instance registers under "OxygenPump" when the class
 * loads, and Event calls the listener set through SetOxygenPumpApiInterface without a null check,
 * so that listener has to be set first.
 */
package com.daltenix.OxygenPump;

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

public class OxygenPumpApi implements LSIotApi.LSIotApiInterface {

	HttpManager mHttpManager;

	private static final String OxygenPumpUrl = Common.deviceUrl;
	LSIotApi mLSIotApi = new LSIotApi();
	private OxygenPumpApiInterface mOxygenPumpApiInterface = null;

	/**
	 * Eager singleton: the private constructor, and so the LSIotApi registration, runs once when
	 * the class loads.
	 */
	private static OxygenPumpApi instance = new OxygenPumpApi();

	public static OxygenPumpApi getInstance() {
		return instance;
	}

	private OxygenPumpApi() {
		mLSIotApi.Register("OxygenPump");
		mHttpManager = HttpManager.getInstance();
	}

	@Override
	public void Event(int EventId, Object Obj) {
		mOxygenPumpApiInterface.Event(EventId, Obj);
	}

	public void SetOxygenPumpApiInterface(OxygenPumpApiInterface i) {
		mOxygenPumpApiInterface = i;
	}

	public String GetMyUid() {
		return LSIotApi.GetMyUid();
	}

	public boolean IsConnectedToServer() {
		return LSIotApi.IsConnectedToServer();
	}

	/**
	 * Wraps the caller's callback so a null Rsp is tolerated; the scan result is passed through
	 * unchanged.
	 */
	public void ScanDev(String ProductId, final LSIotApi.ScanDevRsp Rsp) {
		LSIotApi.ScanDev(ProductId, new LSIotApi.ScanDevRsp() {
			public void OnResult(LSIotApi.MsgScanDevRsp msgscandevrsp) {
				if (Rsp != null)
					Rsp.OnResult(msgscandevrsp);
			}
		});
	}

	public void StopScanDev() {
		LSIotApi.StopScanDev();
	}

	/**
	 * Returns whatever LSIotApi.Login returns; user and password are read from msglogincmd, which
	 * therefore must not be null, and the timeout is 10000.
	 */
	public int Login(String Uid, MsgLoginCmd msglogincmd, final LoginRsp Rsp) {
		return mLSIotApi.Login(Uid, msglogincmd.User, msglogincmd.Pwd, new LSIotApi.LoginRsp() {
			public void OnResult(String s, int i) {
				if (Rsp != null)
					Rsp.OnResult(s, i);
			}
			
		}, 10000);
	}
	
	/**
	 * Returns the login timer held by this instance's LSIotApi; nothing in this class starts or
	 * stops it.
	 */
	public Timer LoginTimer(){
		return mLSIotApi.getmTimerLogin();
		
	}

	/**
	 * Builds a TAG_CMD item holding CMD_SET_PARAM plus, when OxygenPumpParam is set, a
	 * TAG_OXYGEN_PUMP_PARAM item with the 15-byte toBytes payload; with a null OxygenPumpParam
	 * only the command item is sent.
	 */
	public int SetParam(String Uid, MsgSetParamCmd cmd, final SetParamRsp Rsp) {
		List<Tlv.TlvItem> TlvItem = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Cmd = new Tlv.TlvItem();
		Cmd.Tag = TAG_CMD;
		Cmd.Value = new byte[1];
		Cmd.Value[0] = CMD_SET_PARAM;
		TlvItem.add(Cmd);
		// 设置增氧泵参数
		if (cmd.OxygenPumpParam != null) {
			Tlv.TlvItem _OxygenPumpParam = new Tlv.TlvItem();
			_OxygenPumpParam.Tag = TAG_OXYGEN_PUMP_PARAM;
			_OxygenPumpParam.Value = cmd.OxygenPumpParam.toBytes();
			TlvItem.add(_OxygenPumpParam);
		}
		return mLSIotApi.DataExchange(Uid, TlvItem, new LSIotApi.DataExchangeRsp() {

			@Override
			public void OnResult(String Uid, int Result, List<Tlv.TlvItem> TlvItem) {
				if (Rsp != null) {
					// Status given to Rsp: after a successful exchange, the first byte of the
					// TAG_STATUS item, or -7 if that item is missing; after a failed one, the
					// nonzero Result itself. E.g. Result 0 with status byte 0 gives 0, and Result
					// 0 with no status item gives -7.
					Tlv.TlvItem Status = Result == 0 ? Tlv.GetTlvItem(TlvItem, TAG_STATUS) : null;
					Rsp.OnResult(Uid, Status != null ? Status.Value[0] : (Result != 0 ? Result : -7));
				}

			}
		}, 10000);
	}

	/**
	 * Shared by both GetParam overloads once the exchange succeeds. A missing status item reports
	 * -7 and a nonzero status byte is reported as it is, both with an empty response object; only
	 * status 0 goes on to decode the pump parameters.
	 */
	void GetParamRspProcess(String Uid, List<Tlv.TlvItem> TlvItemAck, final GetParamRsp Rsp) {

		MsgGetParamRsp msgGetParamRsp = new MsgGetParamRsp();
		Tlv.TlvItem Status = Tlv.GetTlvItem(TlvItemAck, TAG_STATUS);
		if (Status == null) {
			if (Rsp != null)
				Rsp.OnResult(Uid, -7, msgGetParamRsp);
			return;
		} else if (Status.Value[0] != 0) {
			if (Rsp != null)
				Rsp.OnResult(Uid, Tlv.GetTlvItem(TlvItemAck, TAG_STATUS).Value[0], msgGetParamRsp);
			return;
		}

		// 获取增氧泵参数
		Tlv.TlvItem _OxygenPumpParam = Tlv.GetTlvItem(TlvItemAck, TAG_OXYGEN_PUMP_PARAM);
		if (_OxygenPumpParam != null) {
			// fromBytes ignores a payload shorter than 15 bytes, so the response then carries the
			// default zeroed parameters.
			msgGetParamRsp.OxygenPumpParam.fromBytes(_OxygenPumpParam.Value);
		}

		if (Rsp != null)
			Rsp.OnResult(Uid, Tlv.GetTlvItem(TlvItemAck, TAG_STATUS).Value[0], msgGetParamRsp);
	}

	/**
	 * Sends only the get-param command, with no bitmap item; a nonzero transport Result reaches
	 * Rsp with a null response object.
	 */
	public int GetParam(String Uid, final GetParamRsp Rsp) {

		List<Tlv.TlvItem> TlvItem = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Cmd = new Tlv.TlvItem();
		Cmd.Tag = TAG_CMD;
		Cmd.Value = new byte[1];
		Cmd.Value[0] = CMD_GET_PARAM;
		TlvItem.add(Cmd);

		return mLSIotApi.DataExchange(Uid, TlvItem, new LSIotApi.DataExchangeRsp() {

			@Override
			public void OnResult(String Uid, int Result, List<Tlv.TlvItem> TlvItem) {
				if (Rsp == null || Rsp == null)
					return;
				if (Result == 0) {
					GetParamRspProcess(Uid, TlvItem, Rsp);
				} else {
					Rsp.OnResult(Uid, Result,null);
				}

			}
		}, 10000);
	}

	/**
	 * Same exchange as the plain GetParam but adds a two-byte TAG_BITMAP_PARAM item choosing which
	 * parameters the device returns.
	 */
	public int GetParam(String Uid, MsgGetParamCmd msgGetParamCmd, final GetParamRsp Rsp) {

		List<Tlv.TlvItem> TlvItem = new ArrayList<Tlv.TlvItem>();
		Tlv.TlvItem Cmd = new Tlv.TlvItem();
		Cmd.Tag = TAG_CMD;
		Cmd.Value = new byte[1];
		Cmd.Value[0] = CMD_GET_PARAM;
		TlvItem.add(Cmd);

		// 要获取的参数位图
		byte[] Bitmap = {0, 0};
		// Bit 0 of the first byte requests the pump parameters; e.g. OxygenPump true sends {0x01,
		// 0x00} and false sends {0x00, 0x00}.
		if (msgGetParamCmd.OxygenPump)
			Bitmap[0] |= 0x01;

		Tlv.TlvItem Item = new Tlv.TlvItem();
		Item.Tag = TAG_BITMAP_PARAM;
		Item.Value = Bitmap;
		TlvItem.add(Item);

		return mLSIotApi.DataExchange(Uid, TlvItem, new LSIotApi.DataExchangeRsp() {

			@Override
			public void OnResult(String Uid, int Result, List<Tlv.TlvItem> TlvItem) {
				if (Rsp == null || Rsp == null)
					return;
				if (Result == 0) {
					GetParamRspProcess(Uid, TlvItem, Rsp);
				} else {
					Rsp.OnResult(Uid, Result,null);
				}

			}
		}, 10000);
	}

	/**
	 * Runs the HTTP request on a new thread, so Rsp is called on that thread rather than on the
	 * caller's.
	 */
	public void GetRecord(final String DeviceId, final String From, final String To, final GetRecordRsp Rsp) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				requestHeaders.add(new BasicNameValuePair("Action", "GetRecord"));

				parameters.add(new BasicNameValuePair("ProductId", "OxygenPump"));
				parameters.add(new BasicNameValuePair("DeviceId", DeviceId));
				parameters.add(new BasicNameValuePair("From", From));
				parameters.add(new BasicNameValuePair("To", To));

				// 得到返回结果
				String repString = mHttpManager.HttpRequest(OxygenPumpUrl + "GetRecord", parameters);
				if (Rsp != null) {
					if (repString != null) {
						try {
							JSONObject JsonRep = new JSONObject(repString);
							// Passes the parsed reply's Ret field as the status; a reply without
							// Ret throws JSONException and falls through to the -3 report below.
							Rsp.OnResult(JsonRep.getInt("Ret"), JsonRep);

							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reached when there is no response string or it does not parse as JSON, or
					// lacks Ret.
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	/*****************************************************************
	 * TAG
	 *****************************************************************/
	private static final int TAG_CMD = 1;
	private static final int TAG_STATUS = 2;
	private static final int TAG_SEQ = 3;
	private static final int TAG_RAND = 4;
	private static final int TAG_TOKEN = 5;
	private static final int TAG_USER = 6;
	private static final int TAG_PWD = 7;
	private static final int TAG_BITMAP_PARAM = 8;
	private static final int TAG_TIME = 9;

	private static final int TAG_SW = 48;
	private static final int TAG_TEMP = 49;
	private static final int TAG_TEMPMIN = 50;
	private static final int TAG_TEMPMAX = 51;
	private static final int TAG_PH = 52;
	private static final int TAG_PHMIN = 53;
	private static final int TAG_PHMAX = 54;
	private static final int TAG_PHCAL = 55;
	private static final int TAG_WL = 56;
	private static final int TAG_ALARM = 57;
	private static final int TAG_WARNNING = 58;
	private static final int TAG_TELLIST = 59;
	private static final int TAG_SWALARM = 60;
	private static final int TAG_ALARMS = 66;

	/**
	 * Tag of the item carrying the 15-byte OXYGEN_PUMP_PARAM encoding, in set requests and in get
	 * replies.
	 */
	private static final int TAG_OXYGEN_PUMP_PARAM = 67;

	/*****************************************************************
	 * CMD
	 *****************************************************************/
	private static final int CMD_GET_SYSINFO = 0x01;
	private static final int CMD_LOGIN = 0x11;
	/**
	 * Byte placed in the TAG_CMD item by both GetParam overloads; SetParam uses CMD_SET_PARAM
	 * below.
	 */
	private static final int CMD_GET_PARAM = 0x12;
	private static final int CMD_SET_PARAM = 0x13;
	private static final int CMD_UPLOAD_PARAM = 0x14;

	/*****************************************************************
	 * Class
	 *****************************************************************/
	public interface OxygenPumpApiInterface {
		void Event(int EventId, Object Obj);
	}

	public static class MsgGetSysInfoRsp {
		public String Model;
		public String SWVer;
		public String HWVer;
		public String Uid;
		public String Ip;
		public int Port;
	}

	public interface ScanDevRsp {
		void OnResult(LSIotApi.MsgScanDevRsp msgscandevrsp);
	}

	public static class MsgLoginCmd {
		public String User;
		public String Pwd;
	}

	public interface LoginRsp {
		void OnResult(String Uid, int ErrCode);
	}

	public interface SetParamRsp {
		void OnResult(String Uid, int Status);
	}

	public interface GetParamRsp {
		void OnResult(String Uid, int Status,
				MsgGetParamRsp msgGetOxygenPumpParamRsp);
	}

	public interface GetRecordRsp {
		void OnResult(int Status, JSONObject Json);
	}

	/**
	 * Fixed 15-byte wire layout: the nine byte fields in declaration order, then OrpUpperLim,
	 * OrpLowerLim and Orp as little-endian shorts (low byte first).
	 */
	public static class OXYGEN_PUMP_PARAM {
		public byte Power; //开关
		public byte IntervalMode; //间歇
		public byte IntervalOnTime; //开启时间
		public byte IntervalOffTime; //关闭时间

		public byte SleepMode;
		public byte TimerSw; //定时开关
		public byte Hour; //定时器
		public byte Min;

		public byte OrpSw; //ORP的开关
		public short OrpUpperLim; //Orp上限
		public short OrpLowerLim; //orp下限
		public short Orp; //orp

		//返回数组
		public byte[] toBytes() {
			// Example: OrpUpperLim 300 (0x012C) is written as 0x2C at index 9 and 0x01 at index
			// 10.
			byte[] data = {Power, IntervalMode, IntervalOnTime, IntervalOffTime, SleepMode, TimerSw, Hour, Min, OrpSw,
					(byte) (OrpUpperLim & 0xFF), (byte) ((OrpUpperLim >> 8) & 0xFF),
					(byte) (OrpLowerLim & 0xFF), (byte) ((OrpLowerLim >> 8) & 0xFF),
					(byte) (Orp & 0xFF), (byte) ((Orp >>8) &0xFF)};
            Log.d("TAG","OrpUpperLim="+OrpUpperLim);

			Log.d("TAG", LSIotApi.BytesToHexString(data));
			return data;
		}

		/**
		 * Inverse of toBytes; null or fewer than 15 bytes leaves every field unchanged, and bytes
		 * past index 14 are ignored.
		 */
		public void fromBytes(byte[] data) {
			if (data == null || data.length < 15) {
				return;
			}
			Power = data[0];
			IntervalMode = data[1];
			IntervalOnTime = data[2];
			IntervalOffTime = data[3];

			SleepMode = data[4];
			TimerSw = data[5];
			Hour = data[6];
			Min = data[7];

			OrpSw = data[8];
			// Masking each byte with 0xFF before combining stops sign extension; e.g. bytes 0x2C,
			// 0x01 give 0x012C = 300, and bytes 0x00, 0x80 give 0x8000, which the short cast turns
			// into -32768.
			OrpUpperLim = (short) (((data[10] & 0xFF) << 8) | (data[9] & 0xFF));
			OrpLowerLim = (short) (((data[12] & 0xFF) << 8) | (data[11] & 0xFF));
			Orp = (short) (((data[14] & 0xFF) << 8) | (data[13] & 0xFF));
		}
	}


	public static class MsgSetParamCmd {
		public OXYGEN_PUMP_PARAM OxygenPumpParam;
	}


	//GetparamRsp的应答
	public static class MsgGetParamRsp {
		/**
		 * Pre-allocated so GetParamRspProcess can fill it in place with fromBytes.
		 */
		public OXYGEN_PUMP_PARAM OxygenPumpParam=new OXYGEN_PUMP_PARAM();
	}

	//GetParamCmd的命令
	public static class MsgGetParamCmd {
		public boolean OxygenPump=false;
	}

}
