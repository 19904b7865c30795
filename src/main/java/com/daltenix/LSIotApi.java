/*
 * Wraps one process-wide LSIot MQTT client and lets several LSIotApi instances each claim domains
 * on it. Init creates and connects the client, and its single static listener passes every data
 * and event callback on to each registered interface. Each instance subscribes to "<domain>/<own
 * uid>/I", keeps only messages under its domain, decodes them as TLV, and sends login replies into
 * a challenge-response step and other replies to the pending DataExchange callback. Outgoing
 * requests are TLV-encoded, prefixed with the sender uid and published to "<domain>/<device
 * uid>/I". Init must run before Register, ScanDev or any publish, because those use the static
 * mLSIot and mUid.
 */
package com.daltenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daltenix.LSIotLib.LSIot;
import com.daltenix.Tlv.TlvItem;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LSIotApi implements LSIot.LSIotInterface {
	private static final String MqttServer = "mqtt.iot-cloud.example";
	private static final int MqttServerPort = 61613;
	private static final String MqttServerUser="User";
	private	 static final String MqttServerPwd="Password";
	/**
	 * Passed to LSIot.Init as its heartbeat argument.
	 */
	private static final int MqttServerHeartTimeInterval = 120;

	public static final int EVT_ID_SERVER_CONNECTED = 0;
	public static final int EVT_ID_SERVER_CONNECT_LOST = 1;
	public static final int EVT_ID_DEV_UPDATE = 0x100; 

	private static final int CMD_GET_SYSINFO = 0x1;
	private static final int CMD_GET_PARAM = 18;
	private static final int CMD_SET_PARAM = 19;
	private static final int CMD_UPLOAD_PARAM = 20;
	private static final int CMD_UPLOAD_DATA = 21;
	/**
	 * Value of the first byte of the TAG_CMD item that marks a login request and reply; DataInCb
	 * separates login replies from all other traffic by this byte alone.
	 */
	private static final int CMD_LOGIN = 17;
	
	/**
	 * Tag numbers of the TLV items; this class builds or reads only TAG_CMD, TAG_STATUS, TAG_USER
	 * and TAG_TOKEN.
	 */
	public static final int TAG_CMD = 0x01;			//1 Byte
	public static final int TAG_STATUS = 0x02;
	public static final int TAG_SEQ = 0x03;
	public static final int TAG_RAND = 0x04;
	public static final int TAG_TOKEN = 0x05;  		//5 Bytes
	public static final int TAG_USER = 0x06;		//不定长
	public static final int TAG_PWD = 0x07;
    public static final int TAG_BITMAP_PARAM = 0x08;
	public static final int TAG_TIME = 0x09;
	
	/**
	 * Shared by all instances; pairs each domain with the instance that owns it, and the same
	 * domain may appear under several instances.
	 */
	private static List<ObjDomain> mMqttDomainList = new ArrayList<ObjDomain>();
	/**
	 * Targets of the static mLSIotInterface fan-out; AddInterface keeps entries unique by
	 * identity.
	 */
	private static List<LSIot.LSIotInterface> mLSIotInterfaceList = new ArrayList<LSIot.LSIotInterface>();
	private LSIotApiInterface mLSIotApiInterface = null;
	static Context mContext;
	static LSIot mLSIot;
	/**
	 * Makes Init build and connect the LSIot client once per process.
	 */
	private static boolean mIsInit = false;
	static String mUid;
	static boolean mIsConnectedToServer;
	static ScanDevRsp mScanDevRsp = null;
	/**
	 * Devices reported in the current scan; each ScanDev call replaces the list, and EvtCb uses it
	 * to drop repeat reports of a uid.
	 */
	public static List<MsgScanDevRsp> mMsgScanDevRspList;
	public Timer getmTimerLogin() {
		return mTimerLogin;
	}

	public static class MsgScanDevRsp {
		public String Model;		
		public String HWVer;
		public String SWVer;		
		public String Uid;
		public String Ip;		
		public int Port;	
	}
	public static class MsgLoginCmd {
		public String User;		
		public String Pwd;
	}
	
	public interface ScanDevRsp {
		public void OnResult(MsgScanDevRsp mMsgScanDevRsp);		
	}
	
	public interface LoginRsp {
		public void OnResult(String Uid,int Status);		
	}
	
	public interface DataExchangeRsp {
		public void OnResult(String Uid,int Status,List<TlvItem> mTlvItemList);
	}

	public interface LSIotApiInterface{
		public void Event(int EvtId,Object mObject);		
	}
	
	/**
	 * Login state for one device, kept in mDevCfgMap under the device uid. Token is the 5-byte
	 * value sent by Login and DataExchange: byte 0 is copied from the device's challenge and bytes
	 * 1..4 are a computed MAC.
	 */
	class DevCfg
	{
		String Pwd;
		String User;		
		String Uid;
		/**
		 * Remaining challenge answers; the public Login sets it to 1.
		 */
		int LoginCnt;
		byte[] Token = new byte[5];
	}
	
	HashMap<String, DevCfg> mDevCfgMap = new HashMap<String, DevCfg>();
	
	class ObjDomain
	{
		String mDomain;
		LSIotApi mLSIotApi;		
	}

	/**
	 * The instance starts receiving callbacks at once, before it has a domain; in that state
	 * DataInCb skips the domain filter.
	 */
	public LSIotApi()
	{
		AddInterface(this);
	}

	/**
	 * Registering the same domain twice on one instance changes nothing. Another instance may
	 * register a domain that is already held, and both entries stay in the list. The listener is
	 * added again because UnRegister removes it. The subscribe call needs Init to have run; EvtCb
	 * subscribes all listed domains again on each connect.
	 */
	public boolean Register(String Domain)
	{
		AddInterface(this);
		for(ObjDomain mObjDomain:mMqttDomainList)
		{
			if(mObjDomain.mLSIotApi==this && mObjDomain.mDomain.equals(Domain))
			{
				return true;
			}
		}
		ObjDomain mObjDomain = new ObjDomain();
		mObjDomain.mLSIotApi = this;
		mObjDomain.mDomain = Domain;
		mMqttDomainList.add(mObjDomain);
		mLSIot.Subscribe(mObjDomain.mDomain+"/"+mUid+"/I", 0);

		return true;
	}

	/**
	 * Drops all domains of this instance and stops its callbacks. A domain topic is unsubscribed
	 * only when no other instance still holds that domain, because the topic depends only on the
	 * domain and the shared uid.
	 */
	public void UnRegister()
	{
		mLSIotInterfaceList.remove(this);
		List<String> DomainList = new ArrayList<String>();
		for(Iterator<ObjDomain> it = mMqttDomainList.iterator();it.hasNext();)
		{
			ObjDomain mObjDomain = it.next();
			if(mObjDomain.mLSIotApi==this)
			{
				DomainList.add(mObjDomain.mDomain);
				it.remove();
			}
		}
		for(String Domain:DomainList)
		{
			LSIotApi mLSIotApi = GetInstanceByDomain(Domain);
			if(mLSIotApi==null)
			{
				mLSIot.UnSubscribe(Domain+"/"+mUid+"/I");
			}
		}
	}

	/**
	 * Linear search that returns the first instance holding the domain, or null.
	 */
	public static LSIotApi GetInstanceByDomain(String Domain)
	{
		for(ObjDomain mObjDomain:mMqttDomainList)
		{
			if(mObjDomain.mDomain.equals(Domain))
			{
				return mObjDomain.mLSIotApi;
			}
		}

		return null;
	}

	/**
	 * Returns the first domain registered by the instance, or null. An instance with several
	 * domains publishes and filters by this one only.
	 */
	public static String GetDomainByInstance(LSIotApi mLSIotApi)
	{
		for(ObjDomain mObjDomain:mMqttDomainList)
		{
			if(mObjDomain.mLSIotApi==mLSIotApi)
			{
				return mObjDomain.mDomain;
			}
		}

		return null;
	}

	/**
	 * Returns false without adding when the same object is already in the list.
	 */
	public static boolean AddInterface(LSIot.LSIotInterface mLSIotInterface)
	{
		for(LSIot.LSIotInterface mLSIotInterface1:mLSIotInterfaceList)
		{
			if(mLSIotInterface==mLSIotInterface1)
			{
				return false;
			}
		}
		mLSIotInterfaceList.add(mLSIotInterface);
		
		return true;
	}
	
	public static boolean IsConnectedToServer()
	{
		return mIsConnectedToServer;
	}
	
	/**
	 * Replaces any earlier scan callback and starts a new list of found devices before the scan
	 * begins; each find arrives in EvtCb as LSIot.EVT_ID_SCAN_FOUND.
	 */
	public static void ScanDev(String dev,ScanDevRsp mScanDevRsp1)
	{
		mScanDevRsp = mScanDevRsp1;
		mMsgScanDevRspList = new ArrayList<MsgScanDevRsp>();
		mLSIot.ScanDev(dev);
	}

	/**
	 * After the callback is cleared, late scan events still enter mMsgScanDevRspList but are no
	 * longer reported.
	 */
	public static void StopScanDev()
	{
		mLSIot.StopScanDev();
		mScanDevRsp = null;
	}

	/**
	 * The context is stored on every call, but the client is built only on the first. GetMyUid
	 * reads mContext, so the context must be set before the uid is looked up.
	 */
	public static synchronized void Init(Context context)
	{
		mContext = context;
		if (!mIsInit) {
			mIsInit = true;
			mLSIot = new LSIot();
	        mLSIot.SetInterface(mLSIotInterface);
	        mUid = GetMyUid();
			mLSIot.Init(MqttServer, MqttServerPort, mUid, MqttServerUser, MqttServerPwd, false, MqttServerHeartTimeInterval,1);
			mLSIot.Connect();
		}
	}
	
	// Forwards every callback to all registered interfaces
	private static LSIot.LSIotInterface mLSIotInterface = new LSIot.LSIotInterface() {

		// Returns false whatever the listeners return.
		@Override
		public boolean DataInCb(String Topic, String Uid, byte[] Data) {

			for(LSIot.LSIotInterface mLSIotInterface:mLSIotInterfaceList)
			{
				mLSIotInterface.DataInCb(Topic, Uid, Data);
			}

			return false;
		}

		@Override
		public boolean EvtCb(int EvtId, byte[] EvtData) {
			// Kept here too, so the state is right when no instance exists yet at connect time.
			if (EvtId == EVT_ID_SERVER_CONNECTED || EvtId == EVT_ID_SERVER_CONNECT_LOST) mIsConnectedToServer = EvtId == EVT_ID_SERVER_CONNECTED;
			for(LSIot.LSIotInterface mLSIotInterface:mLSIotInterfaceList)
			{
				mLSIotInterface.EvtCb(EvtId, EvtData);
			}
			
			return false;
		}		
	};		

	/**
	 * Every instance receives every message. It applies the domain filter, decodes the TLV, then
	 * branches on the command byte. Any command other than login is taken as the reply to the
	 * pending DataExchange: its timer is cancelled and the callback gets status 0 with the whole
	 * decoded list.
	 */
	@Override
	public boolean DataInCb(String Topic, String Uid, byte[] Data) {
		// A message on another product's domain is that product's, not this instance's.
		String Domain = GetDomainByInstance(this);
		// With domain "abc", topic "abc/G1/I" passes and "abcd/G1/I" is rejected, because the
		// prefix includes the slash.
		if (Domain != null && Topic != null && !Topic.startsWith(Domain + "/")) return false;
		// A null result means the data could not be decoded.
		List<TlvItem> mTlvItemList = Tlv.Decode(Data);
		if(mTlvItemList==null)
		{
			Log.d("TAG","数据格式不对");
			return false;
		}
		
		TlvItem mTlvItem = Tlv.GetTlvItem(mTlvItemList, TAG_CMD);
		if(mTlvItem==null || mTlvItem.Value==null || mTlvItem.Value.length<1)
		{
			Log.d("TAG","找不到命令");
			return false;
		}
		
		if(mTlvItem.Value[0]==CMD_LOGIN)
		{
			LoginRspProcess(Uid,mTlvItemList);
		}
		else
		{
			if(mTimerDataExchange!=null)
			{
				mTimerDataExchange.cancel();
			}
			if(mDataExchangeRsp!=null)
			{
				mDataExchangeRsp.OnResult(Uid, 0, mTlvItemList);
			}
		}

		return true;
	}
	
	/**
	 * A reply is handled only while a login callback is set and the uid has a DevCfg. Status 0, or
	 * any status once LoginCnt is 0, is final: it cancels the timeout and is reported. Otherwise
	 * the token item is treated as a challenge. Its first byte is kept, the rest is encrypted
	 * under a password-derived key, and four result bytes form the rest of a new token that is
	 * sent in a second login.
	 */
	void LoginRspProcess(String Uid,List<TlvItem> mTlvItemList)
	{
		if(mLoginRsp==null)
		{
			return;
		}

		DevCfg mDevCfg = mDevCfgMap.get(Uid);
		if(mDevCfg==null)
		{
			Log.d("TAG","找不到此UID()");
			return;
		}
		
		TlvItem mTlvItem = Tlv.GetTlvItem(mTlvItemList, TAG_STATUS);
		if(mTlvItem==null || mTlvItem.Value==null || mTlvItem.Value.length<1)
		{
			return;
		}
		byte Status = mTlvItem.Value[0];
		        
		// LoginCnt starts at 1, so the first non-zero status leads to one new attempt and drops
		// the count to 0; a second non-zero status is reported as it is.
		if(Status==0 || mDevCfg.LoginCnt==0)
		{
			if(mTimerLogin!=null)
			{
				mTimerLogin.cancel();
			}
			mLoginRsp.OnResult(Uid, Status);
		}
		else
		{
			mDevCfg.LoginCnt--;
			
			mTlvItem = Tlv.GetTlvItem(mTlvItemList, TAG_TOKEN);
			if(mTlvItem==null || mTlvItem.Value==null || mTlvItem.Value.length<1)
			{
				return;
			}
			byte[] Token = mTlvItem.Value;
			byte[] Rand = new byte[Token.length-1];
			System.arraycopy(Token, 1, Rand, 0, Rand.length);
			
			// Password bytes in the platform default charset are cut or zero-padded to 16; a
			// 6-byte password fills Key[0..5] and leaves ten zero bytes.
			byte[] Key = new byte[16];
			System.arraycopy(mDevCfg.Pwd.getBytes(), 0, Key, 0, Math.min(mDevCfg.Pwd.getBytes().length, Key.length));
			
			// Token[0] copies the device's first token byte and the four MAC bytes fill
			// Token[1..4].
			byte[] Mac = GenMac(Rand, Key, 4);
			mDevCfg.Token[0] = Token[0];
			System.arraycopy(Mac, 0, mDevCfg.Token, 1, mDevCfg.Token.length-1);
			Login(mDevCfg);
		}
	}
	
	/**
	 * Builds a 32-byte key from two copies of the 16-byte key, encrypts with Aes.Encrypt and reads
	 * output bytes 0..3 as a little-endian unsigned 32-bit value; bytes 01 02 03 04 give
	 * 0x04030201. Any exception, including from a key shorter than 16 bytes, is caught and yields
	 * 0.
	 */
	long GenMac(byte[] Data, byte[] Key) {
		long Ret = 0;
		try {

			byte[] Data1 = new byte[32];
			System.arraycopy(Key, 0, Data1, 0, 16);
			System.arraycopy(Key, 0, Data1, 16, 16);

			Data = Aes.Encrypt(Data, Data1);

			Ret = 0;
			Ret |= Data[3] & 0xFF;
			Ret <<= 8;
			Ret |= Data[2] & 0xFF;
			Ret <<= 8;
			Ret |= Data[1] & 0xFF;
			Ret <<= 8;
			Ret |= Data[0] & 0xFF;

			Ret &= 0xFFFFFFFFL;
		} catch (Exception e) {
			Log.d("TAG", "解密异常");
			e.printStackTrace();
		}

		return Ret;
	}

	/**
	 * Uses the same key expansion as the long variant but returns the first Len output bytes. Len
	 * of 16 or more returns null, as does any caught exception.
	 */
	byte[] GenMac(byte[] Data, byte[] Key, int Len) {

		if (Len >= 16) {
			return null;
		}

		try {
			byte[] Data1 = new byte[32];
			System.arraycopy(Key, 0, Data1, 0, 16);
			System.arraycopy(Key, 0, Data1, 16, 16);

			Data = Aes.Encrypt(Data, Data1);

			byte[] Mac = new byte[Len];
			System.arraycopy(Data, 0, Mac, 0, Len);

			return Mac;
		} catch (Exception e) {
			Log.d("TAG", "解密异常");
			e.printStackTrace();
		}
		
		return null;
	}	

	@Override
	public boolean EvtCb(int EvtId, byte[] EvtData)
	{
		switch(EvtId)
		{
		case EVT_ID_SERVER_CONNECTED:
			mIsConnectedToServer = true;
			// Issues the subscription for every listed domain on each connect, so domains
			// registered before the link came up, or while it was down, get their topic.
			for(ObjDomain mObjDomain:mMqttDomainList)
			{
				mLSIot.Subscribe(mObjDomain.mDomain+"/"+mUid+"/I", 0);
			}
			if(mLSIotApiInterface!=null)
			{
				mLSIotApiInterface.Event(EVT_ID_SERVER_CONNECTED, null);
			}
			break;
		case EVT_ID_SERVER_CONNECT_LOST:
			mIsConnectedToServer = false;
			if(mLSIotApiInterface!=null)
			{
				mLSIotApiInterface.Event(EVT_ID_SERVER_CONNECT_LOST, null);
			}
			break;
		case LSIot.EVT_ID_SCAN_FOUND:
			// Device scan response
			if (EvtData == null || EvtData.length < 82) {
				break;
			}
			// Fixed layout: uid as NUL-terminated text in bytes 9..40, port in 42..43, IPv4
			// address, mask and gateway in 44..55, six info bytes in 56..61, model in 62..77,
			// software and hardware versions in 78..81.
			String uid = "";
			for (int i=0;i<32;i++) {
				if (EvtData[i+9]==0) {
					break;
				}
				uid += String.format("%c",EvtData[i+9]);
			}
			int Len = EvtData[41];
			// Little-endian: bytes 0x50 0x1F give 80 + 256*31 = 8016.
			int Port = (EvtData[42]&0xFF)+256*(EvtData[43]&0xFF);
			byte[] AddrIp = new byte[4];
			byte[] Mask = new byte[4];
			byte[] GwIp = new byte[4];
			byte[] IpInfo = new byte[6];
			System.arraycopy(EvtData, 44, AddrIp, 0, 4);
			System.arraycopy(EvtData, 48, Mask, 0, 4);
			System.arraycopy(EvtData, 52, GwIp, 0, 4);
			System.arraycopy(EvtData, 56, IpInfo, 0, 6);
			String model = "";
			for (int i=0;i<16;i++) {
				if (EvtData[i+62]==0) {
					break;
				}
				model += String.format("%c",EvtData[i+62]);
			}
			int SwVer = ((EvtData[79]&0xFF)*256+(EvtData[78]&0xFF));
			int HwVer = ((EvtData[81]&0xFF)*256+(EvtData[80]&0xFF));
			
			MsgScanDevRsp mMsgScanDevRsp = new MsgScanDevRsp();
			mMsgScanDevRsp.Model = model;
			mMsgScanDevRsp.HWVer = String.format("%d", HwVer);
			mMsgScanDevRsp.SWVer = String.format("%d", SwVer);
			mMsgScanDevRsp.Uid = uid;
			// Masking prints each byte unsigned, so byte -64 appears as 192.
			String Ip = String.format("%d.%d.%d.%d", AddrIp[0]&0xFF,AddrIp[1]&0xFF,AddrIp[2]&0xFF,AddrIp[3]&0xFF);
			mMsgScanDevRsp.Ip = Ip;
			mMsgScanDevRsp.Port = Port;
			
			// A uid already found in this scan ends handling with true and no callback; a new one
			// is stored first and then reported.
			for(MsgScanDevRsp mMsgScanDevRsp2 : mMsgScanDevRspList)
			{
				if(mMsgScanDevRsp2.Uid.equals(mMsgScanDevRsp.Uid))
				{
					return true;
				}
			}
			
			mMsgScanDevRspList.add(mMsgScanDevRsp);
			if(mScanDevRsp!=null)
			{
				mScanDevRsp.OnResult(mMsgScanDevRsp);
			}

			break;
		}
		
		return false;
	}

	/**
	 * Frames the payload as a 2-byte little-endian length, the own uid, then the TLV data; own uid
	 * "G123" gives the header 04 00 followed by its four bytes. The frame is published to the
	 * device's topic under this instance's first domain. Returns the Publish status, which callers
	 * treat as success when 0, or -1 when the instance has no domain.
	 */
	private int ProctolPublish(String Uid, byte[] Data) {
		int Status = -1;
		byte[] Data1 = new byte[Data.length + 2 + mUid.length()];
		byte[] Uid1;
		try {
			Uid1 = mUid.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		Data1[0] = (byte) (Uid1.length & 0xFF);
		Data1[1] = (byte) ((Uid1.length >> 8) & 0xFF);
		System.arraycopy(Uid1, 0, Data1, 2, Uid1.length);
		System.arraycopy(Data, 0, Data1, mUid.length() + 2, Data.length);
		String Domain = GetDomainByInstance(this);
		if (Domain != null) {
			Status = mLSIot.Publish(Domain + "/" + Uid + "/I", Data1, 0, 0);
		}

		return Status;
	}	

	public void SetLSIotApiInterface(LSIotApiInterface mLSIotApiInterface1)
	{
		mLSIotApiInterface = mLSIotApiInterface1;
	}
	
	/**
	 * Returns the cached uid. Otherwise it reads the one stored in the "LSIot" preferences, or
	 * else creates "G" plus the milliseconds elapsed since a fixed epoch parsed in the local time
	 * zone and saves it with a synchronous commit. A stored value one character long or shorter is
	 * treated as absent.
	 */
	public static String GetMyUid()
	{
		if (mUid==null || mUid.length() < 1) {
			SharedPreferences prefs = mContext.getSharedPreferences("LSIot",0);
			mUid = prefs.getString("Uid","");
			if(mUid==null || mUid.length()<=1)
			{
			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            Date uidEpoch = new Date();
	    	    try {
	    	        uidEpoch = df.parse("2017-01-01 00:00:00");
	              } catch (ParseException e) {
	                 e.printStackTrace();
	             }

	            mUid = "G"+(new Date().getTime() - uidEpoch.getTime()); 
			    SharedPreferences.Editor editor = prefs.edit();          
			    editor.putString("Uid", mUid);
			    editor.commit();
			}
		}
		
		return mUid;
	}
	
	/**
	 * One login timeout per instance; a new Login cancels the previous one.
	 */
	Timer mTimerLogin;
	/**
	 * Replaced by each Login call, so later replies for any device go to the newest callback.
	 */
	LoginRsp mLoginRsp;
	/**
	 * Sends command, user name and the current token as TLV to the device; returns 0 when
	 * publishing returns 0 and -5 otherwise.
	 */
	private int Login(DevCfg mDevCfg)
	{
	    List<TlvItem> mTlvItemList = new ArrayList<TlvItem>();
	    
		TlvItem mTlvItem = new TlvItem();
		mTlvItem.Tag = TAG_CMD;
		mTlvItem.Value = new byte[1];
		mTlvItem.Value[0] = CMD_LOGIN;
		mTlvItemList.add(mTlvItem);
		mTlvItem = new TlvItem();
		mTlvItem.Tag = TAG_USER;
		mTlvItem.Value = mDevCfg.User.getBytes();
		mTlvItemList.add(mTlvItem);
		mTlvItem = new TlvItem();
		mTlvItem.Tag = TAG_TOKEN;
		mTlvItem.Value = mDevCfg.Token;
		mTlvItemList.add(mTlvItem);

		byte[] Data = Tlv.Encode(mTlvItemList);
		if (ProctolPublish(mDevCfg.Uid,Data) == 0) {			
			return 0;
		}
		else
		{
			return -5;	
		}
	}
	
	/**
	 * Decodes bytes up to the first NUL, or the whole array, in the given charset, with UTF-8 for
	 * null or empty; returns null for null input or an unsupported charset.
	 */
	public  static String ByteToStr(byte[] b,String charsetName){
		if(b==null){
			return null;
		}
		int clen = 0;
		while(clen<b.length && b[clen] !=0){
			clen++;
		}
		byte[] str = new byte[clen];
		System.arraycopy(b, 0, str, 0, clen);
		try {
			if(charsetName==null||charsetName.isEmpty()){
				charsetName  = "UTF-8";
			}
			return new String(str,charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Upper-case hex with no separator, so {0x0A, 0xFF} gives "0AFF". Null data gives an empty
	 * string; positions past the array end throw.
	 */
	public static String ByteArray2String(byte[] Data,int StartPos, int Len)
	{
		if(Data==null)
		{
			return "";
		}
		String result = ""; 
		for (int i = StartPos; i < StartPos+Len; i++) { 
			result+=(String.format("%02X", Data[i])); 
		}
		
		return result;
	}
	
	/**
	 * Spaces are removed and case is ignored, and an odd last digit is dropped, so "0a f" gives
	 * the single byte 0x0A. Null or empty input returns null.
	 */
	public static byte[] HexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.replace(" ", "");
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (CharToByte(hexChars[pos]) << 4 | CharToByte(hexChars[pos + 1]));
		}
		return d;
	}
	
	private static byte CharToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * Pads values below 0x10 with a leading 0, so {5, -1} gives "05FF"; null or empty arrays
	 * return null.
	 */
	public static String BytesToHexString(byte[] b) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (b == null || b.length <= 0) {
			return null;
		}
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase();
	}
	
	/**
	 * Creates or updates the uid's DevCfg with LoginCnt 1, allowing one challenge answer, then
	 * sends the first request. A positive TimeOut, in milliseconds as Timer.schedule takes it,
	 * arms a one-shot timer that reports -3 unless a final reply cancels it first; the timer is
	 * armed even if publishing fails. Returns 0 or -5 from the private Login.
	 */
	public int Login(final String Uid,String UserName,String Pwd,LoginRsp mLoginRsp,int TimeOut)
	{
		this.mLoginRsp = mLoginRsp;
		DevCfg mDevCfg = mDevCfgMap.get(Uid);
		if(mDevCfg==null)
		{
			mDevCfg = new DevCfg();			
		}
		mDevCfg.Uid = Uid;
		mDevCfg.User = UserName;
		mDevCfg.Pwd = Pwd;
		mDevCfg.LoginCnt = 1;
		mDevCfgMap.put(Uid, mDevCfg);
		if(mTimerLogin!=null)
		{
			mTimerLogin.cancel();
		}
		if(TimeOut>0)
		{
			final Timer mTimer = new Timer();
			mTimerLogin = mTimer;
			mTimerLogin.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling inside the task ends the timer thread after its single run.
					mTimer.cancel();
					if (LSIotApi.this.mLoginRsp != null) {
						LSIotApi.this.mLoginRsp.OnResult(Uid, -3);
					}
				}
			}, TimeOut);
		}
		
		return Login(mDevCfg);		
	}
	
	Timer mTimerDataExchange;
	DataExchangeRsp mDataExchangeRsp = null;
	/**
	 * Needs a DevCfg from an earlier Login: returns -2 for an unknown uid and -5 if publishing
	 * fails. The token item is appended to the caller's own list when one is given. Each instance
	 * tracks one exchange: the callback and timer replace earlier ones, the timer is armed only
	 * after a successful publish and reports -3, and the next non-login message from any device
	 * counts as the reply.
	 */
	public int DataExchange(final String Uid,List<TlvItem> mTlvItemList1,DataExchangeRsp mDataExchangeRsp,int TimeOut)
	{
		DevCfg mDevCfg = mDevCfgMap.get(Uid);
		if (mDevCfg == null) {
			return -2;
		}
		
	    this.mDataExchangeRsp = mDataExchangeRsp;
	    List<TlvItem> mTlvItemList = mTlvItemList1;
	    if(mTlvItemList==null)
	    {
	    	mTlvItemList = new ArrayList<TlvItem>();
	    }
	    
		TlvItem mTlvItem = new TlvItem();
		mTlvItem.Tag = TAG_TOKEN;
		mTlvItem.Value = mDevCfg.Token;
		mTlvItemList.add(mTlvItem);

		byte[] Data = Tlv.Encode(mTlvItemList);
		if (ProctolPublish(Uid, Data) == 0) {			
			if(mTimerDataExchange!=null)
			{
				mTimerDataExchange.cancel();
			}
			if(TimeOut>0)
			{
				final Timer mTimer = new Timer();
				mTimerDataExchange = mTimer;
				mTimerDataExchange.schedule(new TimerTask() {
					@Override
					public void run() {
						mTimer.cancel();
						if (LSIotApi.this.mDataExchangeRsp != null) {
							LSIotApi.this.mDataExchangeRsp.OnResult(Uid, -3,null);
						}
					}
				}, TimeOut);
			}
			return 0;
		}
		else
		{
			return -5;	
		}	
	}
}
