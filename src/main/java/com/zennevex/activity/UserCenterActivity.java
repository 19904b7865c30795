/*
 * Shows the signed-in user's name and phone number from the UserInfo singleton and lets the user
 * edit the nickname. Save sends the text to UserApi.Update and shows a loading dialog. The reply
 * is passed through mHandler as Ret and nickname. Only on Ret 0 is the nickname written into
 * UserInfo, stored, and the screen closed.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

/**
 * The signed-in user's account: user name and phone number, and the nickname, which is saved
 * through UserApi.Update and kept in UserInfo for the drawer.
 */
public class UserCenterActivity extends Activity {

	EditText mEtNickName;
	LoadingDialog mLoadingDialog;

	/**
	 * Bound to the looper of the thread that constructs the activity, so the UpdateRsp result is
	 * handled there whatever thread the API calls back on.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mLoadingDialog.close();
			// arg1 carries Ret. Any non-zero value keeps the screen open with the edited text so
			// the user can retry.
			if (msg.arg1 == 0) {
				// The cached nickname changes only after the server accepts it.
				UserInfo.getInstance().mNickName = (String) msg.obj;
				UserInfo.getInstance().StoreUser();
				ToastUtils.showToast(UserCenterActivity.this, "修改成功");
				finish();
			} else {
				ToastUtils.showToast(UserCenterActivity.this, "修改失败");
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_activity);
		mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		UserInfo info = UserInfo.getInstance();
		((TextView) findViewById(R.id.TvUser)).setText(info.mUser);
		((TextView) findViewById(R.id.TvTel)).setText(info.mTel);
		mEtNickName = (EditText) findViewById(R.id.EtNickName);
		mEtNickName.setText(info.mNickName);
		findViewById(R.id.BtnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured as final so the callback reports exactly the text that was sent, even
				// if the field is edited meanwhile. An empty string is sent as is.
				final String nickName = mEtNickName.getText().toString();
				mLoadingDialog.show();
				UserApi.getInstance().Update(nickName, null, null, new UserApi.UpdateRsp() {
					@Override
					public void OnResult(int Ret) {
						// Packs what=0, arg1=Ret, arg2=0 and obj=nickname for mHandler.
						mHandler.sendMessage(mHandler.obtainMessage(0, Ret, 0, nickName));
					}
				});
			}
		});
	}
}
