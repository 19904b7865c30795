/*
 * Keeps one shared online flag for a device. checkIsOnline refreshes it through DeviceApi.Get and
 * passes it to the registered OnLineTip when a successful reply carries data.
 */
package com.daltenix;

import android.util.Log;

import com.daltenix.Utils.OnLineTip;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevIsOnlineApi {

	/**
	 * Starts false and keeps its last value until a reply changes it.
	 */
	public boolean isOnline=false;
	OnLineTip onLineTip;
	public void setOnLineTip(OnLineTip onLineTip){
		this.onLineTip=onLineTip;
	}
	private static DevIsOnlineApi instance = new DevIsOnlineApi();
	public static DevIsOnlineApi getInstance(){
		return instance;
	}
	/**
	 * Runs its callback on DeviceApi's worker thread; a screen clears onLineTip when it leaves, and a
	 * reply that arrives after that only updates isOnline.
	 */
	public void checkIsOnline(String pid, String did){
		DeviceApi.getInstance().Get(pid,did, new DeviceApi.GetRsp(){

			@Override
			public void OnResult(int res, JSONObject json) {
				switch(res){
				case 0:
					// A success with no body or an empty Data array leaves isOnline unchanged and
					// skips the tip.
					if(null==json){
						return;
					}
					JSONArray jsonarray = json.optJSONArray("Data");
					if(null==jsonarray||jsonarray.length()==0){
						return;
					}
					Log.d("--dev l", ""+json.toString());
					// Only the first Data entry is read, and optBoolean yields false when IsOnline
					// is absent, so {"Data":[{"IsOnline":true}]} gives true.
					isOnline=jsonarray.optJSONObject(0).optBoolean("IsOnline");
					setIsOnline(isOnline);
					OnLineTip tip = onLineTip;
					if(tip!=null){
						tip.getResult(isOnline);
					}
					break;
				default:
					// Any nonzero code, including -3 for no reply or unparseable text, marks the
					// device offline without notifying the tip.
					setIsOnline(false);
					break;
				}
			}
			
		});
	}
	
	public boolean getIsOnline(){
		return isOnline;
	}
	
	public void setIsOnline(boolean isOnline){
		this.isOnline=isOnline;
	}
}
