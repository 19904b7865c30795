/*
 * Takes a new password twice, then either registers an account or resets a password through
 * UserApi, using the user name, phone number and verification code passed in the launching Intent.
 * GetIntentData must run before the submit button is used, since the listener reads those fields.
 * The submit listener checks the network, the length and the match, shows the loading dialog and
 * starts the call. The UserApi callback posts its result code to mHandler, which closes the
 * dialog, shows a toast and, on success, opens LoginActivity with the new password.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;

public class ConfirmPasswordActivity extends Activity {

	private Context context = this;
	private String mUser;
	private String mTel;
	LoadingDialog mLoadingDialog;

	private EditText passwordEditTxt;
	private EditText confirmPasswordEditTxt;
	private String verifyCode;
	private boolean isRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_password_activity);
		GetIntentData();
		ViewInit();
		mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
	}

	/**
	 * Built during field setup without a Looper argument, so it is bound to the thread that
	 * creates the activity, and the UserApi callbacks reach the UI through sendMessage instead of
	 * touching views themselves. what 0 carries a register result and what 1 a reset result.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				mLoadingDialog.close();
				// A result code of 0 means success; any other value, such as 1 or -1, shows the
				// failure toast and leaves the screen open for another try.
				if (msg.arg1 != 0) {
					Toast.makeText(context, R.string.register_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.register_succese, Toast.LENGTH_SHORT).show();
					// Reads the password from the field again at this point, so the value passed
					// to LoginActivity is whatever the field holds when the result arrives.
					Intent intent = LoginActivity.BuildIntent(context, mUser, passwordEditTxt.getText().toString());
					startActivity(intent);
					finish();
				}
			}
				break;
			case 1: {
				mLoadingDialog.close();
				if (msg.arg1 != 0) {
					Toast.makeText(context, R.string.reset_psw_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.reset_psw_success, Toast.LENGTH_SHORT).show();
					Intent intent = LoginActivity.BuildIntent(context, mUser, passwordEditTxt.getText().toString());
					startActivity(intent);
					finish();

				}
			}
				break;
			}
			return false;
		}
	});

	private void GetIntentData() {
		Intent intent = getIntent();
		mUser = intent.getStringExtra("userName");
		mTel = intent.getStringExtra("tel");
		verifyCode = intent.getStringExtra("verifyCode");
		// When the extra is missing the screen acts as registration; only an explicit false
		// selects the reset path.
		isRegister = intent.getBooleanExtra("isRegister", true);
	}

	private void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		passwordEditTxt = (EditText) findViewById(R.id.confirm_edit);
		confirmPasswordEditTxt = (EditText) findViewById(R.id.confirm_again_edit);

		Button btn = (Button) findViewById(R.id.password_confirm_btn);
		btn.setOnClickListener(new OnClickSubmitListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class OnClickSubmitListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Without a connection the checks below are skipped and no request is sent.
			if (NetWorkUtils.isNetworkConnected(context)) {
				String password = passwordEditTxt.getText().toString();
				String confirmPassword = confirmPasswordEditTxt.getText().toString();

				// Length is checked before the two fields are compared, so "12345" typed twice is
				// rejected as too short, not accepted as a match.
				if (password.length()<6) {
					ToastUtils.showToast(ConfirmPasswordActivity.this, "密码位数不能少于六位");
					return;
				}
				
				if (TextUtils.equals(password, confirmPassword)) {
					if (isRegister) {

						mLoadingDialog.show();
						// The dialog is shown before the call and closed only in mHandler, so it
						// stays up until UserApi reports back.
						UserApi.getInstance().Register(mUser, password, mTel, verifyCode, new UserApi.RegisterRsp() {
							@Override
							public void OnResult(int Res) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = Res;
								mHandler.sendMessage(msg);
							}
						});
					} else {

						mLoadingDialog.show();
						UserApi.getInstance().ResetPwd(mUser, password, mTel, verifyCode, new UserApi.ResetPwdRsp() {
							@Override
							public void OnResult(int Res) {
								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = Res;
								mHandler.sendMessage(msg);
							}
						});
					}
				} else {
					Toast.makeText(context, R.string.password_not_same, Toast.LENGTH_SHORT).show();
				}
			} else {
				ToastUtils.showToast(context, "当前网络不可用");
			}
		}
	}
}
