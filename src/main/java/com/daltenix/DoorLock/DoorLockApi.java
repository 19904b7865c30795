/*
 * Singleton front end for a door lock, reached through LSIotApi and an HTTP server. It passes
 * connection, scan and login calls on to LSIotApi and builds TLV requests for gateway parameters
 * and for relaying raw lock commands. Lock commands are built as a payload, then a random and MAC
 * block from BuildPacket or BuildPacketEnc, then a frame from NzBuildPacket, and are sent with
 * SendData; replies are unpacked by DefaultRecvDataRspProcess and NzParsePacektProcess. Each
 * public Nz method stores its arguments in instance fields, calls the no-argument worker that
 * reads them, and retries once when the lock answers 0x01. Shared state includes mRandLock, which
 * an 0xEF01 reply sets and BuildPacketEnc reads, and the single mSendDataTimer. Record, info and
 * online-status queries run over HTTP on new threads and return parsed JSON.
 */
package com.daltenix.DoorLock;

import android.text.format.Time;
import android.util.Log;

import com.zennevex.Common;
import com.daltenix.Des;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;
import com.daltenix.LSIotApi.DataExchangeRsp;
import com.daltenix.LSIotApi.LSIotApiInterface;
import com.daltenix.LSIotApi.MsgScanDevRsp;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockApi implements LSIotApiInterface{
	/**
	 * Negative error codes returned through the callbacks. Lock replies also reach those callbacks
	 * as raw status bytes, so a callback's Ret can be either one of these codes or a byte from the
	 * lock.
	 */
	public final static int SUCCESS = 0;				     
	public final static int ERR_UNKNOW = -1;				     
	public final static int ERR_AUTH_FAIL = -2;					  
	public final static int ERR_TIMEOUT = -3;				     
	public final static int ERR_DATA_FORMAT = -4;			     
	public final static int ERR_SEND_FAIL = -5;				  	  
	public final static int ERR_PARAM_ERROR = -6;
	public final static int ERR_PARAM_MISSING = -7;
	public final static int ERR_UNKNOW_USER = -8;
	public final static int ERR_SERVER = -9;	
	
	/**
	 * Event identifiers passed to the listener that Event forwards to.
	 */
	public final static int EVT_ID_SERVER_CONNECTED = 0;
	public final static int EVT_ID_SERVER_CONNECT_LOST = 1;
	public final static int EVT_ID_DEV_UPDATE = 256;	
		   
	/**
	 * Registered as "DoorLock" in the constructor; because the class is a singleton, there is one
	 * such instance per process.
	 */
	LSIotApi mLSIotApi = new LSIotApi();
	/**
	 * Created eagerly, so the constructor's Register call and HttpManager lookup run when the
	 * class loads.
	 */
	private static DoorLockApi instance = new DoorLockApi();
	
	static private String mUid;
	
	private DoorLockApiInterface mDoorLockApiInterface = null;
	/**
	 * Holds the timeout timer of the most recent SendData. A new SendData cancels the previous
	 * timer, so only the latest call can still time out.
	 */
	Timer mSendDataTimer = null;
	/**
	 * Base URL; GetRecord, GetInfo and GetOnlineStatus append their endpoint name to it.
	 */
	private static final String SmartLockUrl = Common.smartLockUrl;
	private DoorLockApi(){
		mLSIotApi.Register("DoorLock");
		this.mHttpManager = HttpManager.getInstance();	
	}
	
	public static DoorLockApi getInstance(){
		return instance;
	}
	
	@Override
	public void Event(int EvtId,Object obj)
	{
		// mDoorLockApiInterface must be set through SetDoorLockApiInterface before any event
		// arrives, because it is called here without a null check.
		mDoorLockApiInterface.Event(EvtId,obj);
	}
	
	public void SetDoorLockApiInterface(DoorLockApiInterface inf)
	{
		mDoorLockApiInterface = inf;
	}
	
	public interface DoorLockApiInterface{
		void Event(int id,Object obj);
	}
	
	public String GetMyUid()
	{
		return LSIotApi.GetMyUid();
	}
	
	public boolean IsConnectedToServer()
	{
		return LSIotApi.IsConnectedToServer();
	}
	
	public interface ScanDevRsp{
		void OnResult(MsgScanDevRsp rsp);
	}
	/**
	 * Takes LSIotApi.ScanDevRsp, not the ScanDevRsp interface declared just above. The wrapper
	 * only passes each result on and drops it when Rsp is null.
	 */
	public void ScanDev(String DevUid,final LSIotApi.ScanDevRsp Rsp)
	{
		LSIotApi.ScanDev(DevUid,new LSIotApi.ScanDevRsp(){
			@Override
			public void OnResult(MsgScanDevRsp rsp)
			{
				if(Rsp != null)
					Rsp.OnResult(rsp);
			}
		});
	}
	
	public void StopScanDev(){
		LSIotApi.StopScanDev();
	}

	public static class MsgLoginCmd{
		public String User;
		public String Pwd;
	}
	
	public interface LoginRsp{
		void OnResult(String Uid,int Ret);
	}
	
	/**
	 * Cmd must be non-null because its User and Pwd are read directly. The return value and the
	 * later result come from mLSIotApi.Login.
	 */
	public int Login(String Uid,MsgLoginCmd Cmd,final LoginRsp Rsp)
	{	
		return mLSIotApi.Login(Uid, Cmd.User, Cmd.Pwd, new LSIotApi.LoginRsp() {	
			@Override
			public void OnResult(String Uid, int Result) {
				if(Rsp != null)
					Rsp.OnResult(Uid,Result);
			}
			
		}, 10000);
	}
	
	/**
	 * TLV tags used in requests to and replies from LSIotApi.DataExchange; the tag TAG_CMD carries
	 * one of the CMD_ codes below.
	 */
	private static final int TAG_CMD = 1;
	private static final int TAG_STATUS = 2;
	private static final int TAG_SEQ = 3;
	private static final int TAG_RAND = 4;
	private static final int TAG_TOKEN = 5;
	private static final int TAG_USER = 6;
	private static final int TAG_PWD = 7;
	private static final int TAG_BITMAP_PARAM = 8;
	private static final int TAG_TIME = 9;	
	
	private static final int TAG_433M_DEV_UID = 17;

		
	private static final int TAG_DATA_RELAY = 16;

	private static final int TAG_UID6B_LIST = 18;
	private static final int TAG_UID8B_LIST = 18;
	
	private static final int TAG_ASSOC_TIME = 19;

	/**
	 * SetParam encodes only AssocTime, and only when it is non-null.
	 */
	public static class MsgSetParamCmd{	
		public Time Time;	
		public Byte AssocTime;	
	}
	
	public interface SetParamRsp{
		void OnResult(String Uid,int Ret);
	}
	
	/**
	 * Command codes placed in the single byte of the TAG_CMD item.
	 */
	private static final int CMD_GET_SYSINFO = 1;
	private static final int CMD_LOGIN = 17;
	private static final int CMD_GET_PARAM = 18;
	private static final int CMD_SET_PARAM = 19;
	private static final int CMD_UPLOAD_PARAM = 20;
	private static final int CMD_UPLOAD_DATA = 21;
	private static final int CMD_SEND_DATA = 22;
	private static final int CMD_RECV_DATA = 23;
	private static final int CMD_DEL_ASSOC_DEV = 24;
	
	/**
	 * Sends TAG_CMD=CMD_SET_PARAM plus an optional TAG_ASSOC_TIME byte, and returns whatever
	 * DataExchange returns; the lock's answer arrives only through Rsp.
	 */
	public int SetParam(String Uid,MsgSetParamCmd Cmd,final SetParamRsp Rsp)
	{
		List<TlvItem> req = new ArrayList<TlvItem>();
		
		TlvItem CmdItem = new TlvItem();
		CmdItem.Tag = TAG_CMD;
		CmdItem.Value = new byte[1];
		CmdItem.Value[0] = CMD_SET_PARAM;
		
		req.add(CmdItem);		
		
		if(Cmd.AssocTime!=null){
			TlvItem i =  new TlvItem();		
			i.Tag = TAG_ASSOC_TIME;
			i.Value = new byte[1];
			// Unboxes the Byte; values above 0x7F are sent as they are, as one byte.
			i.Value[0] = Cmd.AssocTime;
			req.add(i);
		}	

		
		return mLSIotApi.DataExchange(Uid, req, new DataExchangeRsp() {
			@Override
			public void OnResult(String Uid, int result, List<TlvItem> items) {
				if(Rsp != null){
					TlvItem Status = result == 0 ? Tlv.GetTlvItem(items, TAG_STATUS) : null;
					// A nonzero transport result is passed on as it is. On success the status byte
					// is passed on, or ERR_PARAM_MISSING if there is no status item. For example,
					// result 0 with status 0 gives 0, result -3 gives -3, and result 0 with no
					// TAG_STATUS gives -7.
					Rsp.OnResult(Uid, Status != null ? Status.Value[0] : (result != 0 ? result : ERR_PARAM_MISSING));
				}
			}
			
		}, 10000);
	}
	
	/**
	 * GetParam turns only AssocTime and AssocDevUidList into bitmap bits, 0 and 1; the other flags
	 * are not sent.
	 */
	public static class MsgGetParamCmd{
		public boolean BattCap = false;
		public boolean Time = false;
		public boolean Cfg = false;
		public boolean RecordList  = false;
		public boolean AssocTime = false;
		public boolean AssocDevUidList = false;
	}

	/**
	 * GetParamRspProcess fills only AssocTime and AssocDevUidList; the other fields stay null.
	 */
	public static class MsgGetParamRsp{
		public Integer BattCap;
		public Time Time;
		public byte[] Cfg;
		public byte[] RecordList;
		public Byte AssocTime;
		public List<String> AssocDevUidList;
	}
	
	public interface GetParamRsp{
		void OnResult(String Uid,int Ret,MsgGetParamRsp Rsp);
	}
		
	/**
	 * With no status item it reports ERR_PARAM_MISSING. With status 0 it fills RspData from the
	 * optional items. With any other status it reports that status with an empty RspData. In every
	 * case Rsp gets a non-null RspData.
	 */
	void GetParamRspProcess(String Uid,List<TlvItem> items,GetParamRsp Rsp){
		MsgGetParamRsp RspData = new MsgGetParamRsp();
		TlvItem item = Tlv.GetTlvItem(items, TAG_STATUS);
		if(item == null){
			if(Rsp!=null){
				Rsp.OnResult(Uid,ERR_PARAM_MISSING, RspData);
			}
			return;
		}
		
		if((item!=null)&&(item.Value[0] == 0)){
			item = Tlv.GetTlvItem(items, TAG_ASSOC_TIME);
			if(item != null){
				RspData.AssocTime = item.Value[0];			
			}					

			item = Tlv.GetTlvItem(items, TAG_UID6B_LIST);
			if(item != null){
				if(RspData.AssocDevUidList == null)
					RspData.AssocDevUidList = new ArrayList<String>();

				// The list's first byte is the entry count, and entry i starts at i*6+1. For
				// example, count 2 reads bytes 1..6 and 7..12. The count is a signed byte, so a
				// value above 0x7F adds no entries.
				for(int i = 0;i < item.Value[0];i++)
					RspData.AssocDevUidList.add(LSIotApi.ByteArray2String(item.Value,i*6+1,6));
			}			
			
			item = Tlv.GetTlvItem(items, TAG_UID8B_LIST);
			if(item != null){
				if(RspData.AssocDevUidList == null)
					RspData.AssocDevUidList = new ArrayList<String>();

				// Same layout with 8-byte entries: entry i covers bytes i*8+1 through i*8+8.
				for(int i = 0;i < item.Value[0];i++)
					RspData.AssocDevUidList.add(LSIotApi.ByteArray2String(item.Value,i*8+1,8));
			}
			
			if(Rsp!=null)
				Rsp.OnResult(Uid,Tlv.GetTlvItem(items, TAG_STATUS).Value[0],RspData);			
		}else{
			if(Rsp!=null)
				Rsp.OnResult(Uid,Tlv.GetTlvItem(items, TAG_STATUS).Value[0],RspData);
		}					
	}
	
	/**
	 * Request is TAG_CMD=CMD_GET_PARAM plus a one-byte bitmap in TAG_BITMAP_PARAM. For example,
	 * with both AssocTime and AssocDevUidList set the bitmap is 0x03. A failed exchange reaches
	 * Rsp with null data, unlike a failed status, which passes an empty MsgGetParamRsp.
	 */
	public int GetParam(String Uid,MsgGetParamCmd Cmd,final GetParamRsp Rsp)
	{	
		List<TlvItem> req = new ArrayList<TlvItem>();
		
		TlvItem CmdItem = new TlvItem();
		CmdItem.Tag = TAG_CMD;
		CmdItem.Value = new byte[1];
		CmdItem.Value[0] = CMD_GET_PARAM;

		req.add(CmdItem);
		
		byte[] BitMap = new byte[]{0};
		
		if(Cmd.AssocTime)
			BitMap[0] |= 1 << 0;
		if(Cmd.AssocDevUidList)
			BitMap[0] |= 1 << 1;

		TlvItem BitMapItem = new TlvItem();
		BitMapItem.Tag = TAG_BITMAP_PARAM;
		BitMapItem.Value = BitMap;
		req.add(BitMapItem);
	
		return mLSIotApi.DataExchange(Uid, req, new DataExchangeRsp() {
			@Override
			public void OnResult(String Uid, int result,List<TlvItem> items) {
				
				if(Rsp == null)
					return;
				
				if(Rsp != null){
					if(result == SUCCESS){
						GetParamRspProcess(Uid,items,Rsp);
					}else{
						Rsp.OnResult(Uid, result, null);
					}
				}
			}
			
		}, 10000);
	}
	
	public interface SendDataRsp{
		void OnRecvData(int Result,String DevUid,List<TlvItem> Tlvs);
	}
	
	/**
	 * Relays Data to the device DevUid through gateway Uid. Rsp must be non-null because the
	 * timeout task calls it unchecked. A 15000 ms timer reports ERR_TIMEOUT on the timer's own
	 * thread unless a CMD_RECV_DATA reply cancels it first.
	 */
	public int SendData(String Uid,String DevUid,byte[] Data,final SendDataRsp Rsp)
	{	
		if(mSendDataTimer!=null){
			mSendDataTimer.cancel();
		}
		// A final local lets the task cancel its own timer even after mSendDataTimer has been
		// replaced by a later call.
		final Timer mTimer = new Timer();
		mSendDataTimer = mTimer;
		mSendDataTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Cancelling ends the timer's thread after this single run.
				mTimer.cancel();
				Rsp.OnRecvData(ERR_TIMEOUT,null,null);
			}
		}, 15000);			

		List<TlvItem> req = new ArrayList<TlvItem>();
		
		TlvItem CmdItem =  new TlvItem();
		CmdItem.Tag = TAG_CMD;
		CmdItem.Value = new byte[1];
		CmdItem.Value[0] = CMD_SEND_DATA;
		
		req.add(CmdItem);
		
		TlvItem Uid433M = new TlvItem();
		Uid433M.Tag = TAG_433M_DEV_UID;
		// DevUid is a hex string turned into raw bytes for the TAG_433M_DEV_UID item.
		Uid433M.Value =  LSIotApi.HexStringToBytes(DevUid);
		req.add(Uid433M);
		
		TlvItem DataItem = new TlvItem();
		DataItem.Tag = TAG_DATA_RELAY;
		DataItem.Value = Data;
		req.add(DataItem);
		
		return mLSIotApi.DataExchange(Uid, req, new DataExchangeRsp() {
			@Override
			public void OnResult(String Uid, int result,List<TlvItem> items) {
				if(Rsp != null){
					// Replies without a TAG_CMD item are logged and dropped, and the timer keeps
					// running.
					TlvItem item = Tlv.GetTlvItem(items, TAG_CMD);
					if(item == null){
						Log.d("TAG","找不到命令");
						return;
					}
					
					// Only the relayed answer from the lock stops the timeout
					if(CMD_RECV_DATA == item.Value[0]){
						// Cancels the timer now held in mSendDataTimer, which belongs to the most
						// recent SendData.
						if(mSendDataTimer!=null){
							mSendDataTimer.cancel();
						}							
						// Result is 0, and the second argument is the Uid from the exchange
						// callback; callers pass the whole reply item list on to
						// DefaultRecvDataRspProcess.
						Rsp.OnRecvData(0,Uid,items);			
					}				
				}
			}
			
		}, 15000);
	}

	
	
	/**
	 * Takes the relayed bytes from TAG_DATA_RELAY and returns the checked payload from
	 * NzParsePacektProcess, or null when the item is missing or the frame is rejected.
	 */
	byte[] DefaultRecvDataRspProcess(String Uid,List<TlvItem> Tlvs)
	{		
		
		TlvItem DevUid = Tlv.GetTlvItem(Tlvs, TAG_433M_DEV_UID);
		TlvItem Data = Tlv.GetTlvItem(Tlvs, TAG_DATA_RELAY);
		
		if(Data!= null)
			return NzParsePacektProcess(Uid,LSIotApi.BytesToHexString(Data.Value),Data.Value);
		
		return null;
	}
	
	/**
	 * Asks the gateway Uid to drop the associated device DevUid, a hex string. The result is
	 * mapped the same way as in SetParam.
	 */
	public int DelAssocDev(String Uid,String DevUid,final DelAssocDevRsp Rsp)
	{
		List<TlvItem> req = new ArrayList<TlvItem>();
		
		TlvItem CmdItem = new TlvItem();
		CmdItem.Tag = TAG_CMD;
		CmdItem.Value = new byte[1];
		CmdItem.Value[0] = CMD_DEL_ASSOC_DEV;
		
		req.add(CmdItem);
		
		TlvItem item = new TlvItem();		
		item.Tag = TAG_433M_DEV_UID;		
		item.Value = LSIotApi.HexStringToBytes(DevUid);
		req.add(item);
		
		return mLSIotApi.DataExchange(Uid, req, new DataExchangeRsp() {
			@Override
			public void OnResult(String Uid, int result, List<TlvItem> items) {
				if(Rsp != null)
					if(Rsp != null){
						TlvItem Status = result == 0 ? Tlv.GetTlvItem(items, TAG_STATUS) : null;
						Rsp.OnResult(Uid, Status != null ? Status.Value[0] : (result != 0 ? result : ERR_PARAM_MISSING));
					}
			}
			
		}, 10000);
	}
	
	int DlUnLock(String Uid,String DevUid,String Pwd,UnLockRsp Rsp){
		return SUCCESS;
	}
	
	public interface DelAssocDevRsp{
		void OnResult(String Uid,int Ret);
	}
	
 	public interface UnLockRsp{
		void OnResult(int Ret);
	}
 	
	int DlSetTempPwd(String Uid,String DevUid,String Pwd,String TempPwd,SetTempPwdRsp Rsp){
		return SUCCESS;
	}	

	public interface SetTempPwdRsp{
		void OnResult(int Ret);
	}	
	
	int GetLog(String Uid,String DevUid,int From,int Len,GetLogRsp Rsp){
		return SUCCESS;
		
	}
	
	public interface GetLogRsp{
		void OnResult(int Ret);
	}
	
	/**
	 * mRandLock is set from an 0xEF01 reply by NzParsePacektProcess and opens the MAC input in
	 * BuildPacketEnc. mRandApp holds the random used in the most recently built packet.
	 */
	byte[] mRandLock = new byte[8];
	byte[] mRandApp = new byte[8];
	byte[] mKey = new byte[16];
	
	/**
	 * Returns 8 bytes, each drawn from 0..255 by a new java.util.Random.
	 */
	byte[] GenRand(){
		byte[] Rand = new byte[8];
		
		Random generator = new Random();
		for(int i = 0;i < 8;i++)
			Rand[i] = (byte)(generator.nextInt(0x100));
			
		return Rand;
	}
	
	/**
	 * Returns Data followed by 8 bytes and then 8 zero bytes, Data.length+16 in all. For example,
	 * the one-byte unlock command gives 17 bytes. The middle 8 bytes are RandLock's first 8, which
	 * overwrite the fresh mRandApp, so RandLock needs at least 8 bytes.
	 */
	byte[] BuildPacket(byte[] Data,byte[] RandLock){		
		mRandApp = GenRand();			
		System.arraycopy(RandLock,0,mRandApp,0,8);

		byte[] tmp = new byte[Data.length + 8 + 8];
		
		System.arraycopy(mRandLock,0,tmp,0,mRandLock.length);
		System.arraycopy(Data,0,tmp,mRandLock.length,Data.length);
		System.arraycopy(mRandApp,0,tmp,mRandLock.length + Data.length,mRandApp.length);

		// Unencrypted packets carry an all-zero MAC
		byte[] Mac = new byte[8];		
		
		for(int i = 0;i < 8;i++)
			Mac[i] = 0;
		
		tmp = new byte[Data.length + 8 + 8];
		System.arraycopy(Data,0,tmp,0,Data.length);
		System.arraycopy(mRandApp,0,tmp,Data.length,8);
		System.arraycopy(Mac,0,tmp,Data.length + mRandApp.length,8);
		
		return tmp;
	}
	
	/**
	 * MAC input is mRandLock, Data and a fresh mRandApp. Output is Data, then mRandApp, then the
	 * first 8 MAC bytes. For example, a one-byte Data gives a 17-byte MAC input and a 17-byte
	 * output. mRandLock holds whatever the last 0xEF01 reply put there.
	 */
	byte[] BuildPacketEnc(byte[] Data,byte[] Key)
	{
		Log.d("TAG","Data:" + LSIotApi.BytesToHexString(Data));
		mRandApp = GenRand();		

		byte[] tmp = new byte[Data.length + 8 + 8];
		System.arraycopy(mRandLock,0,tmp,0,mRandLock.length);
		System.arraycopy(Data,0,tmp,mRandLock.length,Data.length);
		System.arraycopy(mRandApp,0,tmp,mRandLock.length + Data.length,mRandApp.length);

		byte[] Mac = null;			
		Mac = NzGenMac(tmp,0,tmp.length,Key);					
		
		tmp = new byte[Data.length + 8 + 8];
		System.arraycopy(Data,0,tmp,0,Data.length);
		System.arraycopy(mRandApp,0,tmp,Data.length,8);
		System.arraycopy(Mac,0,tmp,Data.length + mRandApp.length,8);	
		
		Log.d("TAG","Data+Rand+Mac:" + LSIotApi.BytesToHexString(tmp));		
		return tmp;
	}	
	
	/**
	 * Rebuilds the MAC input as mRandApp followed by all of Data except its last 8 bytes, and
	 * compares the result with those last 8 bytes. Data needs at least 8 bytes.
	 */
	boolean ParsePacket(byte[] Data,byte[] Key){
		byte[] tmp = new byte[Data.length];			
		System.arraycopy(mRandApp,0,tmp,0,mRandApp.length);
		System.arraycopy(Data,0,tmp,mRandApp.length,Data.length - mRandApp.length);
		

		byte[] Mac = NzGenMac(tmp,0,tmp.length,Key);
		
		for(int i = 0;i < 8;i++)
			if(Mac[i] != Data[Data.length - 8 + i])
				return false;
		
		return true;
	}
	
	/**
	 * Byte-wise XOR of Len bytes from both arrays at their offsets; both ranges must be in bounds.
	 */
	byte[] Xor(byte[] A, int AOffset,byte[] B, int BOffset, int Len){
		byte[] Ret = new byte[Len];
		for(int i = 0;i < Len;i++)
			Ret[i] = (byte) (A[AOffset + i] ^ B[BOffset + i]);

		return Ret;
	}
	
	// CBC-MAC over the data padded with 0x80 00..00 to a multiple of 8 bytes
	byte[] NzGenMac(byte[] Data,int Offset,int Len,byte[] Key){

		byte[] PackPad = new byte[]{(byte) 0x80,0,0,0,0,0,0,0};		
		// The padded length is always Len+8-Len%8, so a whole number of blocks still gets a full
		// pad block. For example, Len 17 gives 24 with 0x80 and six zeros, and Len 16 gives 24
		// with 0x80 and seven zeros.
		byte[] tmp = new byte[Len + 8 - Len % 8];
		System.arraycopy(Data,Offset,tmp,0,Len);
		System.arraycopy(PackPad,0,tmp,Len,tmp.length - Len);			

		byte[] r = new byte[8];
		
		for(int i = 0;i < 8;i++)
			r[i] = 0;	
		
		// Each 8-byte block is XORed into the running value and then encrypted. If Des.Encrypt
		// throws, the error is printed and the running value keeps that block's XOR result.
		for(int i = 0;i < tmp.length / 8; i++){		
			r = Xor(tmp,i * 8,r,0,8);
			try {
				r = Des.Encrypt(r, Key);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		}
		

		Log.d("TAG","Data=" + LSIotApi.BytesToHexString(Data) + " pos=" + Offset + " Len=" + Len + " 拼接后=" + LSIotApi.BytesToHexString(tmp) + " Mac=" + LSIotApi.BytesToHexString(r));		
		
		return r;
	}
	
	/**
	 * The 0xEF01 frame has a 2-byte command, a 4-byte sequence and a 2-byte payload length, all
	 * big-endian, then the payload and a 2-byte sum of the payload bytes read unsigned, kept to
	 * its low 16 bits. For example, a 17-byte payload gives a 27-byte frame, and Seq -1 gives FF
	 * FF FF FF. Any Cmd other than the two below returns null.
	 */
	byte[] NzBuildPacket(int Cmd,int Seq,byte[] Data)
	{
		byte[] Packet = null;
		switch(Cmd){
		case 0xEF01:
		{
			Packet = new byte[8 + Data.length + 2];
			Packet[0] = (byte) ((Cmd >> 8) & 0xFF);
			Packet[1] = (byte) (Cmd & 0xFF);

			Packet[2] = (byte) ((Seq >> 24) & 0xFF);
			Packet[3] = (byte) ((Seq >> 16) & 0xFF);
			Packet[4] = (byte) ((Seq >> 8) & 0xFF);
			Packet[5] = (byte) ((Seq >> 0) & 0xFF);
			
			Packet[6] = (byte) ((Data.length >> 8) & 0xFF);
			Packet[7] = (byte) ((Data.length >> 0) & 0xFF);			

			System.arraycopy(Data,0,Packet,8,Data.length);
			
			int CheckSum = 0;
			
			// Example: payload 0A 01 sums to 0x000B, so the frame ends with 00 0B.
			for(int i = 0;i < Data.length;i++)
				CheckSum = CheckSum + (Data[i] & 0xFF);				
			
			Packet[Packet.length - 2] = (byte) ((CheckSum >> 8) & 0xFF);
			Packet[Packet.length - 1] = (byte) ((CheckSum >> 0) & 0xFF);
			break;
		}
		
		case 0xEF02:
		{
			// In the 0xEF02 frame, byte 6 stays 0, bytes 7-8 hold Data.length+2, and the checksum
			// adds bytes 6 up to the end of the payload as signed values.
			Packet = new byte[9 + Data.length + 2];
			Packet[0] = (byte) ((Cmd >> 8) & 0xFF);
			Packet[1] = (byte) (Cmd & 0xFF);

			Packet[2] = (byte) ((Seq >> 24) & 0xFF);
			Packet[3] = (byte) ((Seq >> 16) & 0xFF);
			Packet[4] = (byte) ((Seq >> 8) & 0xFF);
			Packet[5] = (byte) ((Seq >> 0) & 0xFF);
			
			int Len = Data.length + 2;
			Packet[7] = (byte) ((Len >> 8) & 0xFF);
			Packet[8] = (byte) ((Len >> 0) & 0xFF);			
 
			System.arraycopy(Data,0,Packet,9,Data.length);
			
			int CheckSum = 0;

			for(int i = 6;i < Packet.length - 2;i++)
				CheckSum = CheckSum + Packet[i];
			
			Packet[Packet.length - 2] = (byte) ((CheckSum >> 8) & 0xFF);
			Packet[Packet.length - 1] = (byte) ((CheckSum >> 0) & 0xFF);			
			break;			
		}
		
		}		
		return Packet;
	}
	
	/**
	 * Checks the frame length, logs a checksum mismatch, and returns the payload for 0xEF01 and
	 * 0xEF02, or null for anything else.
	 */
	byte[] NzParsePacektProcess(String Uid,String DevUid,byte[] Data)		
	{
		int CheckSum = 0;
		
		int nPayloadLen;
		if(Data == null || Data.length < 10){
			Log.d("TAG","错误，返回的数据太短了");
			return null;
		}
		
		// Bytes 6-7 give the payload length, and 10 bytes of header and checksum surround it. For
		// example, 00 11 means 17, so the frame must be exactly 27 bytes long.
		nPayloadLen = (Data[6] & 0xFF) * 256 + (Data[7] & 0xFF);
		if(nPayloadLen + 10 != Data.length){
			Log.d("TAG","包格式不对 长度冲突 nPayloadLen+10=" + (nPayloadLen + 10) + " Data.len=" + Data.length);
			return null;
		}
		
		for(int x = 0;x < nPayloadLen;x++)
			CheckSum += (Data[x + 8] & 0xFF);
		
		CheckSum &= 0xFFFF;
       
		// A checksum mismatch is only logged
		if(CheckSum != (Data[Data.length - 2] & 0xFF) * 256 + (Data[Data.length - 1] & 0xFF)){
            Log.d("TAG","校验和不对 " + String.format("正确的CheckSum=%04X", CheckSum));
		}

        int nCmd = ((int)Data[0] & 0xFF) * 256 + (Data[1] & 0xFF);
        
        byte[] Payload = new byte[nPayloadLen];
        
        System.arraycopy(Data,8,Payload,0,nPayloadLen);
        
        switch(nCmd){
        case 0xEF01:			
        	// Takes the 8 bytes just before the payload's last 8 as the lock's random for the next
        	// encrypted packet. For example, a 17-byte payload gives bytes 1..8. A payload shorter
        	// than 16 bytes makes this copy throw.
        	System.arraycopy(Payload,Payload.length - 16,mRandLock,0,8);			
        	break;
        
        case 0xEF02:		
			break;
        
        default:
        	return null;        	
        }
		
		// The payload's first byte is the status that the Nz callers report.
		return Payload;
	}
	public interface NzAddTempPwdRsp{
		void OnResult(int Ret);
	}
	
	
	/**
	 * Parameters of the current Nz command. The public overloads write them and the no-argument
	 * workers read them, so a command started before an earlier one's callback replaces them.
	 */
	String mGwUid;
	String mLockUid;
	String mStrPwd;
	String mStrTmpPwd;
	byte mValidType;
	byte[] mValidTime;
	/**
	 * Reads the fields, builds the key and data block, sends them unencrypted, and reports the
	 * lock's first payload byte, an error code, or ERR_DATA_FORMAT.
	 */
	public int NzAddTempPwd(final NzAddTempPwdRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		String TempPwd = mStrTmpPwd;
		byte ValidType = mValidType;
		byte[] ValidTime = mValidTime;
		
		// Key: BCD of the password, unused nibbles filled with 0xF
		int len = Pwd.length();		
		// Example: Pwd "12345" pads to "1234500000000000", giving 12 34 50 00 00 00 00 00. Bytes
		// from index 3 on become FF, and the odd length sets the low nibble of byte 2, so the key
		// is 12 34 5F FF FF FF FF FF. Digits past the sixteenth are cut off.
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
		len = TempPwd.length();		
		// The temporary password uses the same scheme in 4 bytes. For example, "123456" gives 12
		// 34 56 FF, and "12345" gives 12 34 5F FF.
		byte[] Pwd8 = Str2Bcd((TempPwd + "00000000").substring(0,8));
			
		len = len > 8 ? 8 : len;
		
		for(i = (len + 1) / 2;i < 4;i++)
			Pwd8[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Pwd8[len / 2] |= (byte) 0xF;		
		
		// Layout: byte 1-4 hold Pwd8, byte 5 holds ValidType, and ValidTime starts at byte 6.
		// ValidTime may be at most 10 bytes long, and bytes it does not reach stay zero.
		byte[] Data = new byte[16];
		// Add-user command
		Data[0] = 8;
		System.arraycopy(Pwd8,0,Data,1,Pwd8.length);
		Data[5] = ValidType;
		System.arraycopy(ValidTime,0,Data,6, ValidTime.length);
		
		// Seq -1 fills the sequence field with FF bytes. Only the most recent SendData's timer is
		// tracked, so overlapping commands share one timeout.
		SendData(GwUid, LockUid,NzBuildPacket(0xEF01, -1, BuildPacket(Data,Key)), new SendDataRsp() {
			
			@Override
			public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
				if(Rsp != null){
					
					if(Ret != SUCCESS){
						Rsp.OnResult(Ret);
						return;
					}
					
					byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
					if(Data == null){
						Rsp.OnResult(ERR_DATA_FORMAT);
						return;
					}
					
					// Data[0] is passed as a signed byte, so a status above 0x7F arrives as a
					// negative number.
					Rsp.OnResult(Data[0]);
				}
			}
		});
		
		// Returns 0 at once; the outcome arrives only through Rsp.
		return 0;
	}
	
	// A first answer of 0x01 is followed by one retry
	public int NzAddTempPwd(String pGwUid,String pLockUid, String pPwd, String pTempPwd, byte pValidType,
			byte[] pValidTime, final NzAddTempPwdRsp Rsp){
		// The fields are written before the call because the worker reads them, not its arguments.
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		mStrTmpPwd = pTempPwd;
		mValidType = pValidType;
		mValidTime = pValidTime;
		
		NzAddTempPwd(new NzAddTempPwdRsp(){
			@Override
			public void OnResult(int Ret) {
				// Only the first 0x01 triggers a retry; the second result, even another 0x01, goes
				// straight to Rsp.
				if(Ret == 0x01){
					// The retry sends this call's values, not those of a command started since
					mGwUid = pGwUid;
					mLockUid = pLockUid;
					mStrPwd = pPwd;
					mStrTmpPwd = pTempPwd;
					mValidType = pValidType;
					mValidTime = pValidTime;
					NzAddTempPwd(new NzAddTempPwdRsp(){
						@Override
						public void OnResult(int Ret) {
							if(Rsp != null)
								Rsp.OnResult(Ret);						
						}						
					});
				}else{
					if(Rsp != null)
						Rsp.OnResult(Ret);	
				}
			}			
		});
		return 0;		
	}
	
	/**
	 * Same flow as NzAddTempPwd, but the user data is DES-encrypted with the key and the packet
	 * carries a real MAC from BuildPacketEnc.
	 */
	public int NzAddTempPwdEnc(final NzAddTempPwdRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		String TempPwd = mStrTmpPwd;
		byte ValidType = mValidType;
		byte[] ValidTime = mValidTime;
		
		int len = Pwd.length();		
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
		len = TempPwd.length();		
		byte[] Pwd8 = Str2Bcd((TempPwd + "00000000").substring(0,8));
			
		len = len > 8 ? 8 : len;
		
		for(i = (len + 1) / 2;i < 4;i++)
			Pwd8[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Pwd8[len / 2] |= (byte) 0xF;		
		
		// 17 bytes: the command byte, then room for a 16-byte ciphertext; a longer ciphertext
		// would not fit this copy.
		byte[] Data = new byte[17];
		// Add-user command, followed by the DES-encrypted user data
		Data[0] = 8;
		
		// Pwd8 fills bytes 0-3, ValidType byte 4, and ValidTime starts at byte 5, so ValidTime may
		// be at most 11 bytes.
		byte[] PlainText = new byte[16];		
		System.arraycopy(Pwd8,0,PlainText,0,Pwd8.length);
		PlainText[4] = ValidType;
		System.arraycopy(ValidTime,0,PlainText,5,ValidTime.length);
		
		// If encryption throws, the error is printed and bytes 1-16 of Data stay zero, but the
		// packet is still sent.
		try {
			byte[] CipherText = Des.Encrypt(PlainText, Key);
			System.arraycopy(CipherText,0,Data,1,CipherText.length);
			Log.d("TAG","加密后:" + LSIotApi.BytesToHexString(CipherText));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		// BuildPacketEnc reads mRandLock, so the MAC depends on the random from the last 0xEF01
		// reply.
		SendData(GwUid, LockUid,NzBuildPacket(0xEF01, -1, BuildPacketEnc(Data,Key)), new SendDataRsp() {
			
			@Override
			public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
				if(Rsp != null){
					
					if(Ret != SUCCESS){
						Rsp.OnResult(Ret);
						return;
					}
					
					byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
					if(Data == null){
						Rsp.OnResult(ERR_DATA_FORMAT);
						return;
					}
					
					Rsp.OnResult(Data[0]);
				}
			}
		});
		
		return 0;
	}
	
	/**
	 * Stores the arguments, runs the encrypted worker, and retries once on 0x01 with the same
	 * arguments.
	 */
	public int NzAddTempPwdEnc(String pGwUid,String pLockUid, String pPwd, String pTempPwd, byte pValidType,
			byte[] pValidTime, final NzAddTempPwdRsp Rsp){
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		mStrTmpPwd = pTempPwd;
		mValidType = pValidType;
		mValidTime = pValidTime;
		
		NzAddTempPwdEnc(new NzAddTempPwdRsp(){
			@Override
			public void OnResult(int Ret) {
				if(Ret == 0x01){
					// The retry sends this call's values, not those of a command started since
					mGwUid = pGwUid;
					mLockUid = pLockUid;
					mStrPwd = pPwd;
					mStrTmpPwd = pTempPwd;
					mValidType = pValidType;
					mValidTime = pValidTime;
					NzAddTempPwdEnc(new NzAddTempPwdRsp(){
						@Override
						public void OnResult(int Ret) {
							if(Rsp != null)
								Rsp.OnResult(Ret);						
						}						
					});
				}else{
					if(Rsp != null)
						Rsp.OnResult(Ret);	
				}
			}			
		});
		return 0;		
	}
	
	public interface NzUnlockRsp{
		void OnResult(int Ret);
	}
	
	/**
	 * Uses only the gateway, lock and password fields; the payload is the single command byte.
	 */
	public int NzUnlock(final NzUnlockRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		
		int len = Pwd.length();		
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
		// 0x0A: open lock
		SendData(GwUid, LockUid,NzBuildPacket(0xEF01, -1, BuildPacket(new byte[]{0x0A},Key)), new SendDataRsp() {			
			@Override
			public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
				if(Rsp != null){
					if(Ret != SUCCESS){
						Rsp.OnResult(Ret);
						return;
					}
					
					byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
					if(Data == null){
						Rsp.OnResult(ERR_DATA_FORMAT);
						return;
					}	
					
					Log.d("TAG","成功收到开锁响应:" + (int)Data[0]);				
					// Unlike NzAddTempPwd, the status is masked to 0..255, so 0x01 here is the
					// value that triggers the retry in the overload.
					Rsp.OnResult(Data[0] & 0xFF);				
				}			
			}	
		});
		
		return 0;
	}
	
	/**
	 * Sets only the three fields that NzUnlock reads, then retries once on a first answer of 0x01.
	 */
	public int NzUnlock(String pGwUid,String pLockUid,String pPwd, final NzUnlockRsp Rsp){
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		
		NzUnlock(new NzUnlockRsp(){
			@Override
			public void OnResult(int Ret) {
				if(Ret == 0x01){
					// The retry sends this call's values, not those of a command started since
					mGwUid = pGwUid;
					mLockUid = pLockUid;
					mStrPwd = pPwd;
					NzUnlock(new NzUnlockRsp(){
						@Override
						public void OnResult(int Ret) {
							if(Rsp != null)
								Rsp.OnResult(Ret);
						}
					});
				}else{
					if(Rsp != null)
						Rsp.OnResult(Ret);	
				}
			}			
		});
		return 0;
	}
	
	/**
	 * Same as NzUnlock, but the packet carries a MAC built from mRandLock, a fresh random and the
	 * key.
	 */
	public int NzUnlockEnc(final NzUnlockRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		
		int len = Pwd.length();		
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
		SendData(GwUid, LockUid,NzBuildPacket(0xEF01, -1, BuildPacketEnc(new byte[]{0x0A},Key)), new SendDataRsp() {			
			@Override
			public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
				if(Rsp != null){
					if(Ret != SUCCESS){
						Rsp.OnResult(Ret);
						return;
					}
					
					byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
					if(Data == null){
						Rsp.OnResult(ERR_DATA_FORMAT);
						return;
					}	
					
					Rsp.OnResult(Data[0] & 0xFF);				
				}			
			}	
		});
		
		return 0;
	}
	
	/**
	 * Sets the three fields and retries NzUnlockEnc once on a first 0x01.
	 */
	public int NzUnlockEnc(String pGwUid,String pLockUid,String pPwd, final NzUnlockRsp Rsp){
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		
		NzUnlockEnc(new NzUnlockRsp(){
			@Override
			public void OnResult(int Ret) {
				if(Ret == 0x01){
					// The retry sends this call's values, not those of a command started since
					mGwUid = pGwUid;
					mLockUid = pLockUid;
					mStrPwd = pPwd;
					NzUnlockEnc(new NzUnlockRsp(){
						@Override
						public void OnResult(int Ret) {
							if(Rsp != null)
								Rsp.OnResult(Ret);
						}
					});
				}else{
					if(Rsp != null)
						Rsp.OnResult(Ret);	
				}
			}			
		});
		return 0;
	}

	
	/**
	 * Each call starts a new thread, and RspImp runs on that thread. A null HTTP response,
	 * unparsable JSON or a missing "Ret" is reported as ERR_TIMEOUT with a null object.
	 */
	public void GetRecord(String Uid,int Class,int From,int Len,final GetRecordRsp RspImp){
		new Thread(new Runnable(){

			@Override
			public void run() {
				List files = new ArrayList();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("Uid",Uid));
				// Numbers are sent as decimal text; for example, Class 2 becomes "2".
				params.add(new BasicNameValuePair("Class",String.format("%d",Class)));				
				params.add(new BasicNameValuePair("From",String.format("%d",From)));
				params.add(new BasicNameValuePair("Len",String.format("%d",Len)));
				
				String url = SmartLockUrl + "GetRecord";
				String Rsp = mHttpManager.HttpRequest(url, files, params);	
				
				if(RspImp != null){
					if(Rsp != null){
						try {
							JSONObject Info = new JSONObject(Rsp);
							RspImp.OnResult(Info.getInt("Ret"),Info);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					RspImp.OnResult(ERR_TIMEOUT, null);
				}				
			}			
		}).start();
	}
	
	/**
	 * The ids are joined with a ';' after each one, so ["A","B"] is sent as "A;B;" and an empty
	 * list as "". From is sent as it is given.
	 */
	public void GetRecord(final List<String> UidList,final int Class,final String From,final GetRecordRsp RspImp){
		new Thread(new Runnable(){

			@Override
			public void run() {
				String strUidList = "";
				for(String n:UidList){
					strUidList += n + ";";
				}
				List files = new ArrayList();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("UidList",strUidList));
				params.add(new BasicNameValuePair("Class",String.format("%d",Class)));				
				params.add(new BasicNameValuePair("From",From));
				
				String url = SmartLockUrl + "GetRecord";
				String Rsp = mHttpManager.HttpRequest(url, files, params);	
				
				if(RspImp != null){
					if(Rsp != null){
						try {
							JSONObject Info = new JSONObject(Rsp);
							RspImp.OnResult(Info.getInt("Ret"),Info);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					RspImp.OnResult(ERR_TIMEOUT, null);
				}				
			}			
		}).start();
	}
	/**
	 * Set in the constructor and used by the HTTP query threads.
	 */
	HttpManager mHttpManager;

	/**
	 * Posts the single Uid to GetInfo on a new thread and applies the same JSON and ERR_TIMEOUT
	 * handling as GetRecord.
	 */
	public void GetInfo(final String Uid,final GetInfoRsp RspImp){
		new Thread(new Runnable(){
			@Override
			public void run() {				
				List files = new ArrayList();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("Uid",Uid));				
				
				String url = SmartLockUrl + "GetInfo";
				
				String Rsp = mHttpManager.HttpRequest(url, files, params);
				if(RspImp != null){
					if(Rsp != null){
						try {
							JSONObject Info = new JSONObject(Rsp);
							RspImp.OnResult(Info.getInt("Ret"),Info);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					RspImp.OnResult(ERR_TIMEOUT, null);
				}
			}			
		}).start();
	}
	
	/**
	 * Posts the ';'-terminated UidList to GetOnlineStatus on a new thread; the "Ret" field of the
	 * JSON becomes the callback's first argument.
	 */
	public void GetOnlineStatus(final List<String> UidList,final GetOnlineStatusRsp RspImp){
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				String UidListStr = "";
				
				for(String n:UidList){
					UidListStr += n  + ";";
				}
				
				List files = new ArrayList();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("UidList",UidListStr));
				
				String url = SmartLockUrl + "GetOnlineStatus";
				String Rsp = mHttpManager.HttpRequest(url, files, params);	
				
				if(RspImp != null){
					if(Rsp != null){
						try {
							JSONObject json = new JSONObject(Rsp);
							RspImp.OnResult(json.getInt("Ret"),json);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					RspImp.OnResult(ERR_TIMEOUT,null);
				}				
			}	
		}).start();		
	}
	
	class DevCfg{
		String User;
		String Pwd;
		int LoginCnt;
		byte[] Token = new byte[5];
		
		String Uid;
	}
	
	public static class MsgGetSysInfoRsp{
		public String Uid;
		public String Model;
		public String HWVer;
		public String SWVer;
		public String Ip;
		public int Port;
	}
		
	/**
	 * Lock settings read by NzSetLockParam and NzSetLockParamEnc; mTime must hold at least 6
	 * bytes.
	 */
	byte mLan;
	byte mSound;
	byte mParam;
	byte[] mTime;
	public interface NzSetLockParamRsp{
		void OnResult(int ret);
	}
	
	/**
	 * Builds the 10-byte parameter command, sends it unencrypted through the same key and framing
	 * path, and reports the status masked to 0..255.
	 */
	public int NzSetLockParam(final NzSetLockParamRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		byte Sound = mSound;
		byte Lan = mLan;
		byte Param = mParam;
		byte[] Time = mTime;
		
		int len = Pwd.length();		
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
			// 0x09: sync time and parameters
			byte[] tmp = new byte[10];
			tmp[0] = 9;
			tmp[1] = Sound;
			tmp[2] = Lan;
			tmp[3] = Param;
			// Only the first 6 bytes of Time are copied, to bytes 4-9.
			System.arraycopy(Time, 0, tmp, 4, 6);			
			
			SendData(GwUid, LockUid,NzBuildPacket(0xEF01, -1, BuildPacket(tmp,Key)), new SendDataRsp() {			
				@Override
				public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
					if(Rsp != null){
						if(Ret != SUCCESS){
							Rsp.OnResult(Ret);
							return;
						}
						
						byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
						if(Data == null){
							Rsp.OnResult(ERR_DATA_FORMAT);
							return;
						}	
						
						Rsp.OnResult(Data[0] & 0xFF);				
					}			
				}	
			});
		return 0;
	}
	
	/**
	 * Stores all seven fields, then retries once on 0x01; the inner 0x01 check passes the second
	 * result on unchanged either way.
	 */
	public int NzSetLockParam(final String pGwUid,final String pLockUid,final String pPwd, final byte pSound, final byte pLan, final byte pParam,
			byte[] pTime, final NzSetLockParamRsp Rsp){
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		mSound = pSound;
		mLan = pLan;
		mParam = pParam;
		mTime = pTime;		
			
		NzSetLockParam(new NzSetLockParamRsp(){
				@Override
				public void OnResult(int Ret) {
					if(Ret == 0x01){
						// The retry sends this call's values, not those of a command started since
						mGwUid = pGwUid;
						mLockUid = pLockUid;
						mStrPwd = pPwd;
						mSound = pSound;
						mLan = pLan;
						mParam = pParam;
						mTime = pTime;
						NzSetLockParam(new NzSetLockParamRsp(){
							@Override
							public void OnResult(int Ret) {
								if(Ret == 0x01){
									if(Rsp != null)
										Rsp.OnResult(0x01);
								}else{
									if(Rsp != null)
										Rsp.OnResult(Ret);	
								}								
							}
							
						});
					}else{
						if(Rsp != null)
							Rsp.OnResult(Ret);	
					}
				}			
			});
		
			return 0;	
		}
	
	/**
	 * Same command as NzSetLockParam, but BuildPacketEnc adds a MAC built over mRandLock and a
	 * fresh random.
	 */
	public int NzSetLockParamEnc(NzSetLockParamRsp Rsp){
		int i;
		String GwUid = mGwUid;
		String LockUid = mLockUid;
		String Pwd = mStrPwd;
		byte Sound = mSound;
		byte Lan = mLan;
		byte Param = mParam;
		byte[] Time = mTime;
		
		int len = Pwd.length();		
		byte[] Key = Str2Bcd((Pwd + "0000000000000000").substring(0,16));

		len = len > 16 ? 16 : len;
		
		for(i = (len + 1)  / 2;i < 8;i++)
			Key[i] = (byte) 0xFF;
		
		if(len % 2 != 0)
			Key[len / 2] |= (byte) 0xF;		
		
			byte[] tmp = new byte[10];
			tmp[0] = 9;
			tmp[1] = Sound;
			tmp[2] = Lan;
			tmp[3] = Param;
			System.arraycopy(Time, 0, tmp, 4, 6);
						
			
			SendData(GwUid, LockUid, NzBuildPacket(0xEF01, -1, BuildPacketEnc(tmp,Key)), new SendDataRsp() {
				@Override
				public void OnRecvData(int Ret, String DevUid, List<TlvItem> Tlvs) {
					if(Rsp != null){
						if(Ret != SUCCESS){
							Rsp.OnResult(Ret);
							return;	
						}																		
						byte[] Data = DefaultRecvDataRspProcess(DevUid,Tlvs);
						if(Data == null){
							Rsp.OnResult(ERR_DATA_FORMAT);
							return;
						}
						
						Rsp.OnResult(Data[0] & 0xFF);				
					}			
				}
			});
						
		return 0;
	}
	
	/**
	 * Stores the fields for the encrypted worker and retries once on a first 0x01.
	 */
	public int NzSetLockParamEnc(final String pGwUid,final String pLockUid,final String pPwd, final byte pSound, final byte pLan, final byte pParam,
			byte[] pTime, final NzSetLockParamRsp Rsp){
		mGwUid = pGwUid;
		mLockUid = pLockUid;
		mStrPwd = pPwd;
		mSound = pSound;
		mLan = pLan;
		mParam = pParam;
		mTime = pTime;
		
		
		NzSetLockParamEnc(new NzSetLockParamRsp(){
				@Override
				public void OnResult(int Ret) {
					if(Ret == 0x01){
						// The retry sends this call's values, not those of a command started since
						mGwUid = pGwUid;
						mLockUid = pLockUid;
						mStrPwd = pPwd;
						mSound = pSound;
						mLan = pLan;
						mParam = pParam;
						mTime = pTime;
						NzSetLockParamEnc(new NzSetLockParamRsp(){
							@Override
							public void OnResult(int Ret) {
								if(Ret == 0x01){
									if(Rsp != null)
										Rsp.OnResult(0x01);
								}else{
									if(Rsp != null)
										Rsp.OnResult(Ret);	
								}								
							}
							
						});
					}else{
						if(Rsp != null)
							Rsp.OnResult(Ret);	
					}
				}			
			});
		
			return 0;	
		}
	
	public interface GetRecordRsp{
		void OnResult(int Ret,JSONObject Record);
	}
	
	public interface GetInfoRsp{
		void OnResult(int Ret,JSONObject DevInfo);
	}
	
    public interface GetOnlineStatusRsp{
    	void OnResult(int Ret,JSONObject DevInfo);
    }
	
	/**
	 * Writes each byte's two nibbles as decimal numbers, high nibble first, then drops one leading
	 * '0'. For example, {0x01,0x23} gives "0123" and then "123"; a nibble above 9 adds two
	 * characters, such as "12". An empty array throws at the substring call.
	 */
	public static String Bcd2Str(byte[] b) {   
	     StringBuffer sb = new StringBuffer(b.length * 2);   
	      
	     for (int i = 0; i < b.length; i++) {   
	          sb.append((byte)((b[i] & 0xf0) >>> 4));   
	          sb.append((byte)(b[i] & 0x0f));   
	     }   
	     
	     if(!sb.toString().substring(0,1).equalsIgnoreCase("0"))     
	    	 return sb.toString();
	     else
	    	 return sb.toString().substring(1);	     	
	}
	
	/**
	 * An odd-length string is left-padded with '0', and each pair becomes one byte with the first
	 * character as the high nibble. For example, "1F3" becomes "01F3" and then 01 F3. Characters
	 * '0'-'9' map to 0-9, 'a'-'z' to 10 and above, and any other character to its code minus 'A'
	 * plus 10.
	 */
	public static byte[] Str2Bcd(String Str) { 
		
		int len = Str.length(); 
		if(len%2!=0)
		{
			Str="0"+Str;
			len=Str.length() ;
		}
		byte[] result=new byte[len];
		
		byte[] bcd=new byte[len>=2?len/2:len]; 
		byte[] bytes=Str.getBytes();
			byte t,t1;
			for(int i=0;i<Str.length()/2;i++)
			{
				t=bytes[i*2]>='0'&&bytes[i*2]<='9'?(byte)(bytes[i*2]-'0'):(bytes[i*2]>='a'&&bytes[i*2]<='z'?(byte)(bytes[i*2]-'a'+10):(byte)(bytes[i*2]-'A'+10));
				t1=bytes[i*2+1]>='0'&&bytes[i*2+1]<='9'?(byte)(bytes[i*2+1]-'0'):(bytes[i*2+1]>='a'&&bytes[i*2+1]<='z'?(byte)(bytes[i*2+1]-'a'+10):(byte)(bytes[i*2+1]-'A'+10));
				bcd[i]=(byte)((t<<4)+t1);
		}
		return bcd;
	 }	
}
