/*
 * Lets the user pick a minimum and maximum temperature for one outlet device and save them. On
 * each resume, the stored device for the uid is loaded and its limits, kept in tenths of a degree,
 * fill a range bar spanning 15 to 36. Save converts the selection back to tenths and sends it
 * through OutletApi.SetParam. The callback posts the error code to mHandler, which closes the
 * loading dialog and shows the outcome; on success the new limits are also written into the stored
 * device.
 */
package com.zennevex.outlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zennevex.ifishtank.R;
import com.zennevex.ifishtank.utils.RangeSeekBar;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Outlet.OutletApi;
import com.daltenix.Outlet.OutletDevice;

public class OutletTempRangeSettingActivity extends Activity {
	
	// Widgets
	private String 				mUid;
	AlertDialog					mModifyDlg;
	private LoadingDialog 		mLoadingDialog;
	RangeSeekBar 				mRangeSeekBar;
	/**
	 * Reloaded on every resume; the save callback writes accepted limits into it before storing it
	 * back.
	 */
	OutletDevice				mDevice;
	
	// Message Handler
	Handler	mHandler	=	new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if( msg.what == 0 ) {
				mLoadingDialog.close();
				// Error 0 ends the screen after a success toast, and any other code keeps it open
				// for another try.
				if( msg.arg1 == 0 ) {
					ToastUtils.showToast(OutletTempRangeSettingActivity.this, "操作成功");
					finish();
				} else
					ToastUtils.showToast(OutletTempRangeSettingActivity.this, "操作失败");
			}
			
			return false;
		}
	});
	
	public static Intent BuildIntent(Context context, String uid) {
		Intent intent = new Intent(context, OutletTempRangeSettingActivity.class);
		intent.putExtra("Uid", uid);
		return intent;
	}
	
	void GetIntentData() {
		mUid = getIntent().getStringExtra("Uid");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heater_temprangesetting);
		
		GetIntentData();
		
		ViewInit();
		
		// Created after ViewInit but before any Save tap can happen, so the click handler always
		// finds it.
		mLoadingDialog = new LoadingDialog(OutletTempRangeSettingActivity.this, "正在处理，请稍候...");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RefreshView();
	}

	private void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadingDialog.show();
				final OutletApi.MsgSetParamCmd Cmd = new OutletApi.MsgSetParamCmd();
				// Converts degrees to tenths, so a selection of 26.5 becomes 265; 36 becomes 360,
				// well within a short.
				Cmd.TempMax = (short) Math.round(mRangeSeekBar.getSelectedMaxValue().floatValue() * 10);
				Cmd.TempMin = (short) Math.round(mRangeSeekBar.getSelectedMinValue().floatValue() * 10);
				OutletApi.getInstance().SetParam(mUid, Cmd, new OutletApi.SetParamRsp() {
					@Override
					public void OnResult(final String Uid, final int Error) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = Error;
						mHandler.sendMessage(msg);
						// Only an accepted change updates the stored device, so a failed save
						// leaves the saved limits as they were.
						if( Error == 0 ) {
							mDevice.TempMax		=	Cmd.TempMax;
							mDevice.TempMin		=	Cmd.TempMin;
							OutletDevice.StoreDevice(mUid, mDevice);
						}
					}
				});
				
			}
		});
		
		mRangeSeekBar	=	(RangeSeekBar)findViewById(R.id.RangeSeekBar);
	}
	
	void RefreshView() {
		mDevice	=	OutletDevice.LoadDevice(mUid);
		// The range must be set before the selected values, which are then given in degrees by
		// dividing the stored tenths, e.g. 255 becomes 25.5.
		mRangeSeekBar.setRangeValues( 15f, 36f);
		mRangeSeekBar.setSelectedMinValue(mDevice.TempMin / 10f);
		mRangeSeekBar.setSelectedMaxValue(mDevice.TempMax / 10f);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
