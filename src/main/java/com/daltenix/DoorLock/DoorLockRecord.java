/*
 * Caches door lock event records in one shared preferences entry and splits them by event code.
 * The single instance is built when the class loads and reads the saved JSON then, so the
 * application context must already be set. Server batches enter through StoreRecord(JSONObject),
 * which prepends them and advances the latest time, then calls StoreRecord(), which rebuilds the
 * unlock and warning lists and writes everything back. The nested nickname store keeps labels
 * keyed by device name and event time in its own preferences file.
 */
package com.daltenix.DoorLock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zennevex.activity.IFishTankApp;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockRecord
{
    private String mDatabase="DoorLockRecord";
    private static DoorLockRecord instance=new DoorLockRecord();
    /**
     * Holds the newest Time seen; times compare as strings, which follows time order only because
     * the format is zero-padded year-month-day hour:minute:second.
     */
    public String mLatestRecordTime ="2018-01-01 00:00:00";
    public String mLastUnLockRecordTime;
    public String mLastWarningRecordTime;
    public static class Record{
        public int Id;
        public String DevUid;
        public String DlUser;
        public int Type,Evt;
        public String Time ="2018-02-02 00:00:00";
    }
    public List<Record> mListRecord=new ArrayList<Record>();
    public List<Record> mListUnLockRecord=new ArrayList<Record>();
    public List<Record> mListWarningRecord=new ArrayList<Record>();

    private DoorLockRecord(){
        FromJsonStr(SharedPreferencesUtil.getString(IFishTankApp.mContext,mDatabase));
    }

    static public DoorLockRecord getInstance(){
        return instance;
    }

	/**
	 * Returns the live list; StoreRecord refills this same object, but FromJsonStr replaces it
	 * with a new one.
	 */
	public List<Record> GetUnLockRecordList(){
		return mListUnLockRecord;
	}
	public List<Record> GetWarningRecordList(){
		return mListWarningRecord;
	}
	/**
	 * Removal uses reference equality because Record does not override equals, so r must come from
	 * these lists.
	 */
	public void DelRecord(Record r){
	    mListRecord.remove(r);
	    StoreRecord();
    }
	public String GetLastRecordTime(){
		return mLatestRecordTime;
    }

	/**
	 * Evt 0 counts as an unlock and any other value as a warning; both lists are rebuilt on each
	 * save so they match mListRecord.
	 */
	public boolean StoreRecord(){
		mListWarningRecord.clear();
		mListUnLockRecord.clear();
		for(int i=0;i<mListRecord.size();i++) {
			Record r=mListRecord.get(i);
			if (r.Evt != 0) {
				mListWarningRecord.add(r);
			} else {
				mListUnLockRecord.add(r);
			}
		}
		String strjson = ToJsonStr();

		return SharedPreferencesUtil.putString(IFishTankApp.mContext, mDatabase, strjson);
	}

	public boolean StoreRecord(JSONObject js){

		List<Record> listRecord=new ArrayList<Record>();
		JSONArray arr=js.optJSONArray("Data");

		if(arr!=null)
		{
			// A missing Data array also returns true with nothing saved.
			if(arr.length()<=0) return true;//不需要保存任何数据.

			for(int i=0;i<arr.length();i++){
				JSONObject jlr=arr.optJSONObject(i);
				Record lr=new Record();
				lr.Id=jlr.optInt("Id");
				lr.DevUid=jlr.optString("DevUid");
				// A missing or one-character DevUid is only logged; the record is still kept.
				if(lr.DevUid==null||lr.DevUid.length()<=1){
					Log.d("TAG","记录错误:"+js.toString());
				}
				lr.DlUser=jlr.optString("DlUser");
				lr.Type=jlr.optInt("Type");
				lr.Evt=jlr.optInt("Evt");
				lr.Time=jlr.optString("Time");
				listRecord.add(lr);
				// For example, a batch time ending 10:05:00 on the same day as a stored 09:59:59
				// sorts higher and becomes the new latest time.
				if(lr.Time.compareTo(mLatestRecordTime)>0){
					mLatestRecordTime=lr.Time;
				}
			}
			// The batch goes to the front in received order, ahead of older records.
			mListRecord.addAll(0,listRecord);
			StoreRecord();
		}

		return true;

	}

	public String ToJsonStr() {
		JSONObject json = new JSONObject();
		try {

			json.put("LatestRecordTime", mLatestRecordTime);
            json.put("LastUnLockRecordTime",mLastUnLockRecordTime);
            json.put("LastWarningRecordTime",mLastWarningRecordTime);
			JSONArray arr = new JSONArray();
			for (int i = 0; i < mListRecord.size(); i++) {
				Record dr = mListRecord.get(i);
				// Records for devices not in the user's current lock list are left out of the
				// saved JSON but stay in memory until the next load.
				if(!IsMyLock(dr.DevUid)) continue;//只保存自己的锁
				JSONObject jlr = new JSONObject();
				jlr.put("Id", dr.Id);
				jlr.put("DevUid", dr.DevUid);
				jlr.put("DlUser", dr.DlUser);
				jlr.put("Type", dr.Type);
				jlr.put("Evt", dr.Evt);
				jlr.put("Time", dr.Time);
				arr.put(jlr);
			}
			json.put("Data", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	boolean IsMyLock(String uid){
	    if(uid==null) return false;
        for (DeviceProto.DoorLockDev l:UserInfo.getInstance().mDoorLockDevList) {
            if(uid.equals(l.getUid())) return true;
        }
        return false;
    }
	public void FromJsonStr(String str)
	{
		try {
			// Lists are reset before parsing, so unparsable input leaves them empty instead of
			// holding earlier data.
			mListRecord=new ArrayList<Record>();
			mListUnLockRecord=new ArrayList<Record>();
			mListWarningRecord=new ArrayList<Record>();

			JSONObject js=new JSONObject(str);
			mLatestRecordTime =js.optString("LatestRecordTime");
			// A missing or empty time falls back to the fixed starting time, so later string
			// comparisons have a value.
			if(mLatestRecordTime ==null||mLatestRecordTime.length()<=0) mLatestRecordTime ="2018-01-01 00:00:00";
            mLastUnLockRecordTime=js.optString("LastUnLockRecordTime");
            if(mLastUnLockRecordTime==null||mLastUnLockRecordTime.length()<=0) mLastUnLockRecordTime="2018-01-01 00:00:00";
            mLastWarningRecordTime=js.optString("LastWarningRecordTime");
            if(mLastWarningRecordTime==null||mLastWarningRecordTime.length()<=0) mLastWarningRecordTime="2018-01-01 00:00:00";

			JSONArray arr=js.optJSONArray("Data");

			if(arr!=null)
			{

				for(int i=0;i<arr.length();i++){
					JSONObject jlr=arr.optJSONObject(i);
					Record lr=new Record();
					lr.Id=jlr.optInt("Id");
					lr.DevUid=jlr.optString("DevUid");
					lr.DlUser=jlr.optString("DlUser");
					lr.Type=jlr.optInt("Type");
					lr.Evt=jlr.optInt("Evt");
					lr.Time=jlr.optString("Time");
					mListRecord.add(lr);
					if(lr.Evt!=0) {
						mListWarningRecord.add(lr);
					}else{
						mListUnLockRecord.add(lr);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static class DoorLockRecordNickName {
		private SharedPreferences sharedPreferences;
		private SharedPreferences.Editor editor;
		private String mDatabase = "DoorLockRecordNickName";
		Context mContext;

		public DoorLockRecordNickName(Context context) {
			this.mContext = context;
		}

		/**
		 * The key joins device name and event time with a hyphen, giving each event of each device
		 * its own nickname; commit writes synchronously and reports success.
		 */
		public boolean putString(String deviceName, String eventTime, String nickname) {
			sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);

			editor  = sharedPreferences.edit();
			editor.putString(deviceName + "-" + eventTime, nickname);
			return editor.commit();
		}

		/**
		 * Returns an empty string when no nickname is saved; the three-argument form lets the
		 * caller choose that fallback.
		 */
		public String getString(String deviceName, String eventTime) {
			sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);

			return sharedPreferences.getString(deviceName + "-" + eventTime, "");
		}

		public String getString(String deviceName, String eventTime, String nickname) {
			sharedPreferences = mContext.getSharedPreferences(mDatabase, Context.MODE_PRIVATE);

			return sharedPreferences.getString(deviceName + "-" + eventTime, nickname);
		}
	}
}
