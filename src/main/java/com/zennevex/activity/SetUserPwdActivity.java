/*
 * Checks the new password locally (at least six characters, same as the confirmation), then calls
 * UserApi.Modify with the new and old passwords. The callback posts Ret and the new password to
 * mHandler. On success the handler updates and saves UserInfo and rewrites the remembered login
 * password only if one exists.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.SharedPreferencesUtil;

/**
 * Changes the signed-in user's password with UserApi.Modify; the cloud refuses a wrong old
 * password. A remembered login password becomes the new one.
 */
public class SetUserPwdActivity extends Activity {

	EditText mEtOldPwd;
	EditText mEtNewPwd;
	EditText mEtConfirmPwd;
	LoadingDialog mLoadingDialog;

	/**
	 * arg1 is Modify's Ret and obj the new password captured at the click. Every non-zero Ret is
	 * shown as a wrong old password.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mLoadingDialog.close();
			if (msg.arg1 == 0) {
				// mPwd is set before StoreUser so that the saved user record holds the new
				// password.
				UserInfo.getInstance().mPwd = (String) msg.obj;
				UserInfo.getInstance().StoreUser();
				// An empty "login_pwd" means no password is remembered, and it stays that way.
				if (!SharedPreferencesUtil.getString(SetUserPwdActivity.this, "login_pwd").isEmpty()) {
					SharedPreferencesUtil.putString(SetUserPwdActivity.this, "login_pwd", (String) msg.obj);
				}
				ToastUtils.showToast(SetUserPwdActivity.this, "密码修改成功");
				finish();
			} else {
				ToastUtils.showToast(SetUserPwdActivity.this, "修改失败，原密码不对");
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_pwd_activity);
		mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEtOldPwd = (EditText) findViewById(R.id.EtOldPwd);
		mEtNewPwd = (EditText) findViewById(R.id.EtNewPwd);
		mEtConfirmPwd = (EditText) findViewById(R.id.EtConfirmPwd);
		findViewById(R.id.BtnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newPwd = mEtNewPwd.getText().toString();
				// For example "12345" (5 characters) is refused and "123456" passes. The old
				// password is not checked here, so an empty one is still sent.
				if (newPwd.length() < 6) {
					ToastUtils.showToast(SetUserPwdActivity.this, "密码位数不能少于六位");
					return;
				}
				if (!TextUtils.equals(newPwd, mEtConfirmPwd.getText().toString())) {
					ToastUtils.showToast(SetUserPwdActivity.this, getString(R.string.password_not_same));
					return;
				}
				// Shown before the call and closed by the handler for every result.
				mLoadingDialog.show();
				UserApi.getInstance().Modify(newPwd, mEtOldPwd.getText().toString(), new UserApi.ModifyRsp() {
					@Override
					public void OnResult(int Ret) {
						mHandler.sendMessage(mHandler.obtainMessage(0, Ret, 0, newPwd));
					}
				});
			}
		});
	}
}
