package com.daltenix;

import com.zennevex.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud calls under Common.utilsUrl. Each call runs on its own new Thread and its callback runs
 * on that thread.
 */
public class UtilsApi {

	private static final String UtilsUrl = Common.utilsUrl;

	private static UtilsApi instance = new UtilsApi();

	HttpManager mHttpManager;

	private UtilsApi() {
		mHttpManager = HttpManager.getInstance();
	}

	public static UtilsApi getInstance() {
		return instance;
	}

	public interface GetQrCodeInfoRsp {
		void OnResult(int Ret, JSONObject jsResponse);
	}

	// Looks up a scanned QR text; the reply's Data holds CommType, ProductId and DeviceId.
	public void GetQrCodeInfo(final String QrCode, final GetQrCodeInfoRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("QrCode", QrCode));
				String StrResponse = mHttpManager.HttpRequest(UtilsUrl + "GetQrCodeInfo", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}
}
