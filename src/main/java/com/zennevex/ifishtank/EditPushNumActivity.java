/*
 * Edits the alarm push numbers of the device whose uid comes in the "Uid" extra. onCreate loads
 * the stored IFishTankDevice and fills one field per entry of its Tel array. Save collects all
 * four trimmed fields and sends them via SetParamHttp in a MsgSetParamCmd that sets only Tel. The
 * reply returns through mHandler, which on success replaces the device's Tel with the sent array,
 * stores the device and closes the screen.
 */
package com.zennevex.ifishtank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.IFishTank.IFishTankDevice;

/**
 * Edits the four phone numbers the aquarium pushes its alarms to (IFishTankDevice.Tel).
 */
public class EditPushNumActivity extends Activity {

	/**
	 * Field i maps to Tel[i], and the length fixes the sent array at four entries.
	 */
	private static final int[] TEL_IDS = { R.id.EtTel0, R.id.EtTel1, R.id.EtTel2, R.id.EtTel3 };

	private String mUid;
	private IFishTankDevice mIFishTankDevice;
	private LoadingDialog mLoadingDialog;

	/**
	 * onCreate reads the uid back under the same "Uid" key.
	 */
	public static Intent BuildIntent(Context context, String uid) {
		Intent intent = new Intent(context, EditPushNumActivity.class);
		intent.putExtra("Uid", uid);
		return intent;
	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mLoadingDialog.close();
			if (msg.arg1 == 0) {
				// The local device copy changes only after the server accepts, and then takes the
				// exact array that was sent.
				mIFishTankDevice.Tel = (String[]) msg.obj;
				IFishTankDevice.StoreDevice(mUid, mIFishTankDevice);
				ToastUtils.showToast(EditPushNumActivity.this, "设置成功");
				finish();
			} else {
				ToastUtils.showToast(EditPushNumActivity.this, "设置失败");
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_push_num);
		mUid = getIntent().getStringExtra("Uid");
		mIFishTankDevice = IFishTankDevice.LoadDevice(mUid);
		mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Tel may be null or shorter than four, which leaves the remaining fields empty. With more
		// than four entries only the first four are shown, and a save replaces the whole array
		// with four.
		for (int i = 0; i < TEL_IDS.length; i++) {
			if (mIFishTankDevice.Tel != null && i < mIFishTankDevice.Tel.length) {
				((EditText) findViewById(TEL_IDS[i])).setText(mIFishTankDevice.Tel[i]);
			}
		}
		findViewById(R.id.BtnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always four entries. A blank field is sent as "" rather than dropped.
				final String[] tel = new String[TEL_IDS.length];
				for (int i = 0; i < TEL_IDS.length; i++) {
					tel[i] = ((EditText) findViewById(TEL_IDS[i])).getText().toString().trim();
				}
				IFishTankApi.MsgSetParamCmd cmd = new IFishTankApi.MsgSetParamCmd();
				cmd.Tel = tel;
				mLoadingDialog.show();
				IFishTankApi.getInstance().SetParamHttp(mUid, cmd, new IFishTankApi.SetParamRsp() {
					@Override
					public void OnResult(String uid, int ErrorNumber) {
						// ErrorNumber goes in arg1 and the sent array in obj. The uid argument is
						// not used.
						mHandler.sendMessage(mHandler.obtainMessage(0, ErrorNumber, 0, tel));
					}
				});
			}
		});
	}
}
