/*
 * Loads nearby shops once in onCreate. A loading dialog is shown and UserApi.FindByLoc is called,
 * and its callback only posts the result code and JSON text to mHandler. Because the handler is
 * built on the main thread, closing the dialog and filling the list happen there.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shops near the phone's location, as UserApi.FindByLoc returns them (nearest first).
 */
public class NearbyActivity extends Activity {

	ListView mLvShop;
	LoadingDialog mLoadingDialog;

	/**
	 * arg1 is FindByLoc's Ret and obj its Data text. Only Ret 0 with a JSON array fills rows, each
	 * shop as two lines: the name, then the address and phone.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mLoadingDialog.close();
			List<String> rows = new ArrayList<String>();
			if (msg.arg1 == 0 && msg.obj != null) {
				try {
					JSONArray shops = new JSONArray((String) msg.obj);
					for (int i = 0; i < shops.length(); i++) {
						JSONObject shop = shops.getJSONObject(i);
						rows.add(shop.optString("Name") + "\n" + shop.optString("Address") + "  " + shop.optString("Tel"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With no rows, Ret 0 gets the no-shops toast and any other Ret the network toast. The
			// adapter is set either way.
			if (rows.isEmpty()) {
				ToastUtils.showToast(NearbyActivity.this, msg.arg1 == 0 ? "附近暂无店铺" : "网络不给力，请稍后再试");
			}
			mLvShop.setAdapter(new ArrayAdapter<String>(NearbyActivity.this, android.R.layout.simple_list_item_1, rows));
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_activity);
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mLvShop = (ListView) findViewById(R.id.LvShop);
		mLoadingDialog = new LoadingDialog(this, "加载中，请稍候");
		mLoadingDialog.show();
		UserApi.getInstance().FindByLoc(new UserApi.GetUserByDeviceRsp() {
			@Override
			public void OnResult(int Ret, String Data) {
				mHandler.sendMessage(mHandler.obtainMessage(0, Ret, 0, Data));
			}
		});
	}
}
