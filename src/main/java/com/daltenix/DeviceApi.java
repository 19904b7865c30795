/*
 * Sends device queries to the server, each on a new thread, and reports the outcome through a
 * callback run on that thread. Each method builds form fields and posts them to Common.deviceUrl
 * with an endpoint name appended as is. It then maps the reply: a parsed object whose Ret is 0
 * goes to the callback whole, a nonzero Ret arrives with a null object, and no reply or
 * unparseable text arrives as -3. The single-device Get uses HttpManager's two-argument request,
 * which also adds Token and Sign fields. The list Get and GetRecord use the three-argument form.
 */
package com.daltenix;

import android.os.Handler;
import android.util.Log;

import com.zennevex.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi
{
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_DONE = 2;
	public static final int RESULT_SUCCESS=0;
	private boolean mCancelDownload;
	public Handler mHandler = null;	
	public static final int MSG_WHAT_USERAPI = 10;
	/**
	 * Created when the class loads, and the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static DeviceApi instance = new DeviceApi();
	HttpManager mHttpManager=HttpManager.getInstance();
	private static final String  devUrl=Common.deviceUrl;
	private int mDownloadProgress;		

	
	private DeviceApi(){

	}

	public static DeviceApi getInstance(){
		return instance;
	}
	
	
	  /**
	   * Invoked on the worker thread started by the request method, so a listener that touches
	   * views has to hand the result over to the UI thread itself.
	   */
	  public interface GetRsp
	  { 
		  void OnResult(int res, JSONObject jsonobj);
	  }
	  
	  public void Get(final String ProductId, final String DeviceId, final GetRsp Rsp)
	  {
		  (new Thread(new Runnable() {
	    public void run(){
	    List<NameValuePair> param = new ArrayList<NameValuePair>();
	    String tmp="";
	    // String concatenation turns a null DeviceId into the text "null" rather than failing.
	    tmp+=DeviceId;
	    
		
	    param.add(new BasicNameValuePair("ProductId", ProductId));
	    param.add(new BasicNameValuePair("DeviceIdList", tmp));
	    Log.d("--get param",  "pid="+ProductId+",devid="+tmp);
	        
	    final String result = mHttpManager.HttpRequest(devUrl+"Get", param);
	  
	      if (Rsp != null)
	      {
	        if (result != null){
	          try{
	        	  JSONObject jsonobj = new JSONObject(result);
	            // optInt returns 0 when Ret is missing or not a number, so such a reply counts as
	            // success and is passed on whole.
	            int ret = jsonobj.optInt("Ret");
	            if (ret != 0){
	                Rsp.OnResult(ret, null);
	            }
	            else if (Rsp != null){
	              Rsp.OnResult(ret, jsonobj);
	            }
	            return;
	          }
	          catch (JSONException e){
	            e.printStackTrace();
	          }
	        }
	        // Reached when the request returned null or the text was not a JSON object, so the
	        // callback still runs once.
	        Rsp.OnResult(-3, null);	        
	      }
	    }
	      		    
	  })).start();
	}
	  

	  
	  public void Get(final String ProductId, final List<String> ListDeviceId, final GetRsp Rsp)
	  {
		  (new Thread(new Runnable() {
	    public void run(){
	    String tmp="";
	    // Ids are joined with a trailing separator: ["a","b"] becomes "a;b;", and an empty list
	    // sends an empty string.
	    for (String DeviceId : ListDeviceId){
	      tmp+=DeviceId+";";
	    }
	    List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
	    List<NameValuePair> param = new ArrayList<NameValuePair>();
	    AddBaicInfo(queryParam, param);
	    
	    param.add(new BasicNameValuePair("ProductId", ProductId));
	    param.add(new BasicNameValuePair("DeviceIdList", tmp));
	        
	    // This overload carries a query list, so it goes through the three-argument request, which
	    // adds AppId, Ts and ASign but not Token or Sign.
	    final String result = mHttpManager.HttpRequest(devUrl+"Get", queryParam, param);
	  
	      if (Rsp != null)
	      {
	        if (result != null)
	        {
	          try
	          {
	        	  JSONObject jsonobj = new JSONObject(result);
	            int ret = jsonobj.optInt("Ret");
	            if (ret != 0)
	            {
	                Rsp.OnResult(ret, null);
	            }
	            else if (Rsp != null)
	            {
	              Rsp.OnResult(ret, jsonobj);
	            }
	            return;
	          }
	          catch (JSONException e)
	          {
	            e.printStackTrace();
	          }
	        }
	        Rsp.OnResult(-3, null);	        
	      }
	    }
	      		    
	  })).start();
	}

	  
	  public interface GetRecordRsp
	  {
		  void OnResult(int res, JSONObject jsonobj);
	  }
	  
	  /**
	   * From and To are sent as given, with no format check, and the reply follows the same Ret
	   * mapping as Get.
	   */
	  public void GetRecord(final String ProductId, final String Uid, final String From, final String To, final GetRecordRsp Rsp)
	  {
		  (new Thread(new Runnable() {
	    public void run()
	    {
	    List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
	    List<NameValuePair> param = new ArrayList<NameValuePair>();
	    AddBaicInfo(queryParam, param);
	    
	    param.add(new BasicNameValuePair("ProductId", ProductId));
	    param.add(new BasicNameValuePair("Uid", Uid));
	    param.add(new BasicNameValuePair("From", From));
	    param.add(new BasicNameValuePair("To", To));
	        
	    final String result = mHttpManager.HttpRequest(devUrl+"GetRecord", queryParam, param);
	  
	      if (Rsp != null){
	        if (result != null){
	          try{
	        	  JSONObject jsonobj = new JSONObject(result);
	            int ret = jsonobj.optInt("Ret");
	            if (ret != 0){
	                Rsp.OnResult(ret, null);
	            }
	            else if (Rsp != null){
	              Rsp.OnResult(ret, jsonobj);
	            }
	            return;
	          }
	          catch (JSONException e){
	            e.printStackTrace();
	          }
	        }
	        Rsp.OnResult(-3, null);	        
	      }
	    }
	      		    
	  })).start();
	}

	private void AddBaicInfo(List<NameValuePair> queryParam, List<NameValuePair> bodyParam) {
	}


}
