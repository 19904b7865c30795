/*
 * Two handler messages chain the steps. In register mode the verify-code button first calls
 * CheckUser, whose reply returns as MSG_CHECK_USER and, on 0, triggers SmsGetVerifyCode, whose
 * reply returns as MSG_VERIFY_CODE for a toast. BtnNext makes no cloud call: it passes the name,
 * phone, code and mode on to ConfirmPasswordActivity. A subclass changes the mode only by
 * overriding IsRegister, which picks the title, whether the name check runs, and the SMS mode.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;

/**
 * First step of registration: user name, phone number and the SMS verify code. The code is asked
 * for after the user name has been checked as free; the new password is set in
 * ConfirmPasswordActivity.
 */
public class RegisterActivity extends Activity {

	/**
	 * Values of msg.what for mHandler; arg1 always carries the UserApi Ret.
	 */
	private static final int MSG_CHECK_USER = 0;
	private static final int MSG_VERIFY_CODE = 1;

	EditText mEtUser;
	EditText mEtTel;
	EditText mEtVerifyCode;

	/**
	 * UserApi callbacks only post here, so the toasts and the follow-up SMS request run on the
	 * main thread that built the handler.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_USER:
				// Ret 0 means the name is free; any non-zero Ret shows the name-taken toast.
				if (msg.arg1 == 0) {
					GetVerifyCode();
				} else {
					ToastUtils.showToast(RegisterActivity.this, "用户名已存在");
				}
				break;
			case MSG_VERIFY_CODE:
				if (msg.arg1 == 0) {
					ToastUtils.showToast(RegisterActivity.this, "验证码已发送");
				} else {
					ToastUtils.showToast(RegisterActivity.this, "验证码获取失败");
				}
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		ViewInit();
	}

	/** Register asks for the code in mode 1; password reset uses mode 2. */
	protected boolean IsRegister() {
		return true;
	}

	private void ViewInit() {
		((TextView) findViewById(R.id.TvTitle)).setText(IsRegister() ? "注册" : "找回密码");
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEtUser = (EditText) findViewById(R.id.EtUser);
		mEtTel = (EditText) findViewById(R.id.EtTel);
		mEtVerifyCode = (EditText) findViewById(R.id.EtVerifyCode);

		findViewById(R.id.BtnGetVerifyCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is required in both modes, even though reset mode never sends it from
				// this screen.
				if (mEtUser.getText().toString().isEmpty() || mEtTel.getText().toString().isEmpty()) {
					ToastUtils.showToast(RegisterActivity.this, "请输入用户名和手机号");
					return;
				}
				// Reset mode skips CheckUser because the name must already exist.
				if (!IsRegister()) {
					GetVerifyCode();
					return;
				}
				UserApi.getInstance().CheckUser(mEtUser.getText().toString(), new UserApi.CheckUserRsp() {
					@Override
					public void OnResult(int Ret) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_USER, Ret, 0));
					}
				});
			}
		});

		findViewById(R.id.BtnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = mEtUser.getText().toString();
				String tel = mEtTel.getText().toString();
				String code = mEtVerifyCode.getText().toString();
				// The code is only checked for being non-empty; this screen does not verify it.
				if (user.isEmpty() || tel.isEmpty() || code.isEmpty()) {
					ToastUtils.showToast(RegisterActivity.this, "请填写完整信息");
					return;
				}
				Intent intent = new Intent(RegisterActivity.this, ConfirmPasswordActivity.class);
				intent.putExtra("userName", user);
				intent.putExtra("tel", tel);
				intent.putExtra("verifyCode", code);
				intent.putExtra("isRegister", IsRegister());
				startActivity(intent);
				// Closing this screen means Back from ConfirmPasswordActivity does not return
				// here.
				finish();
			}
		});
	}

	private void GetVerifyCode() {
		// RegisterActivity sends mode 1 and ForgetActivity mode 2. The phone number is read when
		// this runs, so in register mode it is the field's value when CheckUser replies, not when
		// the button was tapped. The returned VerifyCode is not used.
		UserApi.getInstance().SmsGetVerifyCode(mEtTel.getText().toString(), IsRegister() ? 1 : 2,
				new UserApi.SmsGetVerifyCodeRsp() {
					@Override
					public void OnResult(int Ret, String VerifyCode) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_VERIFY_CODE, Ret, 0));
					}
				});
	}
}
