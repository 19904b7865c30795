/*
 * Activity that shows one wave pump device and lets the user rename or delete it. BuildIntent
 * packs the device uid and pid, onCreate reads them and loads the stored device, and RefreshView
 * fills the fields on every resume. Save and delete call UserApi asynchronously. Each callback
 * posts message 0 with the return code to mHandler, which closes the loading dialog, shows a toast
 * and finishes on success. mWavePumpDevice and mLoadingDialog are shared by these listeners and
 * callbacks.
 */
package com.zennevex.wavepump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.WavePump.WavePumpDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WavePumpInfoActivity extends Activity {	
	private String mUid, mPid;
	TextView mTvType, mTvUid, mTvVendor, mTvModel;
	private Button mBtnDel;
	private EditText mEtName;
	private LoadingDialog mLoadingDialog;
	WavePumpDevice mWavePumpDevice;
	
	/**
	 * The extra keys "Uid" and "Pid" must match those read in GetIntentData.
	 */
	public static Intent BuildIntent(Context ctx, String uid, String pid) {
		Intent intent = new Intent(ctx, WavePumpInfoActivity.class);
		intent.putExtra("Uid", uid);
		intent.putExtra("Pid", pid);
		return intent;
	}
	
	void GetIntentData() {
		mUid = getIntent().getStringExtra("Uid");
		mPid = getIntent().getStringExtra("Pid");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wavepump_info);
		// Must run before ViewInit and LoadDevice, since listeners and the device lookup use mUid.
		GetIntentData();
		ViewInit();
		
		mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
		
		// Loaded after ViewInit because the listeners only read mWavePumpDevice when clicked, and
		// onResume, which calls RefreshView, comes after onCreate.
		mWavePumpDevice = WavePumpDevice.LoadDevice(mUid);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RefreshView();
	}

	
	private void ViewInit() {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.Layoutadmin);
		linearLayout.setVisibility(View.VISIBLE);
		// Only admin value 0 opens the admin screen; any other value restyles the row and shows a
		// refusal toast.
		if (AuthorizeInfo.admin == 0){
			findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(WaveAdminActivity.BuildIntent(WavePumpInfoActivity.this, mUid));
				}
			});
		}else {
			linearLayout.setBackgroundResource(R.drawable.dialog_bg);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ToastUtils.showToast(WavePumpInfoActivity.this, "您不是管理员！");
				}
			});
		}
		findViewById(R.id.LayoutAlarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = AlarmActivity.BuildIntent(WavePumpInfoActivity.this, mUid);
				startActivity(intent);
			}
		});
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadingDialog.show();
				// Copies the current proto and replaces only its name, so every other field is
				// kept.
				DeviceProto.WavePumpDev.Builder DevBuilder = mWavePumpDevice.Dev.toBuilder();
				DevBuilder.setName(mEtName.getText().toString());
				DeviceProto.WavePumpDev Dev = DevBuilder.build();
				
				UserApi.DevItem Item = new UserApi.DevItem();
				// Type is sent as the enum's number and Data as the serialized proto bytes.
				Item.Type = Dev.getDevType().getNumber();
				Item.Uid = Dev.getUid();
				Item.Data = Dev.toByteArray(); 
				
				UserApi.getInstance().AddOrUpdateDev(Item, mPid, new UserApi.AddOrUpdateDevRsp() {
					@Override
					public void OnResult(int iRetCode, JSONObject j) {
						// The result reaches the UI through mHandler as what 0 with the code in
						// arg1; this message is posted before the local caches below are updated.
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.arg1 = iRetCode;
						mHandler.sendMessage(msg);
						
						if (iRetCode == 0) {
							// Every cached entry whose uid matches is replaced with the renamed
							// proto; with no match the list is unchanged, but it is still
							// persisted.
							for (int i = 0; i < UserInfo.getInstance().mWavePumpDevList.size(); ++i) {
								DeviceProto.WavePumpDev DevItem = UserInfo.getInstance().mWavePumpDevList.get(i);
								if (DevItem.getUid().equals(mWavePumpDevice.Dev.getUid())) {
									UserInfo.getInstance().mWavePumpDevList.set(i, Dev);
								}
							}
							UserInfo.getInstance().StoreUser();
							
							// Reloads the stored copy by uid, swaps in the new proto and stores it
							// back; mWavePumpDevice itself keeps the old proto.
							WavePumpDevice Device = WavePumpDevice.LoadDevice(mWavePumpDevice.Dev.getUid());
							Device.Dev = Dev;
							WavePumpDevice.StoreDevice(mWavePumpDevice.Dev.getUid(), Device);
						}
					}
				});
			}
		});
		
		// Assigned after the Save listener is created, which works because the field is only read
		// on click.
		mEtName = (EditText)findViewById(R.id.EtName);
		
		findViewById(R.id.LayoutTidal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = TidalActivity.BuildIntent(WavePumpInfoActivity.this, mUid);
				startActivity(intent);
			}
		});
		
		mTvType = (TextView)findViewById(R.id.type_txt);
		mTvUid = (TextView)findViewById(R.id.uid_txt);
		mTvVendor = (TextView)findViewById(R.id.changshan_txt);
		mTvModel = (TextView)findViewById(R.id.TvModel);
		mBtnDel = (Button)findViewById(R.id.delete_device_btn);
		mBtnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserApi.getInstance().DelDev(mUid, 9, new UserApi.DelDevRsp() {
					@Override
					public void OnResult(int iRetCode) {
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.arg1 = iRetCode;
						mHandler.sendMessage(msg);
						
						// On success the device is also removed from the cached user data, which
						// is then persisted.
						if (iRetCode == 0) {
							UserInfo.getInstance().DelDev(mUid);
							UserInfo.getInstance().StoreUser();
						}
					}
				});
			}
		});
	}
	
	void RefreshView() {
		new ArrayList<>();
		List<Map<String,String>> WaveInfoList = DevInfo.getInstance().waveInfoList;
		// Reads only the first entry of waveInfoList, so an empty list throws
		// IndexOutOfBoundsException; the key "Venodr" must match the map exactly.
		mTvVendor.setText(WaveInfoList.get(0).get("Venodr"));
		mTvModel.setText(WaveInfoList.get(0).get("Model"));
		Log.d("TAG", "mWavePumpDevice.Dev="+mWavePumpDevice.Dev.toString());
		mEtName.setText(mWavePumpDevice.Dev.getName());
		mTvType.setText("造浪泵");
		mTvUid.setText(mWavePumpDevice.Dev.getUid());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Created during field initialization, so it binds to the thread constructing the activity and
	 * runs handleMessage there.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				mLoadingDialog.close();
				// Code 0 means success and closes the screen; any other code leaves it open so the
				// user can retry.
				if (msg.arg1 == 0) {
					ToastUtils.showToast(WavePumpInfoActivity.this, "操作成功");
					finish();
				} else {
					ToastUtils.showToast(WavePumpInfoActivity.this, "操作失败");
				}
				break;
			}
			// Returning false lets Handler's own handleMessage run too.
			return false;
		}
	});
}
