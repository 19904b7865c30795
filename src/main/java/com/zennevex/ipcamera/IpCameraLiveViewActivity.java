/*
 * Connects to one networked camera from the credentials passed in the launching Intent and shows
 * its live video with controls for panning, mirror and flip, quality, listening and push-to-talk,
 * snapshots, recording and preset positions. The SDK callbacks receiveIOCtrlData, callbackState
 * and receiveSessionState do no work themselves: they pack their arguments into Messages for
 * mHandler, and the handler changes state and views on the main thread. When a session reports the
 * video-start state, the handler starts the live show and syncs the device clock. An image-size
 * play event makes the handler request display and motion-detection parameters, and the replies
 * are cached for the mirror and flip buttons. A 500 ms Timer posts to the same handler to blink
 * the recording indicator, and pinch gestures rewrite the monitor's left, bottom, width and height
 * fields and push them through setMatrix.
 */
package com.zennevex.ipcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hichip.base.HiLog;
import com.hichip.base.HiThread;
import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.callback.ICameraPlayStateCallback;
import com.hichip.content.HiChipDefines.HI_P2P_S_DISPLAY;
import com.hichip.content.HiChipDefines.HI_P2P_S_MD_AREA;
import com.hichip.content.HiChipDefines.HI_P2P_S_MD_PARAM;
import com.hichip.content.HiChipDefines.HI_P2P_S_PTZ_CTRL;
import com.hichip.content.HiChipDefines.HI_P2P_S_PTZ_PRESET;
import com.hichip.content.HiChipDefines.HI_P2P_S_TIME_PARAM;
import com.hichip.control.HiCamera;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.thecamhi.base.HiToast;
import com.thecamhi.base.HiTools;
import com.thecamhi.base.MyLiveViewGLMonitor;
import com.thecamhi.bean.HiDataValue;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the camera's IO-session and play-state listener, as the click listener for
 * most control buttons, and as the touch listener for the video monitor.
 */
public class IpCameraLiveViewActivity extends HiActivity implements ICameraIOSessionCallback, ICameraPlayStateCallback, OnClickListener, OnTouchListener{
	/**
	 * Message code the recording Timer posts, so the blink logic runs in the same handler switch
	 * as the camera events.
	 */
	private static final int WHAT_TIMER_500MS = 10000;
	
	String mUid, mUser, mPwd, mNickName;
	RelativeLayout mLayoutCamera;
	View mTopBanner, mCtrlPannel;
	ImageView mIvSetting;
	ImageView mMic;
	ImageView mFullScreen;
	View mLayoutRecording;
	MyLiveViewGLMonitor mMyLiveViewGLMonitor;
	View mLeft, mRight, mUp, mDown, mPreSet;
	View mMirror, mFlip;
	View mHdSmooth;
	View mMute; //静音按钮
	View mSnapShot; //抓拍
	View mVideoRec; //录像
	PopupWindow mPopupWindow; //预置位弹出菜单
	LoadingDialog mLoadingDialog;
	/**
	 * Static, so each new instance or onRestart replaces it and onDestroy sets it to null. Every
	 * callback compares its camera argument against this field and returns when they differ, so
	 * events from a replaced camera are dropped.
	 */
	public static MyCamera mCamera;
	/**
	 * Raw screen coordinates of the first finger at ACTION_DOWN, kept so later moves can be
	 * measured against the 40-pixel drag threshold.
	 */
	private float action_down_x;
	private float action_down_y;
	float move_x;
	float move_y;
	
	/**
	 * Holds only a motion-detection reply whose area field equals 0x01, which is the area the
	 * handler asks for.
	 */
	HI_P2P_S_MD_PARAM mMdParam=null;
	/**
	 * Stays null until the reply to request 12549 is parsed, and the Mirror and Flip clicks do
	 * nothing while it is null.
	 */
	HI_P2P_S_DISPLAY mDisplayParam=null;
	
	boolean mIsFullScreen=false;
	/**
	 * Set while the mic is held down, and cleared on release or cancel.
	 */
	boolean mIsTalking=false; //是否在对讲
	/**
	 * Toggled only after the Mute permission request succeeds. It controls whether the mic is
	 * shown and whether listening resumes after talking.
	 */
	boolean mIsListening=false; //是否在监听
	/**
	 * Recording moves NONE → LOADING when StartStopVideoRec issues a start request, LOADING → ING
	 * when play state 3 arrives, ING → LOADING on a stop request, and LOADING → NONE on play state
	 * 4. While the state is LOADING, StartStopVideoRec ignores taps.
	 */
	private static final int RECORDING_STATUS_NONE = 0;
	private static final int RECORDING_STATUS_LOADING = 1;
	private static final int RECORDING_STATUS_ING = 2;
	
	private int mRecordingState=RECORDING_STATUS_NONE;
	
	/**
	 * Height divided by width of the camera image. A 1280×720 image gives 720/1280 = 0.5625. The
	 * value sizes the camera area in portrait inside onConfigurationChanged.
	 */
	double mRation=0.75; //图像比例
	/**
	 * Toggled between 0 and 1 by the HdSmooth button. It is reloaded from the camera each time the
	 * session reaches state 4.
	 */
	int mVideoQualiity=1;		// 0高清 1普清
	
	/**
	 * Packs the four values under the extra keys that GetIntent reads back, so the key strings
	 * must stay identical in both methods.
	 */
	public static Intent BuildIntent(Context context, String uid, String user, String pwd, String nickname) {
		Intent intent = new Intent(context, IpCameraLiveViewActivity.class);
		intent.putExtra("Uid", uid);
		intent.putExtra("User", user);
		intent.putExtra("Pwd", pwd);
		intent.putExtra("NickName", nickname);
		return intent;
	} 

	/**
	 * Must run before MyCamera is built in onCreate and before ViewInit, because both use these
	 * fields.
	 */
	private void GetIntent() {
		mUid = getIntent().getStringExtra("Uid");
		mUser = getIntent().getStringExtra("User");
		mPwd = getIntent().getStringExtra("Pwd");
		mNickName = getIntent().getStringExtra("NickName");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipcamera_live_view);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GetIntent();
		// The camera is created and connected, and its listeners are registered, before ViewInit
		// runs, because ViewInit hands mCamera to the monitor and binds the monitor back to the
		// camera.
		mCamera = new MyCamera(this, mNickName, mUid, mUser, mPwd);
		mCamera.connect();
		mCamera.registerIOSessionListener(this);
		mCamera.registerPlayStateListener(this);

		ViewInit();
		// ShowTalkBtn runs after ViewInit because it changes mMute and mMic. At this point
		// mIsListening is false, so Mute starts dimmed and the mic starts hidden.
		ShowTalkBtn();
		
		// Base folder for snapshots and recordings. Snapshot and StartStopVideoRec each create it
		// with a single mkdir if it is missing.
		mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name);
		// Screen size is captured once here. In portrait, onConfigurationChanged uses the shorter
		// of the two sides as the camera-area width.
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		mScrenWidth = outMetrics.widthPixels;
		mScreenHeight = outMetrics.heightPixels;
		Log.d("TAG", "手机屏幕参数: W="+mScrenWidth+" H="+mScreenHeight);

		// 录像定时器
		mTimerVideoRec = new Timer();
		mTimerTaskVideoRec = new TimerTaskVideoRec();
		// Starts immediately and repeats every 500 ms. The task runs on the Timer's own thread, so
		// it only posts a message and leaves view changes to the handler.
		mTimerVideoRec.schedule(mTimerTaskVideoRec, 0, 500);

		// The dialog stays up until the handler receives session state 3 or 4.
		mLoadingDialog = new LoadingDialog(this, "正在连接摄像头，请稍候...");
		mLoadingDialog.show();
	}

	private void ViewInit() {
		// Stops an active recording first so stopRecording is sent and the file is announced to
		// the media scanner before the activity closes.
		findViewById(R.id.Back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 先停止录像
				if (RECORDING_STATUS_ING == mRecordingState)
					StartStopVideoRec();
				finish();
			}
		});
		
		mIvSetting = (ImageView) findViewById(R.id.IvSetting);
		mIvSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				IpCameraLiveViewActivity.this.startActivity(IpCameraInfoActivity.BuildIntent(IpCameraLiveViewActivity.this, mUid, "IpCameraHx"));
			}
		});
		
		TextView TvTitlle = (TextView) findViewById(R.id.TvTitle);
		TvTitlle.setText(mNickName);
		TextView TvUid = (TextView) findViewById(R.id.TvUid);
		TvUid.setText(mUid);
		mTopBanner = findViewById(R.id.TopBanner);
		mCtrlPannel = findViewById(R.id.CtrlPannel);
		mLayoutCamera = (RelativeLayout) findViewById(R.id.LayoutCamera);
		mLayoutRecording = findViewById(R.id.LayoutRecording);
		mMic = (ImageView)findViewById(R.id.Mic);
		// Push-to-talk: listening is stopped while talking and restarted on release if it was on.
		// Returning true consumes the gesture so UP or CANCEL reaches this listener. CANCEL is
		// handled as well, so talking ends if the gesture is taken away.
		mMic.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action=event.getAction();
				switch(action)
				{
				case MotionEvent.ACTION_DOWN:
					Log.d("TAG", "开始对讲");
					mMic.setImageResource(R.drawable.mic_h);
					if(mIsListening)
						mCamera.stopListening(); //先停止监听
					mCamera.startTalk();
					mIsTalking=true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					Log.d("TAG", "停止对讲");
					mMic.setImageResource(R.drawable.mic_n);
					mCamera.stopTalk();
					if(mIsListening)
						mCamera.startListening(); //恢复监听
					mIsTalking=false;
					break;
				}	
				return true;
			}
		});

		mFullScreen = (ImageView) findViewById(R.id.FullScreen);
		mFullScreen.setOnClickListener(this);
		// 视频监视器
		mMyLiveViewGLMonitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor_live_view);
		mMyLiveViewGLMonitor.setOnTouchListener(this);
		mMyLiveViewGLMonitor.setCamera(mCamera);
		mCamera.setLiveShowMonitor(mMyLiveViewGLMonitor);

		mLeft = findViewById(R.id.Left);
		mLeft.setOnClickListener(this);
		mRight = findViewById(R.id.Right);
		mRight.setOnClickListener(this);
		mUp = findViewById(R.id.Up);
		mUp.setOnClickListener(this);
		mDown = findViewById(R.id.Down);
		mDown.setOnClickListener(this);
		mPreSet = findViewById(R.id.PreSet);
		mPreSet.setOnClickListener(this);
		mMirror = findViewById(R.id.Mirror);
		mMirror.setOnClickListener(this);
		mFlip = findViewById(R.id.Flip);
		mFlip.setOnClickListener(this);
		mHdSmooth = findViewById(R.id.HdSmooth);
		mHdSmooth.setOnClickListener(this);
		mMute = findViewById(R.id.Mute);
		mMute.setOnClickListener(this);
		mSnapShot = findViewById(R.id.SnapShot);
		mSnapShot.setOnClickListener(this);
		mVideoRec = findViewById(R.id.VideoRec);
		mVideoRec.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A fresh camera is built after a stop, with the password the old one last had (the settings
		// screens may have changed it). Its listeners are registered in onResume, which always
		// follows onRestart.
		if (mCamera != null) { mCamera.disconnect(); mPwd = mCamera.getPassword(); }
		mCamera = new MyCamera(this, mNickName, mUid, mUser, mPwd);
		mCamera.connect();

		mLoadingDialog = new LoadingDialog(this, "正在连接摄像头，请稍候...");
		mLoadingDialog.show();
	}
	
	private boolean isRestart=false;

	/**
	 * After onRestart this is where the new camera gets its listeners. The live show is restarted
	 * with the quality stored on the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mCamera!=null)
		{
			mCamera.startLiveShow(mCamera.getVideoQuality(), mMyLiveViewGLMonitor);
			mCamera.registerIOSessionListener(this);
			mCamera.registerPlayStateListener(this);	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with startLiveShow in onResume, so video pauses while the activity is not in the
		// foreground.
		if(mCamera!=null)
			mCamera.PauseLiveShow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCamera!=null)
		{
			// The live show is stopped and the listeners are removed before disconnecting, so no
			// further callbacks are registered for this activity once the session closes.
			mCamera.stopLiveShow();
			mCamera.unregisterPlayStateListener(this);
			mCamera.unregisterIOSessionListener(this);
			mCamera.stopListening();
			mCamera.disconnect();
		}

		// The task and the Timer are both cancelled so no more blink messages are posted to the
		// handler after destruction.
		if (mTimerVideoRec != null) {
			if (mTimerTaskVideoRec != null) {
				mTimerTaskVideoRec.cancel();
				mTimerTaskVideoRec = null;
			}
			mTimerVideoRec.cancel();
			mTimerVideoRec = null;
		}

		// Clearing the static field makes any later callback from the old camera fail the identity
		// check and return.
		mCamera = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// 先停止录像
		if (RECORDING_STATUS_ING == mRecordingState)
			StartStopVideoRec();
	}

	private void saveSnapshot(final Bitmap frame) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {

				Log.d("TAG", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
				File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

				Log.d("TAG", path.getAbsolutePath() + "/android/data/" + getResources().getString(R.string.app_name));
				File dir = new File(path.getAbsolutePath() + "/android/data/" + getResources().getString(R.string.app_name));
				if (!path.exists()) {
					path.mkdir();
				}
				if (!dir.exists()) {
					dir.mkdir();
				}
				HiTools.saveBitmap(frame, dir.getAbsolutePath() + "/" + mCamera.getUid());
				HiLog.v(dir.getAbsolutePath() + "/" + mCamera.getUid());
				HiLog.e(frame == null ? "frame is null" : "frame not null");
				mCamera.snapshot = frame;
				return null;
			}

			@Override
			protected void onPostExecute(Void avoid) {
				Log.e("hichip", "onPostExecute");
				Intent intent = new Intent();
				intent.setAction("camera_init_end");
				sendBroadcast(intent);
				super.onPostExecute(avoid);
			}
		}.execute();
	}
	
	// 显示对讲按钮
	void ShowTalkBtn()
	{
		if(mIsListening)
		{
			mMute.setAlpha(1.0f);	
			mMic.setVisibility(View.VISIBLE);
			ToastUtils.showToast(this, "按住话筒可对讲");
		}
		else
		{
			mMute.setAlpha(0.5f);
			mMic.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FullScreen:
			// XOR with true flips the flag, so each tap alternates between full screen and normal
			// layout.
			mIsFullScreen ^= true;
			SetFullScreen(mIsFullScreen);
			break;

		case R.id.HdSmooth:
			// Switches between 0 and 1. SetVideoQuality then saves the value and reconnects the
			// camera, and the new stream starts when the session reaches state 4.
			if(mVideoQualiity==0)
				mVideoQualiity=1;
			else
				mVideoQualiity=0;
			SetVideoQuality(mVideoQualiity);
			break;

		case R.id.Left:
			// The four direction buttons send the same command with the same constant arguments,
			// except the second argument: 1 for Left, 3 for Up, 2 for Right and 4 for Down.
			mCamera.sendIOCtrl(33025, HI_P2P_S_PTZ_CTRL.parseContent(0, 1, 1, (short) 50, (short) 50));
			break;

		case R.id.Up:
			mCamera.sendIOCtrl(33025, HI_P2P_S_PTZ_CTRL.parseContent(0, 3, 1, (short) 50, (short) 50));
			break;

		case R.id.Right:
			mCamera.sendIOCtrl(33025, HI_P2P_S_PTZ_CTRL.parseContent(0, 2, 1, (short) 50, (short) 50));
			break;

		case R.id.Down:
			mCamera.sendIOCtrl(33025, HI_P2P_S_PTZ_CTRL.parseContent(0, 4, 1, (short) 50, (short) 50));
			break;
		case R.id.PreSet:
			ClickPreset(v);
			break;

		case R.id.Mirror:
			if(null==mDisplayParam)
				break;
			
			// Flips one field of the cached display struct and sends the whole struct back, so the
			// other display fields go out with the values the camera last reported.
			if(1==mDisplayParam.u32Mirror)
				mDisplayParam.u32Mirror=0;
			else
				mDisplayParam.u32Mirror=1;
			Log.d("TAG", "镜像:" + mDisplayParam.u32Mirror);
			// 设置视频显示
			mCamera.sendIOCtrl(12550, mDisplayParam.parseContent());
			break;

		case R.id.Flip:
			if(null==mDisplayParam)
				break;
			if(1==mDisplayParam.u32Flip)
				mDisplayParam.u32Flip=0;
			else
				mDisplayParam.u32Flip=1;

			Log.d("TAG", "翻转:" + mDisplayParam.u32Flip);
			// 设置视频显示
			mCamera.sendIOCtrl(12550, mDisplayParam.parseContent());
			break;

		case R.id.Mute:// 静音及对讲
			// The listening toggle happens only in onSucceed, after both RECORD_AUDIO and
			// WRITE_EXTERNAL_STORAGE are granted. A denial leaves mIsListening unchanged and shows
			// a settings dialog.
			AndPermission.with(this).requestCode(100).permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).rationale(new RationaleListener() {
				@Override
				public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
					AndPermission.rationaleDialog(IpCameraLiveViewActivity.this, rationale).show();
				}
			}).callback(new PermissionListener() {
				@Override
				public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
					mIsListening = !mIsListening;
					if (mIsListening) {
						mCamera.startListening();
					} else {
						mCamera.stopListening();
					}
					ShowTalkBtn();
				}

				@Override
				public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
					AndPermission.defaultSettingDialog(IpCameraLiveViewActivity.this, 400).setTitle("权限申请失败").setMessage("您拒绝了我们必要的一些权限，已经没法愉快的玩耍了，请在设置中授权！").setPositiveButton("好，去设置").show();
				}
			}).start();

			break;
		case R.id.SnapShot:
			// 抓拍
			if (HiDataValue.ANDROID_VERSION >= 6) { //需求6.0以上系统才用判断权限
				if (!checkPermission(Manifest.permission.CAMERA) || !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, R.string.tips_no_permission, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Snapshot();
			break;
		case R.id.VideoRec:
			// Recording needs only storage permission. As with snapshots, it is checked, not
			// requested.
			if (HiDataValue.ANDROID_VERSION >= 6) {
				if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, R.string.tips_no_permission, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			StartStopVideoRec();
			break;
		}
	}
	
	/**
	 * Hides the banner and control panel and forces landscape, or restores them in portrait.
	 * Resizing the camera area is left to onConfigurationChanged.
	 */
	void SetFullScreen(boolean isFullSc)
	{
		if(isFullSc)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	//设置成横屏					
			mTopBanner.setVisibility(View.GONE);
			mCtrlPannel.setVisibility(View.GONE);
			mFullScreen.setImageResource(R.drawable.nofullscreen);
		}
		else
		{
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			// Leaving full screen masks FLAG_FULLSCREEN out of the window attributes, then also
			// clears FLAG_LAYOUT_NO_LIMITS.
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置成竖屏
			mTopBanner.setVisibility(View.VISIBLE);
			mCtrlPannel.setVisibility(View.VISIBLE);
			mFullScreen.setImageResource(R.drawable.fullscreen);
		}
	}

	/**
	 * Reports only whether the permission is currently granted. It does not prompt the user.
	 */
	private boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Horizontal and vertical finger spans from the previous accepted two-finger event. nLenStart
	 * is their diagonal length, which is the baseline for the next zoom step.
	 */
	int xlenOld;
	int ylenOld;	
	double nLenStart=0.0; //双指缩放时两指间的距离
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.monitor_live_view) {
			int pointerCount = event.getPointerCount();
			// The action is masked because ACTION_POINTER_DOWN carries the pointer index in its
			// upper bits. A second finger landing resets the baseline spans.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && 2 == pointerCount) {
				mMyLiveViewGLMonitor.setTouchMove(2);
				
				for (int index = 0; index < pointerCount; index++) {
					float mX = event.getX(index);
					float mY = event.getY(index);
					Point p = new Point((int) mX, (int) mY);					
				}
				
				// Spans are measured between pointer 0 and pointer 1 after truncating each
				// coordinate to int.
				xlenOld = Math.abs((int) event.getX(0) - (int) event.getX(1));
				ylenOld = Math.abs((int) event.getY(0) - (int) event.getY(1));
				nLenStart = Math.sqrt((double) xlenOld * xlenOld + (double) ylenOld * ylenOld);				
			}
			else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && 2 == pointerCount) {
				mMyLiveViewGLMonitor.setTouchMove(2);
				for (int index = 0; index < pointerCount; index++) {
					float mX = event.getX(index);
					float mY = event.getY(index);
					Point p = new Point((int) mX, (int) mY);

				}
				
				int xlen= Math.abs((int) event.getX(0) - (int) event.getX(1));				
				int ylen = Math.abs((int) event.getY(0) - (int) event.getY(1));
				
				int xDifferenc = Math.abs(xlen - xlenOld);
				int yDifferenc = Math.abs(ylen - ylenOld);
				double diff = Math.sqrt((double) xlen * xlen + (double) ylen * ylen);

				// Moves under 20 pixels on both axes are ignored, and the baseline is kept.
				// Example: spans of 300×400 give a baseline of 500. New spans of 330×440 differ by
				// 30 horizontally, giving diff = 550 > 500, so the image is enlarged and 550
				// becomes the new baseline.
				if (xDifferenc < 20 && yDifferenc < 20) {
					return false;
				} 
				else {
					// 图像放大时
					if (diff > nLenStart) {
						resetMonitorSize(true, diff);
					} 
					else {
						resetMonitorSize(false, diff);
					}
					
					xlenOld = xlen;
					ylenOld = ylen;
					nLenStart=diff;
					return true;
				}

			} 
			else {
				// With one finger, a move beyond 40 raw pixels on either axis marks the gesture as
				// a drag. An UP that is still marked 0 counts as a tap and hides the virtual keys.
				if (pointerCount == 1) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						action_down_x = event.getRawX();
						action_down_y = event.getRawY();
						Lastx = action_down_x;
						Lasty = action_down_y; 
						mMyLiveViewGLMonitor.setTouchMove(0);
						break;
					case MotionEvent.ACTION_MOVE:
						if (mMyLiveViewGLMonitor.getTouchMove() != 0) {
							break;
						}
						move_x = event.getRawX();
						move_y = event.getRawY();
						if (Math.abs(move_x - action_down_x) > 40 || Math.abs(move_y - action_down_y) > 40) {
							mMyLiveViewGLMonitor.setTouchMove(1);
						}
						break;
					case MotionEvent.ACTION_UP:
						if (mMyLiveViewGLMonitor.getTouchMove() != 0) {
							break;
						}
						HiTools.hideVirtualKey(this);
						break;
					}
				}
			}
		}		
		return false;
	}
	
	int moveX;
	int moveY;
	float Lastx;
	float Lasty;
	/**
	 * Grows or shrinks the monitor's drawing rectangle by diff/2 horizontally and by a vertical
	 * amount scaled to the screen's aspect ratio. Left and bottom shift by half of each amount so
	 * the change is centred. Example: a 1080×810 area with diff 500 gives moveX 250 and moveY
	 * (int)187.5 = 187. Enlarging from 0,0,1080,810 gives left −125, bottom −93, width 1330 and
	 * height 997, and the state becomes movable.
	 */
	private void resetMonitorSize(boolean enlarge, double diff) {
		// A rectangle with zero width and height has never been initialised, so it starts from the
		// full screen size before it is adjusted.
		if (0 == mMyLiveViewGLMonitor.height && 0 == mMyLiveViewGLMonitor.width) {
			initMatrix(mMyLiveViewGLMonitor.screen_width, mMyLiveViewGLMonitor.screen_height);
		}
		
		moveX = (int)(diff / 2.0);
		moveY=(int)( diff * (double)mMyLiveViewGLMonitor.screen_height / (double)mMyLiveViewGLMonitor.screen_width / 2.0);
		
		if (enlarge) {
			// Enlarging is allowed only while both sides are at most twice the screen, so a single
			// step can still go somewhat past the double size.
			if (mMyLiveViewGLMonitor.width <= mMyLiveViewGLMonitor.screen_width * 2 && mMyLiveViewGLMonitor.height <= mMyLiveViewGLMonitor.screen_height * 2) {
				mMyLiveViewGLMonitor.left -= moveX / 2; 
				mMyLiveViewGLMonitor.bottom -= moveY / 2; 
				mMyLiveViewGLMonitor.width +=  moveX;
				mMyLiveViewGLMonitor.height +=  moveY;
			}
		} 
		else {
			mMyLiveViewGLMonitor.left += moveX / 2;
			mMyLiveViewGLMonitor.bottom  += moveY / 2; 
			mMyLiveViewGLMonitor.width -= moveX;
			mMyLiveViewGLMonitor.height -=  moveY;
		}
		// If the image would no longer cover the whole area, either because its edge moved inward
		// or because it became smaller than the screen, the rectangle snaps back to unzoomed.
		if (mMyLiveViewGLMonitor.left > 0 || mMyLiveViewGLMonitor.width < mMyLiveViewGLMonitor.screen_width || mMyLiveViewGLMonitor.height < mMyLiveViewGLMonitor.screen_height
				|| mMyLiveViewGLMonitor.bottom > 0) {
			initMatrix(mMyLiveViewGLMonitor.screen_width, mMyLiveViewGLMonitor.screen_height);
		}
		// The monitor is set to movable (1) only when the image is wider than the screen.
		if (mMyLiveViewGLMonitor.width > mMyLiveViewGLMonitor.screen_width) {
			mMyLiveViewGLMonitor.setState(1);  //可以移动
		} else {
			mMyLiveViewGLMonitor.setState(0);//静止
		}
		mMyLiveViewGLMonitor.setMatrix(mMyLiveViewGLMonitor.left, mMyLiveViewGLMonitor.bottom, mMyLiveViewGLMonitor.width, mMyLiveViewGLMonitor.height);
	}
	
	/**
	 * Unzoomed rectangle: the origin at 0,0 and the full area size.
	 */
	private void initMatrix(int w, int h) {
		mMyLiveViewGLMonitor.left = 0;
		mMyLiveViewGLMonitor.bottom = 0;
		mMyLiveViewGLMonitor.width = w;
		mMyLiveViewGLMonitor.height = h;
	}
	
	/**
	 * The data buffer goes in a Bundle. The value of the second parameter goes in arg1, which the
	 * handler treats as the command code, and the last parameter goes in arg2.
	 */
	@Override
	public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data, int type) {
		if (camera != mCamera)
			return;
		
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data); // data为数据所在的缓存区

		Message msg = mHandler.obtainMessage();
		msg.what = -1879048189;
		msg.obj = camera;
		msg.arg1 = avChannel;
		msg.arg2 = type;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The last two parameters are stored as width and height, but the handler reads them only when
	 * the command is 0.
	 */
	@Override
	public void callbackState(HiCamera camera, int cmd, int param, int param2) {
		if (camera != mCamera)
			return;
		
		Bundle bundle = new Bundle();
		bundle.putInt("command", cmd);
		bundle.putInt("width", param);
		bundle.putInt("height", param2);

		Message msg = mHandler.obtainMessage();
		msg.what = -2147483647;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void callbackPlayUTC(HiCamera camera, int utc) {
	}

	/**
	 * The session error code is sent to the handler in arg1.
	 */
	@Override
	public void receiveSessionState(HiCamera camera, int errCode) {
		if (mCamera != camera) {
			return;
		} 
		Message msg = mHandler.obtainMessage();
		msg.what = -1879048191;
		msg.arg1 = errCode;
		msg.obj = camera;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In landscape the camera area fills its parent, and the monitor takes the current display
		// size as its screen size.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏时铺满屏幕
			ViewGroup.LayoutParams lp = mLayoutCamera.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mLayoutCamera.setLayoutParams(lp);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mMyLiveViewGLMonitor.screen_width = dm.widthPixels;
			mMyLiveViewGLMonitor.screen_height = dm.heightPixels;
		} else {
			// 竖屏时宽度取屏幕短边，高度按图像比例
			int width;
			// In portrait the width is the shorter stored screen side and the height is width ×
			// mRation. For example, 1080 × 0.75 = 810.
			if (mScrenWidth > mScreenHeight)
				width = mScreenHeight;
			else
				width = mScrenWidth;
			ViewGroup.LayoutParams lp = mLayoutCamera.getLayoutParams();
			lp.width = width;
			lp.height = (int) (lp.width * mRation);
			mLayoutCamera.setLayoutParams(lp);
			mMyLiveViewGLMonitor.screen_width = width;
			mMyLiveViewGLMonitor.screen_height = lp.height;
		}
		// The monitor's screen size is updated above before this call because resetMonitorSize
		// reads it. A diff of 10000 removes 5000 from the width, so a 1080-wide area falls below
		// screen_width and the rectangle resets to the new size.
		resetMonitorSize(false, 10000.0);
	}

	/**
	 * Created on the thread that builds the activity, so every callback and timer event is handled
	 * there. This handler is the only place that changes recording state, cached parameters and
	 * session UI.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int cmd = msg.what;
			switch (cmd) {
			case WHAT_TIMER_500MS: //闪烁录像状态
				// Toggling on every 500 ms tick gives a one-second blink while recording. In any
				// other state the indicator stays hidden.
				if (RECORDING_STATUS_ING == mRecordingState) {
					mFlashFlg = !mFlashFlg;
					if (mFlashFlg)
						mLayoutRecording.setVisibility(View.VISIBLE);
					else
						mLayoutRecording.setVisibility(View.INVISIBLE);
				} 
				else
					mLayoutRecording.setVisibility(View.INVISIBLE);
				break;
			case -1879048189: // IO控制数据
				// Replies are parsed only when arg2 is 0. Only the two commands requested in the
				// image-size branch are parsed.
				if (msg.arg2 == 0) {
					MyCamera camera = (MyCamera) msg.obj;
					byte[] data = msg.getData().getByteArray("data");

					switch (msg.arg1) {
					case 20737: // 移动侦测参数
						HI_P2P_S_MD_PARAM newMd=new HI_P2P_S_MD_PARAM(data);
						if (newMd.struArea.u32Area == 0x01) {
							mMdParam = newMd;
						}			
						break;
					case 12549: // 视频显示参数
						mDisplayParam = new HI_P2P_S_DISPLAY(data);
						break;
					}
				}
				break;
			case -2147483647: // 播放状态
				Bundle res = msg.getData();
				int param = res.getInt("command");
				switch (param) {
				case 0: // 图像尺寸
					int width = res.getInt("width"); 
					int height = res.getInt("height");
					// The ratio is only stored here. The camera area is resized with it at the
					// next portrait onConfigurationChanged.
					mRation=(double)height/(double)width;
					// Asks for the current display parameters with no payload, so Mirror and Flip
					// have a struct to edit. It then asks for motion-detection parameters for area
					// 0x01.
					mCamera.sendIOCtrl(12549, null);
					HI_P2P_S_MD_PARAM mdParam = new HI_P2P_S_MD_PARAM(0, new HI_P2P_S_MD_AREA(0x01, 0x00,
							0x00, 0x00, 0x00, 0x00, 0x00));
					mCamera.sendIOCtrl(20737, mdParam.parseContent());					
					break;
				case 3: // 开始录像
					// Completes the LOADING step that StartStopVideoRec entered when it requested
					// the start.
					mRecordingState = RECORDING_STATUS_ING;
					mLayoutRecording.setVisibility(View.VISIBLE);
					break;
				case 4: // 录像结束
					mRecordingState = RECORDING_STATUS_NONE;
					mLayoutRecording.setVisibility(View.INVISIBLE);
					break;
				}
				break;
			case -1879048191: // 会话状态
				switch (msg.arg1) {
				// The loading dialog is closed on both the failure and the success state, so the
				// user is never left waiting on it.
				case 3:// 帐号错误
					mLoadingDialog.close();
					ToastUtils.showToast(IpCameraLiveViewActivity.this, "连接失败,用户名或者密码错误!");
					break;
				case 4: // 开始显示视频
					mLoadingDialog.close();
					
					mVideoQualiity=mCamera.getVideoQuality();
					Log.d("TAG", "mVideoQualiity="+mVideoQualiity);
					
					// Restarts the live show with the quality the camera reports. This picks up a
					// change saved by SetVideoQuality, which makes the session reconnect.
					mCamera.startLiveShow(mVideoQualiity, mMyLiveViewGLMonitor);
					// Of each pair of background calls, the second one is what remains: "press"
					// for quality 0 and "nopress" for quality 1.
					if (mVideoQualiity == 0) {
						mHdSmooth.setBackgroundResource(R.drawable.camera_corners_nopress);
						mHdSmooth.setBackgroundResource(R.drawable.camera_corners_press);
					} else {
						if (1 == mVideoQualiity) {
							mHdSmooth.setBackgroundResource(R.drawable.camera_corners_press);
							mHdSmooth.setBackgroundResource(R.drawable.camera_corners_nopress);
						}
					}
					
					// The device clock is synced every time the session reaches this state.
					SyncDeviceTime();
					
					break;
				case 0:
					// 停止监听
					if (mIsListening) {
						mCamera.stopListening();
						mIsListening=false;
					}
					break;
				}
				break;
			}
			return false;
		}
	});

	String mRootPath;		// 保存路径
	String mRecFileName;	// 录像文件名
	int mScrenWidth, mScreenHeight;	// 手机屏幕宽高

	/**
	 * Flipped on every timer tick while recording, so the indicator is visible on alternate ticks.
	 */
	boolean mFlashFlg=false; //录像图标闪烁

	Timer mTimerVideoRec;
	TimerTaskVideoRec mTimerTaskVideoRec;
	/**
	 * Posts an empty message instead of touching views, because TimerTask.run executes on the
	 * Timer's background thread.
	 */
	class TimerTaskVideoRec extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(WHAT_TIMER_500MS);
		}
	}

	private class ProgressThread extends HiThread {
		@Override
		public void run() {
			while (isRunning) {
				sleep(100);
				Message msg = mHandler.obtainMessage();
				msg.what = -2147483646;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * <图片浏览监听>
	 */
	class PictureScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;
		File[] allFiles;
		private Context context;

		public PictureScanner(Context context, String path) {
			File file = new File(path);
			allFiles = file.listFiles();
			swap(allFiles);
			this.context = context;
			mFile = allFiles[0];
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			context.startActivity(intent);
			mMs.disconnect();
		}

		private void swap(File[] f) {
			int size = f.length;
			for (int i = 0; i < size / 2; i++) {
				File temp = f[i];
				f[i] = f[size - 1 - i];
				f[size - 1 - i] = temp;
			}
		}
	}

	@Override
	public void finish() {
		if (mCamera != null && mCamera.getChipVersion() == 1) {
			if (null != mCamera) {
				Bitmap frame = mCamera.getSnapshot();
			}
		}
		super.finish();
	}
	
	/**
	 * Today's date in the default time zone, formatted as yyyy-MM-dd.
	 */
	public String getTimeForNow() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// 获取当前时间
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		return str;
	}

	RadioGroup mRgPreset1;
	RadioGroup mRgPreset2;
	RadioButton mRbPos0, mRbPos1, mRbPos2, mRbPos3, mRbPos4, mRbPos5, mRbPos6, mRbPos7;

	/**
	 * Whenever a preset button's checked state changes, this clears the opposite group: RbPos0–3
	 * clear mRgPreset2, and RbPos4–7 clear mRgPreset1.
	 */
	CompoundButton.OnCheckedChangeListener mRbListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.RbPos0:
				mRgPreset2.clearCheck();
				break;
			case R.id.RbPos1:
				mRgPreset2.clearCheck();
				break;
			case R.id.RbPos2:
				mRgPreset2.clearCheck();
				break;
			case R.id.RbPos3:
				mRgPreset2.clearCheck();
				break;
			case R.id.RbPos4:
				mRgPreset1.clearCheck();
				break;
			case R.id.RbPos5:
				mRgPreset1.clearCheck();
				break;
			case R.id.RbPos6:
				mRgPreset1.clearCheck();
				break;
			case R.id.RbPos7:
				mRgPreset1.clearCheck();
				break;
			default:
				break;
			}
		}
	};

	private int mSelPresetPos = 0;

	/**
	 * Returns the index of the first checked button in order 0 to 7. If none is checked, it
	 * returns the previously stored index, which is 0 before any selection.
	 */
	int GetSelPresetPos() {
		if (mRbPos0.isChecked())
			mSelPresetPos = 0;
		else if (mRbPos1.isChecked())
			mSelPresetPos = 1;
		else if (mRbPos2.isChecked())
			mSelPresetPos = 2;
		else if (mRbPos3.isChecked())
			mSelPresetPos = 3;
		else if (mRbPos4.isChecked())
			mSelPresetPos = 4;
		else if (mRbPos5.isChecked())
			mSelPresetPos = 5;
		else if (mRbPos6.isChecked())
			mSelPresetPos = 6;
		else if (mRbPos7.isChecked())
			mSelPresetPos = 7;
		return mSelPresetPos;
	}

	/**
	 * Each tap inflates a new popup and rebinds the radio fields to it, so GetSelPresetPos always
	 * reads the most recently opened popup. The window is transparent, focusable and dismissed by
	 * an outside touch.
	 */
	private void ClickPreset(View anchor) {
		// 弹出预置位设置窗口
		View dropView = getLayoutInflater().inflate(R.layout.popview_preset, null, false);
		mPopupWindow = new PopupWindow(dropView);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		int offsetX = HiTools.dip2px(this, 20);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int offsetY = HiTools.dip2px(this, 90);
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		// 实例化View
		mRgPreset1 = (RadioGroup) dropView.findViewById(R.id.RgPreset1);
		mRgPreset2 = (RadioGroup) dropView.findViewById(R.id.RgPreset2);
		mRbPos0 = (RadioButton) dropView.findViewById(R.id.RbPos0);
		mRbPos1 = (RadioButton) dropView.findViewById(R.id.RbPos1);
		mRbPos2 = (RadioButton) dropView.findViewById(R.id.RbPos2);
		mRbPos3 = (RadioButton) dropView.findViewById(R.id.RbPos3);
		mRbPos4 = (RadioButton) dropView.findViewById(R.id.RbPos4);
		mRbPos5 = (RadioButton) dropView.findViewById(R.id.RbPos5);
		mRbPos6 = (RadioButton) dropView.findViewById(R.id.RbPos6);
		mRbPos7 = (RadioButton) dropView.findViewById(R.id.RbPos7);

		mRbPos0.setOnCheckedChangeListener(mRbListener);
		mRbPos1.setOnCheckedChangeListener(mRbListener);
		mRbPos2.setOnCheckedChangeListener(mRbListener);
		mRbPos3.setOnCheckedChangeListener(mRbListener);
		mRbPos4.setOnCheckedChangeListener(mRbListener);
		mRbPos5.setOnCheckedChangeListener(mRbListener);
		mRbPos6.setOnCheckedChangeListener(mRbListener);
		mRbPos7.setOnCheckedChangeListener(mRbListener);

		Button colseBtn = (Button) dropView.findViewById(R.id.btn_preset_set);
		colseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both buttons send command 33027 with the selected index. They differ only in the
				// second argument, 24 for the set button and 23 for the call button, and only the
				// set button shows a toast.
				mCamera.sendIOCtrl(33027,
						HI_P2P_S_PTZ_PRESET.parseContent(0,24,GetSelPresetPos()));				
				HiToast.showToast(IpCameraLiveViewActivity.this, getString(R.string.tips_preset_set_btn));
			}
		});
		
		Button btnPresetMove = (Button) dropView.findViewById(R.id.btn_preset_call);
		btnPresetMove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCamera.sendIOCtrl(33027,
						HI_P2P_S_PTZ_PRESET.parseContent(0,23,GetSelPresetPos()));			
			}
		});
	}

	private OnDismissListener mOnDismissListener = new OnDismissListener() {
		@Override
		public void onDismiss() {
		}
	};

	/**
	 * Does nothing without a camera or when the level already matches the camera. Otherwise it
	 * stores and persists the level, then disconnects. After 500 ms it reconnects only if mCamera
	 * is still the same object, so a camera replaced by onRestart or cleared by onDestroy is not
	 * reconnected.
	 */
	private void SetVideoQuality(int level) {
		if (null == mCamera)
			return;

		int devQuality = mCamera.getVideoQuality();
		if (level == devQuality)
			return;

		// 修改摄像头的质量等级
		mCamera.setVideoQuality(level);
		mCamera.updateInDatabase(this);
		mCamera.disconnect();
		final MyCamera camera = mCamera;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (camera == mCamera)
					camera.connect();
			}
		}, 500);
	}

	// 放大缩小调焦按钮的点击事件
	private void clickZoomFocus(ImageView iv) {
		// 弹出变焦调焦窗口
		View dropView = getLayoutInflater().inflate(R.layout.popview_zoom_focus, null, false);
		mPopupWindow = new PopupWindow(dropView);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		int offsetX = HiTools.dip2px(this, 10);
		int[] location = new int[2];
		iv.getLocationOnScreen(location);
		int offsetY = HiTools.dip2px(this, 90);
		mPopupWindow.showAtLocation(iv, Gravity.NO_GRAVITY, location[0] - offsetX, offsetY - location[1]);

		Button btnZoomIn = (Button) dropView.findViewById(R.id.btn_zoomin);
		btnZoomIn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 9, 0, (short) 50, (short) 10));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 50, (short) 10));
				}
				return false;
			}
		});
		Button btnZoomOut = (Button) dropView.findViewById(R.id.btn_zoomout);
		btnZoomOut.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 10, 0, (short) 50, (short) 10));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 50, (short) 10));
				}
				return false;
			}
		});
		Button btnFocusIn = (Button) dropView.findViewById(R.id.btn_focusin);
		btnFocusIn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 11, 0, (short) 50, (short) 10));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 50, (short) 10));
				}
				return false;
			}
		});
		Button btnFocusOut = (Button) dropView.findViewById(R.id.btn_focusout);
		btnFocusOut.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 12, 0, (short) 50, (short) 10));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCamera.sendIOCtrl(33025,
							HI_P2P_S_PTZ_CTRL.parseContent(0, 0, 0, (short) 50, (short) 10));
				}
				return false;
			}
		});
	}

	/**
	 * Stops early without a camera or a usable SD card. A failed mkdir is only logged, and the
	 * save is still attempted.
	 */
	private void Snapshot() {
		if (mCamera == null)
			return;
		if (!HiTools.isSDCardValid()) {
			Toast.makeText(this, R.string.tips_no_sdcard, Toast.LENGTH_SHORT).show();
			return;
		}

		// 创建目录
		File dir = new File(mRootPath + "/");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				Log.d("TAG", "mkdir 失败" + dir.getAbsolutePath());
			}
		}
		// 创建本地存储的文件
		String fileShort = HiTools.getFileNameWithTime(0);
		String fileLong = dir.getAbsoluteFile() + "/" + fileShort;
		
		// 抓拍的数据是基于非缩放非移动的状态
		Bitmap frame = null;
		if (mCamera != null)
			frame = mCamera.getSnapshot();

		Log.d("TAG", "frame=" + frame + " file=" + fileLong);
		// 保存抓拍的数据
		if (frame != null && HiTools.saveImage(fileLong, frame)) {
			// 通知相册
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse("file://" + fileLong);
			intent.setData(uri);
			sendBroadcast(intent);

			ToastUtils.showToast(this, "照片已经保存:"+fileLong);
		} else {
			Toast.makeText(this, R.string.tips_snapshot_failed, Toast.LENGTH_SHORT).show();
		}
	}

	// 保存到手机
	private void SaveToPhone(String fullname, String shortname) {
		try {
			// 保存到相册
			MediaStore.Images.Media.insertImage(getContentResolver(), fullname, shortname, null);			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		// 通知相册
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.parse("file://" + fullname);
		intent.setData(uri);
		sendBroadcast(intent);
	}

	// 启动或停止录像
	private void StartStopVideoRec() {
		if (mRecordingState == RECORDING_STATUS_NONE) {
			mRecordingState = RECORDING_STATUS_LOADING;
			// 创建目录
			File dir = new File(mRootPath + "/");
			if (!dir.exists()) {
				dir.mkdir();
			}

			// 录像
			mRecFileName = dir + "/" + HiTools.getFileNameWithTime(1);
			Log.d("TAG", "5555555555555555"+mRecFileName);
			mCamera.startRecording(mRecFileName);
		} 
		else if (mRecordingState == RECORDING_STATUS_ING) {
			mRecordingState = RECORDING_STATUS_LOADING;
			mCamera.stopRecording();

			// 通知相册
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// Stopping announces the same file that the start branch named.
			Uri uri = Uri.parse("file://" + mRecFileName);
			intent.setData(uri);
			sendBroadcast(intent);

			ToastUtils.showToast(this, "录像已经保存:"+mRecFileName);
		}
	}

	// 设备时间同步
	void SyncDeviceTime()
	{
		// 获取系统的时间
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(System.currentTimeMillis());		
		byte[] data=HI_P2P_S_TIME_PARAM.parseContent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// The time struct goes out first under 28936, then an empty payload under 28935.
		mCamera.sendIOCtrl(28936,data);				
		mCamera.sendIOCtrl(28935,new byte[0]);	
	}
}
