/*
 * Shows and controls one wave pump. The screen loads a device model from local storage, draws its
 * power, mode, feed time, linkage, tidal and alarm state, and turns each control into a
 * set-parameter command sent through WavePumpApi. Set commands edit the local model, store it once
 * the device answers with result 0, and post message 0 so the handler reloads from storage and
 * redraws. While the screen is resumed, a 500 ms timer posts message 500 to blink the alarm icons.
 * The same timer also asks for all parameters once more than 10 seconds have passed, and that
 * reply is stored and reloaded the same way.
 */
package com.zennevex.wavepump;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Utils.OnLineTip;
import com.daltenix.WavePump.WavePumpApi;
import com.daltenix.WavePump.WavePumpDevice;
import com.shinelw.library.ColorArcProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the on/off, mode and linkage controls; the other views get their
 * own anonymous listeners in ViewInit.
 */
public class WavePumpActivity extends Activity implements View.OnClickListener
{
	boolean mIsModify = false;
	boolean mSendCmd = false;
	/**
	 * Last answer from the online check; it is written in the DevIsOnlineApi callback and read
	 * when message 111 reaches the handler.
	 */
	private boolean IsOnline = false;
	/**
	 * Device uid taken from the "Uid" extra; every command, load and store is keyed by it.
	 */
	private String mDeviceId;

	TextView mTvTitle;
	TextView mTvUid;
	ImageView mIvSetting;

	TextView mTvCurLevel;
	TextView mTvRealtimePower;
	SeekBar mSeekBar;
	ColorArcProgressBar mSeekBarLevel;


	TextView mTvFeedTime;
	Button mBtnSettingFeedTime;
	ImageView mIvSettingFeedTime;

	ImageView mIvTidalOnOff;

	ImageView mIvOnOff;
	Button mBtnOnOff;
	RelativeLayout mBtnMode1;
	RelativeLayout mBtnMode2;
	RelativeLayout mBtnMode3;
	RelativeLayout mBtnMode4;
	RelativeLayout mBtnMode5;

	TextView mTvMode;


	ImageView mBtnMasterSlave;
	TextView mMasterStext;


	ImageView mIvKeyLock;

	Button mBtnPumpStatus1;
	Button mBtnPumpStatus2;
	Button mBtnPumpStatus3;
	Button mBtnPumpStatus4;
	Button mBtnPumpStatus5;
	ImageView mIvPumpStatus1;
	ImageView mIvPumpStatus2;
	ImageView mIvPumpStatus3;
	ImageView mIvPumpStatus4;
	ImageView mIvPumpStatus5;

	View mLayoutWavePeriod;

	ImageView mIvPropellor;
	ImageView imgmode4;
	ImageView imgmode5;
	/**
	 * Created once by the first SetValueAnimator call in onCreate and kept running for the life of
	 * the activity; later calls only change its duration.
	 */
	ValueAnimator mValueAnimator;

	LoadingDialog mLoadingDialog;

	/**
	 * Local model that Refresh draws. It is replaced from storage on resume and after each result
	 * message 0, and the controls edit it in place before sending their commands.
	 */
	WavePumpDevice mWavePumpDevice;

	/**
	 * Exist only between onResume and onPause; onPause cancels and nulls them and onResume builds
	 * fresh ones.
	 */
	Timer mTimer;
	TimerTask500Ms mTimerTask500Ms;
	/**
	 * Time of the last status request in ms. It starts at 0, so the first timer tick requests at
	 * once, and it is not reset on resume.
	 */
	long mLastUpdateTime = 0;

	DeviceProto.WavePumpDev mWavePumpDev;


	/**
	 * The extra key must match the one read in GetIntentData.
	 */
	public static Intent BuildIntent(Context context , String DeviceId)
	{
		Intent intent = new Intent(context, WavePumpActivity.class);
		intent.putExtra("Uid", DeviceId);
		return intent;
	}

	void GetIntentData()
	{
		mDeviceId = getIntent().getStringExtra("Uid");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wavepump);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		GetIntentData();

		ViewInit();

		this.mWavePumpDev = UserInfo.getInstance().GetWavePumpDev(mDeviceId);

		// 显示提示窗口
		mLoadingDialog = new LoadingDialog(this, "正在加载,请稍候...");
		// Stays up until the handler gets message 111 or 0, both of which close it.
		mLoadingDialog.show();

		// Starts the propeller animator at power 0. That gives a 10,000,000 ms turn, so the
		// propeller is practically still until the first Refresh sets the real speed.
		SetValueAnimator(0);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling stops the infinite animation, so its update listener no longer rotates the
		// propeller view once the activity is gone.
		if(null!=mValueAnimator)
		{
			mValueAnimator.cancel();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads from storage on every resume, so values stored while this screen was paused are
		// shown.
		mWavePumpDevice = WavePumpDevice.LoadDevice(mDeviceId);

		Refresh();

		mTimer = new Timer();
		mTimerTask500Ms = new TimerTask500Ms();
		// The first tick runs at once; with mLastUpdateTime still 0 on the first resume, it sends
		// a status request immediately.
		mTimer.schedule(mTimerTask500Ms,0,500);

		// 查询设备是否在线
		DevIsOnlineApi.getInstance().checkIsOnline("WavePump", mDeviceId);
		// The callback only records the result and posts message 111, leaving the view update to
		// the handler.
		DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip()
		{
			@Override
			public void getResult(boolean isOnline)
			{
				IsOnline = isOnline;
				mHandler.sendEmptyMessage(111);
			}
		});

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing the callback and cancelling the timer stop online results, blink ticks and
		// status requests while the screen is not in front.
		DevIsOnlineApi.getInstance().setOnLineTip(null);
		if(null!=mTimer)
		{
			if(null!=mTimerTask500Ms)
			{
				mTimerTask500Ms.cancel();
				mTimerTask500Ms = null;
			}
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages are
	 * handled on the main looper. Message 111 applies the online result, 0 handles a command or
	 * status result, and 500 advances the alarm blink.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what)
			{
				// 设备是否在线
				case 111:
				{
					mLoadingDialog.close();
					// When offline, the uid is shown with a suffix; both branches close the
					// loading dialog first.
					if (IsOnline)
					{
						mTvUid.setText("" + mWavePumpDevice.Dev.getUid());
					} else
					{
						mTvUid.setText("" + mWavePumpDevice.Dev.getUid()+"(离线)");
					}
				}
				break;

				case 0:
				{

						mLoadingDialog.close();
						// Only result 0 reloads, which is how a stored GetParam reply or a stored
						// set command reaches the screen. On a non-zero result, any value a
						// control already wrote into the local model stays until the next reload.
						if (0 == msg.arg1)
						{
							mWavePumpDevice =  WavePumpDevice.LoadDevice(mDeviceId);
							Refresh();

						}
				}
				break;

				case 500:
				{
					WarnIconProcess();
				}
				break;

				default:
					break;
			}

				// Returning false lets the Handler also run its own handleMessage, which does
				// nothing for this plain Handler.
				return false;
		}
	});


	/**
	 * Binds every view and listener. It is called once from onCreate, before any Refresh, which
	 * needs all these fields set.
	 */
	void ViewInit()
	{
		mTvTitle = findViewById(R.id.TvTitle);
		mTvUid = findViewById(R.id.TvUid);
		mIvPropellor = findViewById(R.id.IvPropellor);
		imgmode5= findViewById(R.id.img_mode5);
		imgmode4= findViewById(R.id.img_mode4);

		mIvSetting = findViewById(R.id.IvSetting);
		mIvSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startActivity(WavePumpInfoActivity.BuildIntent(WavePumpActivity.this,mDeviceId, "WavePump"));
			}
		});

		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		mTvCurLevel = findViewById(R.id.TvCurLevel);
		mTvRealtimePower =  findViewById(R.id.TvRealTimePower);
		mSeekBar = findViewById(R.id.SeekBar);
		// Progress 0..99 stands for power levels 1..100: every read adds 1 and Refresh writes
		// Power-1. For example, progress 49 shows and sends 50.
		mSeekBar.setMax(99);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only updates the label while dragging; the command goes out when the touch ends.
				mTvCurLevel.setText(""+(progress+1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mTvCurLevel.setText(""+(seekBar.getProgress()+1));

				WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
				// Levels up to 100 fit in a byte without changing sign.
				Cmd.Power = (byte) (seekBar.getProgress()+1);

				// Unlike the other controls, power is written into the local model only after a 0
				// result, then stored. The result message reloads and redraws either way.
				WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
					@Override
					public void OnResult(String Uid, int Result)
					{
						if(0==Result)
						{
							WavePumpActivity.this.mWavePumpDevice.Power = (short)Cmd.Power.byteValue();
							WavePumpDevice.StoreDevice(Uid,WavePumpActivity.this.mWavePumpDevice);
						}
						Message message = new Message();
						message.what=0;
						message.arg1=Result;
						mHandler.sendMessage(message);
					}
				});

				mSendCmd = true;
			}
		});


		mSeekBarLevel = findViewById(R.id.SeekBarCurLevel);;
		// The arc control mirrors the linear seek bar with the same 0..99 to 1..100 mapping;
		// Refresh sets both together.
		mSeekBarLevel.setMaxValues(99);
		mSeekBarLevel.setOnSeekArcChangeListener(new ColorArcProgressBar.OnSeekArcChangeListener() {
			@Override
			public void onProgressChanged(ColorArcProgressBar seekArc, int i, boolean b) {
				mTvCurLevel.setText(""+(1+(int)seekArc.getCurrentValues()));
			}

			@Override
			public void onStartTrackingTouch(ColorArcProgressBar seekArc) {

			}

			@Override
			public void onStopTrackingTouch(ColorArcProgressBar seekArc) {

				mTvCurLevel.setText(""+(1+(int)seekArc.getCurrentValues()));

				WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
				// Both the label and this cast drop the fraction. For a current value of 49.7, the
				// label shows 50 and the command sends 50.
				Cmd.Power = (byte) (1+seekArc.getCurrentValues());

				WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
					@Override
					public void OnResult(String Uid, int Result)
					{
						if(0==Result)
						{
							WavePumpActivity.this.mWavePumpDevice.Power = (short)Cmd.Power.byteValue();
							WavePumpDevice.StoreDevice(Uid,WavePumpActivity.this.mWavePumpDevice);
						}
						Message message = new Message();
						message.what=0;
						message.arg1=Result;
						mHandler.sendMessage(message);
					}
				});

				mSendCmd = true;

			}
		});


		mTvFeedTime = findViewById(R.id.TvFeedTime);
		mBtnSettingFeedTime = findViewById(R.id.BtnSettingFeedTime);
		mBtnSettingFeedTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetFeedTime();
			}
		});

		mIvSettingFeedTime =  findViewById(R.id.IvSettingFeedTime);
		mIvSettingFeedTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetFeedTime();
			}
		});

		mIvTidalOnOff = (ImageView) findViewById(R.id.IvTidalOnOff);
		mIvTidalOnOff.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the tidal flag and its icon before sending, so the icon changes at once;
				// the flag is stored only after a 0 result.
				if(0==mWavePumpDevice.TidalFlg)
				{
					mWavePumpDevice.TidalFlg = 1;
					mIvTidalOnOff.setImageResource(R.drawable.time_flow_r);
				}else
				{
					mWavePumpDevice.TidalFlg = 0;
					mIvTidalOnOff.setImageResource(R.drawable.time_flow_g);
				}

				WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
				Cmd.TidalFlg = mWavePumpDevice.TidalFlg;
				WavePumpApi.getInstance().SetParam(mDeviceId,Cmd,new WavePumpApi.SetParamRsp() {
					@Override
					public void OnResult(String Uid, int Result)
					{
						if(0==Result)
						{
							WavePumpDevice.StoreDevice(Uid,mWavePumpDevice);
						}
						Message message = new Message();
						message.what=0;
						message.arg1=Result;
						mHandler.sendMessage(message);
					}
				});

			}
		});

		mIvOnOff = (ImageView) findViewById(R.id.IvOnOff);
		mIvOnOff.setOnClickListener(this);
		mBtnOnOff = (Button) findViewById(R.id.BtnOnOff);
		mBtnMode1 = (RelativeLayout) findViewById(R.id.BtnMode1);
		mBtnMode2 = (RelativeLayout) findViewById(R.id.BtnMode2);
		mBtnMode3 = (RelativeLayout) findViewById(R.id.BtnMode3);
		mBtnMode4 = (RelativeLayout) findViewById(R.id.BtnMode4);
		mBtnMode5 = (RelativeLayout) findViewById(R.id.BtnMode5);

		mBtnOnOff.setOnClickListener(this);
		mBtnMode1.setOnClickListener(this);
		mBtnMode2.setOnClickListener(this);
		mBtnMode3.setOnClickListener(this);
		mBtnMode4.setOnClickListener(this);
		mBtnMode5.setOnClickListener(this);



		mMasterStext = findViewById(R.id.BtnMasterSlave_tips);
		mBtnMasterSlave = (ImageView) findViewById(R.id.BtnMasterSlave);
		mBtnMasterSlave.setOnClickListener(this);

		mIvKeyLock = (ImageView)findViewById(R.id.IvKeyLock);
		mIvKeyLock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = AlarmActivity.BuildIntent(WavePumpActivity.this , mDeviceId);
				startActivity(intent);
			}
		});
		
		mBtnPumpStatus1 = (Button) findViewById(R.id.BtnPumpStatus1);
		mBtnPumpStatus2 = (Button) findViewById(R.id.BtnPumpStatus2);
		mBtnPumpStatus3 = (Button) findViewById(R.id.BtnPumpStatus3);
		mBtnPumpStatus4 = (Button) findViewById(R.id.BtnPumpStatus4);
		mBtnPumpStatus5 = (Button) findViewById(R.id.BtnPumpStatus5);
		mIvPumpStatus1 = (ImageView) findViewById(R.id.IvPumpStatus1);
		mIvPumpStatus2 = (ImageView) findViewById(R.id.IvPumpStatus2);
		mIvPumpStatus3 = (ImageView) findViewById(R.id.IvPumpStatus3);
		mIvPumpStatus4 = (ImageView) findViewById(R.id.IvPumpStatus4);
		mIvPumpStatus5 = (ImageView) findViewById(R.id.IvPumpStatus5);


		mLayoutWavePeriod =  findViewById(R.id.LayoutWavePeriod);
		mLayoutWavePeriod.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowSeekBarDlg();
			}
		});

	}

	/**
	 * Every branch ends in Refresh, so a mode or linkage change shows before the device answers.
	 * In the on/off case while running, the redraw happens before the confirm dialog is answered,
	 * and the change comes later through ShowDialog.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.IvOnOff:
			case R.id.BtnOnOff:
			{
				// A running pump (any non-zero mode) needs confirmation before turning off; a
				// stopped one starts at once.
				if(0!=mWavePumpDevice.Mode )
				{
					ShowDialog("您确定要关闭环流泵吗?");
				}else
				{
					OnOff();
				}
			}
			break;

			case R.id.BtnMode1:
				SetMode((byte)1);
				break;

			// Button 2 sends mode 3 and button 3 sends mode 2. Refresh uses the same crossing,
			// highlighting mBtnMode2 for mode 3 and mBtnMode3 for mode 2.
			case R.id.BtnMode2:
				SetMode((byte)3);
				break;

			case R.id.BtnMode3:
				SetMode((byte)2);
				break;

			case R.id.BtnMode4:
				SetMode((byte)4);
				break;
			case R.id.BtnMode5:
				SetMode((byte)5);
				break;
			case R.id.BtnMasterSlave:
				SetMasterSlave();
				break;

			default:
				break;
		}

		Refresh();

	}

	/**
	 * Toggles between off (mode 0) and mode 1, so turning the pump back on starts mode 1 whatever
	 * mode it ran before. The new mode is stored only on a 0 result.
	 */
	void OnOff()
	{
		if(0==mWavePumpDevice.Mode)
		{
			mWavePumpDevice.Mode = 1;
		}else
		{
			mWavePumpDevice.Mode = 0;
		}

		WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
		Cmd.Mode = mWavePumpDevice.Mode;
		WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
			@Override
			public void OnResult(String Uid, int Result)
			{
				if(0==Result)
				{
					WavePumpDevice.StoreDevice(Uid,mWavePumpDevice);
				}
				Message message = new Message();
				message.what=0;
				message.arg1=Result;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Offers five choices whose positions map to 0, 15, 30, 45 and 60 minutes, where 0 stops
	 * feeding.
	 */
	void SetFeedTime()
	{
		String[] items = {"停止喂食", "15分钟", "30分钟", "45分钟","60分钟"};
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
		alertBuilder.setIcon(R.drawable.ic_launcher).setTitle("请选择喂食时间").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						SetFeedTime((byte)0);
						break;
					case 1:
						SetFeedTime((byte)15);
						break;
					case 2:
						SetFeedTime((byte)30);
						break;
					case 3:
						SetFeedTime((byte)45);
						break;
					case 4:
						SetFeedTime((byte)60);
						break;
					default:
						break;
				}
			}
		});
		alertBuilder.create().show();
	}

	/**
	 * Redraws every control from mWavePumpDevice and resets the propeller speed. It needs both
	 * ViewInit and a loaded model, and it runs after each reload, each click and each confirmed
	 * on/off.
	 */
	void Refresh()
	{

		mTvTitle.setText(mWavePumpDevice.Dev.getName());
		mTvUid.setText(mWavePumpDevice.Dev.getUid());


		// A feed time of 0 hides the label with INVISIBLE, which keeps its space in the layout.
		if(mWavePumpDevice.FeedTime>0)
		{
			mIvSettingFeedTime.setImageResource(R.drawable.feed__time_on);
			mTvFeedTime.setText("喂食时间: "+mWavePumpDevice.FeedTime +" 分钟");
			mTvFeedTime.setVisibility(View.VISIBLE);
		}else
		{
			mIvSettingFeedTime.setImageResource(R.drawable.feed__time_off);
			mTvFeedTime.setVisibility(View.INVISIBLE);
		}

		// Values other than 0, 1 and 2 leave the text and icon as they were.
		if(0==mWavePumpDevice.MasterSlave)
		{
			mMasterStext.setText("   主设备   ");
			mBtnMasterSlave.setImageResource (R.drawable.mode_minor);
		}
		else if(1==mWavePumpDevice.MasterSlave)
		{
			mMasterStext.setText("   从设备   ");
			mBtnMasterSlave.setImageResource (R.drawable.mode_main);
		}
		else if(2==mWavePumpDevice.MasterSlave)
		{
			mMasterStext.setText("   不联动   ");
			mBtnMasterSlave.setImageResource (R.drawable.main_minor);
		}


		if(0==mWavePumpDevice.TidalFlg)
		{
			mIvTidalOnOff.setImageResource(R.drawable.time_flow_g);
		}else
		{
			mIvTidalOnOff.setImageResource(R.drawable.time_flow_r);
		}

		// All mode highlights are cleared first so that only the current mode's is set below.
		// Modes 4 and 5 use the imgmode views instead of the button backgrounds, and a mode
		// outside 0..5 leaves every highlight cleared.
		mIvOnOff.setImageResource(R.drawable.center_bg_sel);
		mBtnMode1.setBackgroundResource(R.color.transparent);
		mBtnMode2.setBackgroundResource(R.color.transparent);
		mBtnMode3.setBackgroundResource(R.color.transparent);
		imgmode4.setBackgroundResource(R.color.transparent);
		imgmode5.setBackgroundResource(R.color.transparent);


		switch (mWavePumpDevice.Mode)
		{
			case 0:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg_sel);
				mBtnOnOff.setText("关闭");
				imgmode4.setVisibility(View.GONE);
				imgmode5.setVisibility(View.GONE);

			}
			break;

			case 1:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg);
				mBtnMode1.setBackgroundResource(R.drawable.btn_mode_bg1);
				mBtnOnOff.setText("启动");
				imgmode4.setVisibility(View.GONE);
				imgmode5.setVisibility(View.GONE);
			}
			break;
			case 2:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg);
				mBtnMode3.setBackgroundResource(R.drawable.btn_mode_bg2);
				mBtnOnOff.setText("启动");
				imgmode4.setVisibility(View.GONE);
				imgmode5.setVisibility(View.GONE);

			}
			break;
			case 3:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg);
				mBtnMode2.setBackgroundResource(R.drawable.btn_mode_bg3);
				mBtnOnOff.setText("启动");
				imgmode4.setVisibility(View.GONE);
				imgmode5.setVisibility(View.GONE);
			}
			break;
			case 4:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg);
				imgmode4.setVisibility(View.VISIBLE);
				imgmode5.setVisibility(View.GONE);
				imgmode4.setBackgroundResource(R.drawable.btn_mode_bg4);
				mBtnOnOff.setText("启动");
			}
			break;
			case 5:
			{
				mIvOnOff.setImageResource(R.drawable.center_bg);
				imgmode4.setVisibility(View.GONE);
				imgmode5.setVisibility(View.VISIBLE);
				imgmode5.setBackgroundResource(R.drawable.btn_mode_bg4);
				mBtnOnOff.setText("启动");
			}
			break;
		}

		// Power 1..100 becomes progress 0..99. A power of 0 asks for progress -1, which SeekBar
		// clamps to its minimum, while the label shows 0.
		mSeekBar.setProgress(mWavePumpDevice.Power-1);
		mSeekBarLevel.setCurrentValues(mWavePumpDevice.Power-1);
		mTvCurLevel.setText(""+mWavePumpDevice.Power);

		// Propeller speed follows power; SetValueAnimator turns it into a turn duration.
		SetValueAnimator(mWavePumpDevice.Power);

        // Also advances the alarm blink by one step, on top of the 500 ms ticks.
        WarnIconProcess();
	}

	/**
	 * Writes the new mode into the model before sending, so the Refresh in onClick already shows
	 * it; the model is stored only on a 0 result.
	 */
	void SetMode(byte SetMode)
	{
		mWavePumpDevice.Mode = SetMode;
		WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
		Cmd.Mode = mWavePumpDevice.Mode;
		WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
			@Override
			public void OnResult(String Uid, int Result)
			{
				if(0==Result)
				{
					WavePumpDevice.StoreDevice(Uid,mWavePumpDevice);
				}
				Message message = new Message();
				message.what=0;
				message.arg1=Result;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Cycles linkage 0 -> 1 -> 2 -> 0; any other value is sent unchanged.
	 */
	void SetMasterSlave()
	{
		if(0==mWavePumpDevice.MasterSlave)
		{
			mWavePumpDevice.MasterSlave = 1;
		}
		else if(1==mWavePumpDevice.MasterSlave)
		{
			mWavePumpDevice.MasterSlave = 2;
		}
		else if(2==mWavePumpDevice.MasterSlave)
		{
			mWavePumpDevice.MasterSlave = 0;
		}

		WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
		Cmd.MasterSlave = mWavePumpDevice.MasterSlave;
		WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
			@Override
			public void OnResult(String Uid, int Result)
			{
				if(0==Result)
				{
					WavePumpDevice.StoreDevice(Uid,mWavePumpDevice);
				}
				Message message = new Message();
				message.what=0;
				message.arg1=Result;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Same pattern as SetMode: the model takes the value at once, and storage takes it only after
	 * a 0 result.
	 */
	void SetFeedTime(byte FeedTime)
	{
		mWavePumpDevice.FeedTime = FeedTime;

		WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
		Cmd.FeedTime = mWavePumpDevice.FeedTime;
		WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
			@Override
			public void OnResult(String Uid, int Result)
			{
				if(0==Result)
				{
					WavePumpDevice.StoreDevice(Uid,mWavePumpDevice);
				}
				Message message = new Message();
				message.what=0;
				message.arg1=Result;
				mHandler.sendMessage(message);
			}
		});

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sets the time of one full 0..360 turn to 50000/Power ms. For example, power 50 gives 1000 ms
	 * and power 100 gives 500 ms. Power 0 gives 10,000,000 ms, so the propeller barely moves and
	 * no division by zero happens.
	 */
	void SetValueAnimator(final int Power)
	{
		int Duration = (0==Power?10000000:50000/Power);
		// Only the first call builds and starts the animator; later calls change the duration on
		// the running one.
		if(null==mValueAnimator)
		{
			mValueAnimator = ValueAnimator.ofInt(0,360);
			mValueAnimator.setDuration(Duration);
			mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
			mValueAnimator.setInterpolator(new LinearInterpolator());
			mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					int value = (Integer) animation.getAnimatedValue();
					// Rotation runs from 0 to 360 degrees linearly and restarts, giving a constant
					// speed.
					mIvPropellor.setRotation(value);
				}
			});

			mValueAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			});
			mValueAnimator.start();
		}else
		{
			mValueAnimator.setDuration(Duration);
		}

	}

	/**
	 * Runs on the Timer thread, so it only posts message 500 and starts status requests; all view
	 * work happens in the handler.
	 */
	class TimerTask500Ms extends TimerTask
	{
		@Override
		public void run()
		{
			mHandler.sendEmptyMessage(500);

			// With ticks every 500 ms and a 10,000 ms threshold, a request goes out on the first
			// tick after more than 10 s, roughly every 10.5 s.
			if(System.currentTimeMillis() - mLastUpdateTime > 10*1000)
			{
				RequestStatus();
			}

		}
	}

	/**
	 * Asks for every parameter field at once. On a 0 result, the reply is written to storage, and
	 * message 0 makes the handler reload and redraw from there; message.obj carries the reply, but
	 * the handler does not read it.
	 */
	void RequestStatus()
	{
		// 记录本次请求的时间
		mLastUpdateTime = System.currentTimeMillis();

		WavePumpApi.MsgGetParamCmd Cmd = new WavePumpApi.MsgGetParamCmd();
		Cmd.Power = true;
		Cmd.MasterSlave = true;
		Cmd.Mode = true;
		Cmd.FeedTime = true;
		Cmd.PumpStatus = true;
		Cmd.WavePeriod = true;
		Cmd.TidalFlg = true;
		Cmd.RealtimePower = true;
		Cmd.KeyLock = true;
		WavePumpApi.getInstance().GetParam(mDeviceId,Cmd,new WavePumpApi.GetParamRsp() {
			@Override
			public void OnResult(String Uid, int Result, WavePumpApi.MsgGetParamRsp MsgRsp)
			{

				if(0==Result)
				{
					WavePumpDevice.StoreDevice(Uid,MsgRsp);
				}
				Message message = new Message();
				message.what=0;
				message.arg1=Result;
				message.obj = MsgRsp;
				mHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Confirmation dialog shown before turning a running pump off. Only Yes calls OnOff and
	 * redraws; No just dismisses.
	 */
	void ShowDialog(String Text)
	{
		View LayoutCfg = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null, false);
		final AlertDialog dialog = new AlertDialog.Builder(WavePumpActivity.this).setView(LayoutCfg).create(); //这里的this是指Activity的上下文
		((TextView)LayoutCfg.findViewById(R.id.Title)).setText(Text);
		LayoutCfg.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LayoutCfg.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				OnOff();
				Refresh();
				dialog.dismiss();  //移除对话框
			}
		});
		dialog.show();
		//设置对话框的大小
		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Width is three quarters of the screen in pixels, with the division done first: 1080 / 4
		// * 3 = 810.
		dialog.getWindow().setLayout(dm.widthPixels/4*3, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	//报警图标是否显示
	void WarnIconProcess()
	{


		// Runs every 500 ms through message 500 and on each Refresh. For status 1..5 it flips the
		// matching button and icon on each call, so they blink, and clears the other four pairs.
		// Status 0 clears all five, and other values leave them as they were.
		switch (mWavePumpDevice.PumpStatus)
		{
			case 0://无负载
			{
				mBtnPumpStatus1.setSelected(false);
				mBtnPumpStatus2.setSelected(false);
				mBtnPumpStatus3.setSelected(false);
				mBtnPumpStatus4.setSelected(false);
				mBtnPumpStatus5.setSelected(false);

				mIvPumpStatus1.setSelected(false);
				mIvPumpStatus2.setSelected(false);
				mIvPumpStatus3.setSelected(false);
				mIvPumpStatus4.setSelected(false);
				mIvPumpStatus5.setSelected(false);
			}
			break;

			case 1://漏水
			{
				mIvPumpStatus1.setSelected(!mIvPumpStatus1.isSelected());
				mBtnPumpStatus1.setSelected(!mBtnPumpStatus1.isSelected());
				mIvPumpStatus2.setSelected(false);
				mIvPumpStatus3.setSelected(false);
				mIvPumpStatus4.setSelected(false);
				mIvPumpStatus5.setSelected(false);
				mBtnPumpStatus2.setSelected(false);
				mBtnPumpStatus3.setSelected(false);
				mBtnPumpStatus4.setSelected(false);
				mBtnPumpStatus5.setSelected(false);
			}
			break;

			case 2://电机锁定
			{
				mBtnPumpStatus1.setSelected(false);
				mIvPumpStatus2.setSelected(!mIvPumpStatus2.isSelected());
				mBtnPumpStatus2.setSelected(!mBtnPumpStatus2.isSelected());
				mIvPumpStatus1.setSelected(false);
				mIvPumpStatus3.setSelected(false);
				mIvPumpStatus4.setSelected(false);
				mIvPumpStatus5.setSelected(false);
				mBtnPumpStatus3.setSelected(false);
				mBtnPumpStatus4.setSelected(false);
				mBtnPumpStatus5.setSelected(false);
			}
			break;

			case 3://电机电压过高
			{
				mBtnPumpStatus1.setSelected(false);
				mBtnPumpStatus2.setSelected(false);
				mIvPumpStatus3.setSelected(!mIvPumpStatus3.isSelected());
				mBtnPumpStatus3.setSelected(!mBtnPumpStatus3.isSelected());
				mIvPumpStatus1.setSelected(false);
				mIvPumpStatus2.setSelected(false);
				mIvPumpStatus4.setSelected(false);
				mIvPumpStatus5.setSelected(false);
				mBtnPumpStatus4.setSelected(false);
				mBtnPumpStatus5.setSelected(false);
			}
			break;

			case 4://电机电压过低
			{
				mBtnPumpStatus1.setSelected(false);
				mBtnPumpStatus2.setSelected(false);
				mBtnPumpStatus3.setSelected(false);
				mIvPumpStatus4.setSelected(!mIvPumpStatus4.isSelected());
				mBtnPumpStatus4.setSelected(!mBtnPumpStatus4.isSelected());
				mIvPumpStatus1.setSelected(false);
				mIvPumpStatus2.setSelected(false);
				mIvPumpStatus3.setSelected(false);
				mIvPumpStatus5.setSelected(false);
				mBtnPumpStatus5.setSelected(false);
			}
			break;

			case 5://电机功率过大
			{
				mBtnPumpStatus1.setSelected(false);
				mBtnPumpStatus2.setSelected(false);
				mBtnPumpStatus3.setSelected(false);
				mBtnPumpStatus4.setSelected(false);
				mIvPumpStatus5.setSelected(!mIvPumpStatus5.isSelected());
				mBtnPumpStatus5.setSelected(!mBtnPumpStatus5.isSelected());
				mIvPumpStatus1.setSelected(false);
				mIvPumpStatus2.setSelected(false);
				mIvPumpStatus3.setSelected(false);
				mIvPumpStatus4.setSelected(false);
			}
			break;
		}
	}

	/**
	 * Edits the wave period on a 1..100 scale shown as progress + 1. Refresh does not draw the
	 * period, so the dialog reads it from the model each time it opens.
	 */
	void ShowSeekBarDlg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_seekbar, null);
		builder.setView(layout);
		final AlertDialog Dlg = builder.create();

		TextView tvTitle = (TextView)layout.findViewById(R.id.TvTitle);
		TextView TvValue = (TextView)layout.findViewById(R.id.TvValue);
		TextView tvMin = (TextView)layout.findViewById(R.id.TvMin);
		TextView tvMax = (TextView)layout.findViewById(R.id.TvMax);
		SeekBar seekBar = (SeekBar) layout.findViewById(R.id.SeekBar);

		tvTitle.setText("设置周期");
		tvMin.setText("1");
		tvMax.setText("100");
		// The period is shown as progress + 1, matching the save handler below; a period of 30
		// sets progress 29.
		seekBar.setProgress(mWavePumpDevice.WavePeriod-1);
		TvValue.setText(""+mWavePumpDevice.WavePeriod);

		// 保存按钮
		Button btn_save = layout.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WavePumpApi.MsgSetParamCmd Cmd = new WavePumpApi.MsgSetParamCmd();
				// The stored period changes only after the device reports success.
				Cmd.WavePeriod = (byte)(seekBar.getProgress() + 1);

				// This reply posts no message 0, so no reload or Refresh follows. The model and
				// storage are updated on the UI thread, and a failure shows a toast instead.
				WavePumpApi.getInstance().SetParam(mDeviceId, Cmd, new WavePumpApi.SetParamRsp() {
					@Override
					public void OnResult(final String Uid, final int Result)
					{
						WavePumpActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(0==Result)
								{
									WavePumpActivity.this.mWavePumpDevice.WavePeriod = Cmd.WavePeriod;
									WavePumpDevice.StoreDevice(Uid,WavePumpActivity.this.mWavePumpDevice);
								}else
								{
									ToastUtils.showToast(WavePumpActivity.this,"通信失败");
								}
							}
						});


					}
				});
				// Dismissed right after sending, without waiting for the device's answer.
				Dlg.dismiss();
			}
		});

		// 取消按钮
		Button btn_cancel = layout.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dlg.dismiss();
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only updates the label; nothing is sent until Save.
				TvValue.setText(""+(progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {


			}
		});


		Dlg.show();
	}

}
