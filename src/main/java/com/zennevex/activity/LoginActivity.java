/*
 * Shows the sign-in form, pre-filled from launch extras or from credentials kept by an earlier
 * sign-in, and sends the entered name and password to the account API. The API callback only puts
 * the result code into a message for mHandler and saves any token fields in the reply. The handler
 * then either keeps or clears the credentials, opens MainActivity and finishes, or closes the
 * loading dialog and shows an error toast. mIsExit and a delayed MSG_EXIT message make the back
 * key exit only when it is pressed twice within two seconds.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.Constans;
import com.zennevex.utils.GsonUtils;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.PreferencesManager;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.SharedPreferencesUtil;

import java.util.Map;

/**
 * 登录页面
 *
 */

public class LoginActivity extends Activity {

	private EditText mEtUser;
	private EditText mEtPwd;
	private CheckBox mCbRememberPwd;
	private LoadingDialog mLoadingDialog;
	/**
	 * Set once by GetIntent from the launch extras and null when an extra is absent; ViewInit uses
	 * a null mUser to decide whether saved credentials may fill the form.
	 */
	private String mUser,mPwd;

	/**
	 * Puts the values under the keys User and Pwd, the same keys GetIntent reads back; either
	 * value may be null.
	 */
	public static Intent BuildIntent(Context context,String user,String pwd) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("User",user);
		intent.putExtra("Pwd",pwd);
		return intent;
	}

	private void GetIntent(){
		mUser=getIntent().getStringExtra("User");
		mPwd=getIntent().getStringExtra("Pwd");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Must run before ViewInit, which reads mUser and mPwd to pre-fill the fields.
		GetIntent();

		ViewInit();

	}

	private void ViewInit() {
		mLoadingDialog = new LoadingDialog(this,"\u767b\u5f55\u4e2d...");

		mEtUser = (EditText) findViewById(R.id.EtUser);
		mEtPwd = (EditText) findViewById(R.id.EtPwd);

		if(mUser!=null) mEtUser.setText(mUser);
		if(mPwd!=null) mEtPwd.setText(mPwd);


		//恢复已保存的用户名和密码
		String user = SharedPreferencesUtil.getString(this, "login_user");
		String pwd = SharedPreferencesUtil.getString(this, "login_pwd");
		// Saved credentials are applied only when no user name came in the intent, so a caller's
		// name wins. When they do apply, both fields are overwritten, including any password that
		// came from the intent.
		if(! user.isEmpty() && mUser == null){
			mEtUser.setText(user);
			mEtPwd.setText(pwd);
		}

		mCbRememberPwd = (CheckBox) findViewById(R.id.CbRememberPwd);
		// Remember-password starts checked on every launch, so credentials are kept after sign-in
		// unless the user unticks it.
		mCbRememberPwd.setChecked(true);

		findViewById(R.id.wechat_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToastUtils.showToast(LoginActivity.this,"\u6682\u672a\u5f00\u653e,\u656c\u8bf7\u671f\u5f85\uff01");
			}
		});

		findViewById(R.id.BtnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing is sent while offline: with no connection only a toast appears and the
				// loading dialog is never opened.
				if(NetWorkUtils.isNetworkConnected(LoginActivity.this)){
					final String user = mEtUser.getText().toString();
					final String pwd = mEtPwd.getText().toString();
					if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
						Toast.makeText(LoginActivity.this, R.string.please_enter_the_correct_username_and_password, Toast.LENGTH_SHORT).show();

					} else {

						// The dialog is opened here and closed only in the MSG_LOGIN handler, so
						// every result branch there must close it.
						mLoadingDialog.show();



						UserApi.getInstance().Login(user, pwd, new UserApi.LoginRsp() {
							@Override
							public void OnResult(int result, String info) {
								// The callback does no UI work itself; it hands the result code to
								// mHandler as arg1, and the handler reacts on its own thread.
								Message msg = new Message();
								msg.what = MSG_LOGIN;
								msg.arg1 = result;
								mHandler.sendMessage(msg);
								//登录成功后保存服务器返回的令牌信息
								if (result == 0 && info != null) {
									// Token fields are saved only for result 0 with a non-null
									// reply. The string concatenation turns a missing key into the
									// text "null", so a reply without ExpTime stores "null" under
									// that key.
									Map map = GsonUtils.changeGsonToMaps(info);
									if (map.size() > 0) {
										SharedPreferencesUtil.putString(LoginActivity.this,"Token","" + map.get("Token"));
										SharedPreferencesUtil.putString(LoginActivity.this,"TKey","" + map.get("TKey"));
										SharedPreferencesUtil.putString(LoginActivity.this,"ExpTime","" + map.get("ExpTime"));
									}
								}
							}
						});
					}
				}else{
					ToastUtils.showToast(LoginActivity.this,"\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528");
				}
			}
		});
		findViewById(R.id.TvRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.TvForgetPwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgetActivity.class);
				startActivity(intent);
			}
		});
		((CheckBox)findViewById(R.id.CbShowPwd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				if(isChecked){
					mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

	}



	/**
	 * True for the two seconds after a first back press, until MSG_EXIT clears it.
	 */
	private boolean mIsExit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the default back handling, so the screen
		// closes only through Exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press sets mIsExit, shows a hint and schedules MSG_EXIT for 2000 ms later. A
	 * second press before then finishes the activity and ends the process. A press at 2.5 s finds
	 * the flag cleared and starts the cycle over.
	 */
	private void Exit() {
		if (!mIsExit) {
			mIsExit = true;
			Toast.makeText(getApplicationContext(), R.string.press_again_finish, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(MSG_EXIT, 2000);
		} else {
			this.finish();
			System.exit(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//消息定义
	private static final int MSG_EXIT 		= 0;					//2秒之内按两次返回键,退出应用
	private static final int MSG_LOGIN	 		= 1;				//用户登录后的回调消息
	/**
	 * Created during construction with no Looper argument, so it runs on the thread that builds
	 * the activity; the API callbacks reach the UI through it.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
				case MSG_EXIT:
					mIsExit = false;
					break;
				case MSG_LOGIN:
					int result = msg.arg1;
					// On success the checkbox decides whether the entered credentials are kept for
					// the next launch or replaced by empty strings.
					if(result==0){
						PreferencesManager preferencesManager = PreferencesManager.getInstance(getApplicationContext());
						if (mCbRememberPwd.isChecked()) {
							SharedPreferencesUtil.putString(LoginActivity.this,"login_user",mEtUser.getText().toString());
							SharedPreferencesUtil.putString(LoginActivity.this,"login_pwd",mEtPwd.getText().toString());

							preferencesManager.setStringValue("User", mEtUser.getText().toString());

						} else {
							preferencesManager.setStringValue("User", "");

							SharedPreferencesUtil.putString(LoginActivity.this,"login_user","");
							SharedPreferencesUtil.putString(LoginActivity.this,"login_pwd","");
						}
						// UserInfo receives the entered credentials in both branches before
						// MainActivity starts.
						UserInfo.getInstance().mUser = mEtUser.getText().toString();
						UserInfo.getInstance().mPwd = mEtPwd.getText().toString();
						UserInfo.getInstance().StoreUser();
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						// Push registration is tried only once a push token exists, and its result
						// is ignored.
						if(!TextUtils.isEmpty(Constans.XG_TOKEN)) {
							UserApi.getInstance().RegPushInfo(IFishTankApp.APP_VER_CODE, "XG", Constans.XG_TOKEN, new UserApi.RegPushInfoRsp() {
								@Override
								public void OnResult(int i) {

								}
							});
						}
						// Closed before finish so the dialog does not outlive this activity.
						mLoadingDialog.close();
						LoginActivity.this.finish();
					}else if(-2 == result){
						// Every non-zero code closes the loading dialog and shows a toast; code 22
						// and any code not listed share the same message.
						mLoadingDialog.close();

						ToastUtils.showToast(LoginActivity.this,"\u7528\u6237\u540d\u6216\u8005\u5bc6\u7801\u4e0d\u5bf9!");
					}else if(-4 == result){
						mLoadingDialog.close();
						ToastUtils.showToast(LoginActivity.this,"\u624b\u673a\u65f6\u95f4\u8bef\u5dee\u8fc7\u5927\uff01");
					}else if(22 == result){
						mLoadingDialog.close();
						ToastUtils.showToast(LoginActivity.this,"\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668\uff01");
					} else {
						mLoadingDialog.close();
						ToastUtils.showToast(LoginActivity.this,"\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668\uff01");
					}
					break;
			}
			return false;
		}
	});
	
}
