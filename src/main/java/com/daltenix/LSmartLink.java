/*
 * Provisions a device onto Wi-Fi with the ESPTouch library in a background AsyncTask and reports
 * one success flag to a registered callback. The constructor records the SSID the phone is
 * connected to. Each Start call reads the current BSSID, packs the SSID, BSSID, password, expected
 * result count and broadcast flag as byte arrays, and hands them to a new task. StopLSmartLink
 * cancels a running task.
 */
package com.daltenix;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.util.List;

public class LSmartLink {

    // Context
    private Context mContext;
    /**
     * Recorded at construction; the one- and two-argument Start calls send it even if the phone
     * has since changed networks.
     */
    private String mApSsid;
    // Wifi
    private EspWifiAdminSimple mWifiAdmin;   
    //Callback
    private LSmartLinkInterface mLSmartLinkInterface=null;
    //mytask
    private EsptouchAsyncTask mSmartLinkTask;
    
    public interface LSmartLinkInterface
    {
    	public void LSmartLinkResult(boolean IsSuc);    	
    }
    
    public void SetInterface(LSmartLinkInterface mLSmartLinkInterface1)
    {
    	mLSmartLinkInterface = mLSmartLinkInterface1;
    }
    
    public LSmartLink(Context context)
    {
        mContext = context;
        mWifiAdmin = new EspWifiAdminSimple(mContext);
        mApSsid = mWifiAdmin.getWifiConnectedSsid();
    }
    
    /**
     * Parameters arrive by position as byte arrays: SSID, BSSID, password, result count as decimal
     * text and a one-byte broadcast flag.
     */
    private class EsptouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] UseBroadcastBytes = params[4];
                
                // An empty count becomes -1; every Start overload passes "1", asking for a single
                // result.
                taskResultCount = taskResultCountBytes.length == 0 ? -1 : Integer.parseInt(new String(taskResultCountBytes));
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, mContext);
		        // Flag byte 1 turns broadcast on; any other value turns it off.
		        mEsptouchTask.setPackageBroadcast(UseBroadcastBytes[0]==1?true:false);                
                mEsptouchTask.setEsptouchListener(myListener);
            }
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

            // Only the first result sets the reported outcome; later entries in the list are
            // ignored.
            IEsptouchResult firstResult = result.get(0);
            // report nothing when the task was cancelled
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                	if(mLSmartLinkInterface!=null)
                	{
                		mLSmartLinkInterface.LSmartLinkResult(true);
                	}
                } else {
                	if(mLSmartLinkInterface!=null)
                	{
                		mLSmartLinkInterface.LSmartLinkResult(false);
                	}
                }
            }
        }
    }
    
    // Intermediate results are ignored; the outcome is reported in onPostExecute
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
        }
    };    
    
	public void StartLSmartLink(String Password)
	{
		StartLSmartLink(mApSsid,Password,true);
	}
	
	public void StartLSmartLink(String Password,boolean UseBroadcast)
	{
		StartLSmartLink(mApSsid,Password,UseBroadcast);
	}
    
    /**
     * Always uses the BSSID of the connected network, even when AppSsid names another one.
     */
    public void StartLSmartLink(String AppSsid,String Password,boolean UseBroadcast)
    {
        String apBssid = mWifiAdmin.getWifiConnectedBssid();
        byte[] apSsid=ByteUtil.getBytesByString(AppSsid);
        byte[] apPassword=ByteUtil.getBytesByString(Password);
        byte[] apBssid1=TouchNetUtil.parseBssid2bytes(apBssid);
        byte[] bssidTotalCount="1".getBytes();
        byte[] UseBroadcast1 = new byte[1];
        UseBroadcast1[0]=(byte)(UseBroadcast?1:0);

        Log.d("TAG","UseBroadcast="+UseBroadcast);

        mSmartLinkTask = new EsptouchAsyncTask();
        mSmartLinkTask.execute(apSsid, apBssid1, apPassword, bssidTotalCount,UseBroadcast1);        
    }
    
    public void StopLSmartLink()
    {
        // Only a RUNNING task is cancelled; cancel(true) may interrupt the background thread, and
        // AsyncTask then calls onCancelled instead of onPostExecute, so no result is reported.
        if (mSmartLinkTask != null && mSmartLinkTask.getStatus()==AsyncTask.Status.RUNNING)
        {
        	mSmartLinkTask.cancel(true);
        }
    }
    
    public String GetCurrentSsid()
    {
    	// Reads the SSID again on each call, unlike mApSsid.
    	return mWifiAdmin.getWifiConnectedSsid();
    }   
}
