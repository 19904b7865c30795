/*
 * Hosts the home screen inside a navigation drawer. It shows HomeFragment in the content area,
 * fills the drawer header from UserInfo, and sends drawer clicks to other activities, to the
 * manual page or to logout. onCreate starts two API calls: a user fetch and, at most once every
 * fifteen days, a version check. Their callbacks only post messages to mHandler, which refreshes
 * the header or shows the update dialog. mIsExit with a delayed MSG_EXIT gives the same
 * press-back-twice exit as the sign-in screen.
 */
package com.zennevex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.GlideUtils;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

import org.json.JSONObject;

/**
 * APP首页
 *
 */
public class MainActivity extends Activity implements View.OnClickListener {

	public DrawerLayout mDrawerLayout;
	public ActionBarDrawerToggle mDrawerToggle;

	public TextView mTvNickName;
	public ImageView mIvUserIcon; //头像

	public View mLayoutHome;
	public View mLayoutDevManage;
	public View mLayoutUserCenter;
	public View mLayoutModifyPwd;
	public View mLayoutManual;
	public View mLayoutAbout;

	public View mLogout;

	TextView mTvUser;

	public View mLayoutHomeInd;
	public View mLayoutDevManageInd;
	public View mLayoutUserCenterInd;
	public View mLayoutModifyPwdInd;

	public View mLayoutManualInd;
	public View mLayoutAboutInd;

	public View mLayoutNearby;

	/**
	 * Set in onCreate after ViewInit; StartFragment and onDestroy depend on it being set.
	 */
	public FragmentManager mFragmentManager;
	/**
	 * The single fragment placed in LayoutContent by StartFragment, or null.
	 */
	public Fragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_drawer);

		ViewInit();

		// Must be assigned before StartFragment, which opens a transaction on it.
		mFragmentManager = getFragmentManager();		//得到Fragment管理器

		StartFragment(new HomeFragment());

		// ViewInit has already filled the header from cached UserInfo, and this fetch refreshes it
		// on success. A null user still posts the refresh, which then shows the cached data again.
		UserApi.getInstance().GetUser(new UserApi.GetUserRsp() {
			@Override
			public void OnResult(int result, UserApi.User user) {
				if(result==0){
					if(user!=null){
						UserInfo.getInstance().StoreUser(user);
					}

					mHandler.sendEmptyMessage(MSG_USERINFO);
				}

			}
		});
		CheckNewVer();
	}

	void ViewInit(){
		mDrawerLayout =(DrawerLayout)findViewById(R.id.drawer_layout);

		mTvNickName = (TextView) findViewById(R.id.TvNickName);   //侧拉菜单昵称
		mTvNickName.setText(UserInfo.getInstance().mNickName);
		mTvUser = (TextView) findViewById(R.id.TvUser);
		mTvUser.setText(UserInfo.getInstance().mUser);
		mIvUserIcon = (ImageView) findViewById(R.id.IvUserIcon);
		GlideUtils.showUserIcon(this, mIvUserIcon);

		mLayoutHome = findViewById(R.id.LayoutHome);  //侧拉菜单首页
		mLayoutHome.setOnClickListener(this);

		mLayoutDevManage = findViewById(R.id.LayoutDevManage); //侧拉菜单设备管理
		mLayoutDevManage.setOnClickListener(this);

		mLayoutUserCenter = findViewById(R.id.LayoutUserCenter); //侧拉菜单用户中心
		mLayoutUserCenter.setOnClickListener(this);

		mLayoutModifyPwd = findViewById(R.id.LayoutModifyPwd); //侧拉菜单修改密码
		mLayoutModifyPwd.setOnClickListener(this);

		mLayoutManual = findViewById(R.id.LayoutManual); //侧拉菜单使用说明
		mLayoutManual.setOnClickListener(this);

		mLayoutAbout = findViewById(R.id.LayoutAbout); //侧拉菜单关于我们
		mLayoutAbout.setOnClickListener(this);

		mLayoutNearby = findViewById(R.id.LayoutNearby);        //附近的店铺
		mLayoutNearby.setOnClickListener(this);

		mLogout = findViewById(R.id.BtnLogout);
		mLogout.setOnClickListener(this);

		mLayoutHomeInd = findViewById(R.id.LayoutHomeInd);
		mLayoutDevManageInd = findViewById(R.id.LayoutDevManageInd);
		mLayoutUserCenterInd = findViewById(R.id.LayoutUserCenterInd);
		mLayoutModifyPwdInd = findViewById(R.id.LayoutModifyPwdInd);
		mLayoutManualInd = findViewById(R.id.LayoutManualInd);
		mLayoutAboutInd = findViewById(R.id.LayoutAboutInd);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so edits made elsewhere show without another fetch.
		SetUserInfo(); //修改用户信息后，更新主页上的显示
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if(mFragment != null){
			transaction.remove(mFragment);
			mFragment = null;
		}
	}

	boolean mIsExit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press arms mIsExit until MSG_EXIT clears it 2000 ms later; a second press inside
	 * that window finishes the activity and ends the process.
	 */
	private void Exit() {
		if (!mIsExit) {
			mIsExit = true;
			Toast.makeText(this, R.string.press_again_finish, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(MSG_EXIT, 2000);
		} else {
			this.finish();
			System.exit(0);
		}
	}

	void SetUserInfo(){
		GlideUtils.showUserIcon(this, mIvUserIcon);
		// Falls back to the account name when the nickname is null or empty.
		if(UserInfo.getInstance().mNickName!=null && UserInfo.getInstance().mNickName.length()>0){
			mTvNickName.setText(UserInfo.getInstance().mNickName);
		}else{
			mTvNickName.setText(UserInfo.getInstance().mUser);
		}
	}

	@Override
	public void onClick(View view) {
		// Every click ends in the ToggleMenu call below, so the drawer also toggles after logout,
		// when finish has already been requested.
		switch (view.getId()){
			case R.id.LayoutUserCenter: //个人信息
				startActivity(new Intent(MainActivity.this, UserCenterActivity.class));

				// Only the user-center item has its background changed on click.
				mLayoutUserCenter.setBackgroundColor(Color.WHITE);
				break;

			case R.id.LayoutDevManage: //设备管理
				startActivity(new Intent(MainActivity.this, DevManageActivity.class));
				break;

			case R.id.LayoutNearby:    //附近的店铺
				startActivity(new Intent(MainActivity.this,NearbyActivity.class));
				break;
			case R.id.LayoutModifyPwd: //修改账户密码
				Intent intent = new Intent(MainActivity.this,SetUserPwdActivity.class);
				intent.putExtra("isUser",true);
				startActivity(intent);
				break;
			case R.id.LayoutManual: //使用说明
				startActivity(H5Activity.BuildIntent(this,"\u4f7f\u7528\u8bf4\u660e","http://manual.example/app/test/instructions/android/index.html"));
				break;
			case R.id.LayoutAbout: //关于我们
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				break;

			case R.id.BtnLogout: //退出登录
				// Logout clears only the password in UserInfo before StoreUser, so the account
				// name stays available. The server logout result is ignored, and the sign-in
				// screen opens at once.
				PreferencesManager.getInstance(getApplicationContext());
				UserInfo.getInstance().mPwd = "";
				UserInfo.getInstance().StoreUser();
				UserApi.getInstance().Logout(new UserApi.LogoutRsp() {
					@Override
					public void OnResult(int result) {

					}
				});
				startActivity(new Intent(MainActivity.this,LoginActivity.class));
				MainActivity.this.finish();
				break;

		}
		ToggleMenu();
	}


	/**
	 * Swaps the content area in one transaction: the previous fragment, if any, is removed, then f
	 * is added to LayoutContent and shown. A null f leaves the current fragment in place.
	 */
	public void StartFragment(Fragment f) {
		if(f == null){
			return ;
		}

		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		if(mFragment != null){
			transaction.remove(mFragment);
			mFragment = null;
		}

		mFragment = f;
		transaction.add(R.id.LayoutContent, mFragment);
		transaction.show(mFragment);
		transaction.commit();
	}

	//打开或关闭侧拉菜单
	@SuppressLint("WrongConstant")
	public void ToggleMenu(){
		// Opens the start-side drawer when it is closed and closes all drawers when it is open.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	/**
	 * Download address from the latest version reply; the callback sets it before posting
	 * MSG_NEWVER, and the dialog reads it when the user accepts.
	 */
	String mNewVerUrl;

	/**
	 * The last check time is stored as a string of epoch seconds. With the default "0", the
	 * elapsed value equals the current epoch seconds, far above the 1,296,000-second (15 days)
	 * limit, so the first launch always checks.
	 */
	void CheckNewVer(){
		PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
		long LastCheckTime = Long.valueOf(pm.getStringValue("LastNewVerCheckTime","0"));
		long CurrentTimeStamp = System.currentTimeMillis() / 1000;
		if ((CurrentTimeStamp - LastCheckTime) > 60 * 60 * 24 * 15)              //上次确认时间距离现在超过了15天
		{
			UserApi.getInstance().CheckNewVersion("com.zennevex.ifishtank", IFishTankApp.APP_VER_CODE, IFishTankApp.APP_VER_NAME, new UserApi.CheckNewVersionRsp() {
				@Override
				public void OnResult(int result, JSONObject json) {
					if (result == 0) {
						if (null != json) {
							mNewVerUrl = json.optString("Url");
							// optString gives an empty string for a missing Url, which fails this
							// test. Only a URL of two or more characters shows the dialog and
							// records the check time, so a reply without one lets the next launch
							// check again.
							if ((mNewVerUrl).length() > 1) {
								mHandler.sendEmptyMessage(MSG_NEWVER);
								pm.setStringValue("LastNewVerCheckTime", "" + CurrentTimeStamp);

							}

						}
					}
				}
			});
		}
	}

	//消息定义
	private static final int MSG_EXIT 		= 5;					//2秒之内按两次返回键,退出应用
	private static final int MSG_USERINFO 		= 123;					//用户信息
	private static final int MSG_NEWVER 		= 0;					//新版本提示
	private static final int NOTIFYCATION_ID = 0x00000011;
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_DONE = 2;

	/**
	 * Runs on the thread that creates the activity. The what values 5, 123 and 0 are distinct, so
	 * each message maps to one case.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
				case MSG_EXIT:
					mIsExit = false;
					break;
				case MSG_USERINFO:
					SetUserInfo();
					break;
				case MSG_NEWVER:
					ShowNoticeDialog();
					break;
				default:
					break;

			}
			return false;
		}
	});

	/**
	 * The positive button hands mNewVerUrl to any app that can view it; the negative button only
	 * dismisses the dialog.
	 */
	private void ShowNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u65b0\u7248\u672c");
		builder.setMessage("\u68c0\u6d4b\u5230\u65b0\u7248\u672c\uff0c\u60a8\u8981\u4e0b\u8f7d\u5417?");

		//更新
		builder.setPositiveButton("\u7acb\u5373\u4e0b\u8f7d", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				//打开新版本的下载地址
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNewVerUrl));
				startActivity(intent);

			}
		});
		//稍后更新
		builder.setNegativeButton("\u4ee5\u540e\u518d\u8bf4", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
