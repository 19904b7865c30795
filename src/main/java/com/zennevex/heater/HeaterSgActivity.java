/*
 * Shows the live status of one heater, picked by the uid in the launching intent, and lets the
 * user toggle night mode and set a target temperature. onCreate shows a loading dialog and calls
 * Login, which posts a message; mHandler then marks the session logged in and calls RequestStatus.
 * RequestStatus fetches the device parameters over HTTP and caches them in SharedPreferences under
 * keys made from the uid plus an "Sg_" suffix. On success, mHandler calls RefreshView, which reads
 * the cached values back and renders them. A 500 ms timer, started in onResume and stopped in
 * onPause, makes the warning icons blink and triggers a status poll every 10 seconds. The timer
 * task runs on the Timer's own thread, so it only posts messages and mHandler does the UI work.
 */
package com.zennevex.heater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Heater.HeaterSgApi;
import com.daltenix.Heater.HeaterSgDevice;
import com.daltenix.SharedPreferencesUtil;
import com.daltenix.Utils.OnLineTip;

import java.util.Timer;
import java.util.TimerTask;

public class HeaterSgActivity extends Activity {
    /**
     * Replaced on every RefreshView by the copy that RequestStatus stored. Its TargetTemp and
     * NightMode fields are what the slider dialog and the night button change and send.
     */
    HeaterSgDevice       	mDevice;
    DeviceProto.HeaterDev	mHeaterDev;
    AnimationDrawable 		mAnimationDrawable;
    private LoadingDialog mLoadingDialog;
    ImageView   mIvSetting;
    TextView mTvTitle;
    TextView mTvUid;
    Timer   mTimer;
    TextView    	mTvTemp;          //实时温度
    TextView    	mTvStatus;        //工作状态
    TextView    	mTvTargetTemp;    //目标温度
    ImageView 		mIvWarningFlg0;
    ImageView 		mIvWarningFlg1;
    ImageView 		mIvWarningFlg2;
    ImageView 		mIvWarningFlg3;
    TextView  		mTvWarningFlg4;
    Button  		mBtnWarningFlg0;
    Button  		mBtnWarningFlg1;
    Button  		mBtnWarningFlg2;
    Button  		mBtnWarningFlg3;
    SeekBar     	mSeekBar;
    private Button btn_night;
    ImageView 		mIvHeaterStatus;
    /**
     * These five flags are decoded from bits 0x01 to 0x10 of the cached warning word in
     * RefreshView and read by WarnIconProcess on every timer tick.
     */
    boolean         mIsWarning0 = false;
    boolean         mIsWarning1 = false;
    boolean         mIsWarning2 = false;
    boolean         mIsWarning3 = false;
    boolean         mIsWarning4 = false;
    int             	mRetryCnt = 0;
    boolean         mIsLogined = false;
    /**
     * After the slider is released, this holds the chosen temperature in hundredths of a degree.
     * It is copied to mDevice.TargetTemp only when the dialog is confirmed.
     */
    float mTargetTemp = 30;
    TextView mRealPower;
    private String mUid;
    private TimerTask500Ms 	mTimerTask500Ms;
	/**
	 * Written by the online-check callback and read by handler case 111 to label the uid as
	 * offline or not.
	 */
	private boolean		IsOnline = false;
    /**
     * The "Uid" extra key must match the one GetIntentData reads.
     */
    public static Intent BuildIntent(Context context, String uid) {
        Intent intent = new Intent(context, HeaterSgActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }
    /**
     * Every preference key and API call in this activity is built from mUid, so all of them depend
     * on this extra.
     */
    void GetIntentData() {
        Intent intent = getIntent();
        mUid = intent.getStringExtra("Uid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_sg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//隐藏软键盘
        GetIntentData();
        ViewInit();
        // mDevice is created here so the night button has an object to toggle before the first
        // RefreshView replaces it.
        mDevice = new HeaterSgDevice();
        mHeaterDev = UserInfo.getInstance().GetHeaterDev(mUid);
		mLoadingDialog = new LoadingDialog(this, "请稍候...");
		mLoadingDialog.show();
        // Login only posts a message, so the first status request runs after onCreate has
        // returned.
        Login();
    }
    @Override
    protected void onDestroy() {
        // Clearing this makes case 10000 skip polling if a tick message is still queued after
        // destruction.
        mIsLogined = false;
        if (HeaterSgApi.getInstance().LoginTimer() != null) {
            HeaterSgApi.getInstance().LoginTimer().cancel();
        }
        super.onDestroy();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh Timer is built on each resume because onPause cancels the old one, and a
		// cancelled java.util.Timer cannot schedule again.
		mTimer = new Timer();
		mTimerTask500Ms = new TimerTask500Ms();
		// The first tick fires immediately, then every 500 ms.
		mTimer.schedule(mTimerTask500Ms, 0, 500);
		DevIsOnlineApi.getInstance().checkIsOnline("HeaterSg",mUid);
		// The result arrives through this listener, which stores it and posts 111 so the uid label
		// is changed on the main thread.
		DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
			@Override
			public void getResult(boolean isOnline) {
				IsOnline = isOnline;
				mHandler.sendEmptyMessage(111);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is detached so online results that arrive while paused do not post to this
		// activity.
		DevIsOnlineApi.getInstance().setOnLineTip(null);
		if (mTimer != null) {
			if (mTimerTask500Ms != null) {
				mTimerTask500Ms.cancel();
				mTimerTask500Ms = null;
			}
			mTimer.cancel();
			mTimer = null;
		}
	}
    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRealPower = (TextView) findViewById(R.id.TvRealTimePower);
        mTvTitle = (TextView)findViewById(R.id.TvTitle);
		mTvUid = (TextView)findViewById(R.id.TvUid);
        mIvSetting = (ImageView) findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(HeaterSgInfoActivity.BuildIntent(HeaterSgActivity.this, mUid, "HeaterSg"));
            }
        });
        btn_night = (Button) findViewById(R.id.btn_nightmode);
        btn_night.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XOR flips between 0 and 1, so 0^1 gives 1 and 1^1 gives 0. The button background
                // changes before the device replies, and the reply posts message 22, for which the
                // handler takes no action, so the new look stays whatever the result.
                mDevice.NightMode ^= 1;
                if(mDevice.NightMode==1){
                    mDevice.NightMode=1;
                    btn_night.setBackgroundResource(R.drawable.btn_start_bg);
                }else{
                    mDevice.NightMode=0;
                    btn_night.setBackgroundResource(R.drawable.btn_stop_bg);
                }

                // Only NightMode is filled in, so this request carries just that one setting.
                HeaterSgApi.MsgSetParamCmd cmd = new HeaterSgApi.MsgSetParamCmd();
                cmd.NightMode = mDevice.NightMode;
                HeaterSgApi.getInstance().SetParamHttp(mUid, cmd, new HeaterSgApi.SetParamRsp() {
                    @Override
                    public void OnResult(String uid, int result) {
                        Message message = new Message();
                        message.what = 22;
                        message.arg1 = result;
                        mHandler.sendMessage(message);
                    }
                });


               }
        });
        mIvHeaterStatus = (ImageView)findViewById(R.id.IvHeaterStatus);
        mTvTemp = (TextView)findViewById(R.id.TvTemp);
        mTvStatus = (TextView)findViewById(R.id.TvStatus);
        mTvTargetTemp = (TextView)findViewById(R.id.TvTargetTemp);
        mIvWarningFlg0 = (ImageView)findViewById(R.id.IvWarningFlg0);
        mIvWarningFlg1 = (ImageView)findViewById(R.id.IvWarningFlg1);
        mIvWarningFlg2 = (ImageView)findViewById(R.id.IvWarningFlg2);
        mIvWarningFlg3 = (ImageView)findViewById(R.id.IvWarningFlg3);
        mTvWarningFlg4 = (TextView)findViewById(R.id.WarningFlg4);
        mTvWarningFlg4.setVisibility(View.GONE);
        mBtnWarningFlg0 = (Button) findViewById(R.id.BtnWarningFlg0);
        mBtnWarningFlg1 = (Button) findViewById(R.id.BtnWarningFlg1);
        mBtnWarningFlg2 = (Button) findViewById(R.id.BtnWarningFlg2);
        mBtnWarningFlg3 = (Button) findViewById(R.id.BtnWarningFlg3);
        mSeekBar = (SeekBar) findViewById(R.id.SeekBar);
        // Progress counts tenths of a degree above 15, so 0..190 covers 15.0 to 34.0 ℃.
        mSeekBar.setMax(190);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 125 gives 12.5 + 15 = 27.5 ℃. This also runs when
                // RefreshView sets the progress, so it overwrites the text RefreshView wrote.
                mTvTargetTemp.setText(String.format("设置温度:%.1f℃", progress/10.0f + 15.0));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts to hundredths of a degree, the unit the device uses: progress 125 gives
                // 27.5 × 100 = 2750, and the dialog divides by 100 again to show 27.5.
                mTargetTemp = (float)(seekBar.getProgress()/10.0f + 15.0) * 100;
                ShowDialog(String.format("确定设置温度为:%.1f℃吗", mTargetTemp/100.0f));
            }
        });
    }

    /**
     * arg1 is always 0 here, so case 2 takes its success branch. The retry branch, which calls
     * Login again, is reached only with a non-zero arg1.
     */
    void Login() {
        Message message = new Message();
        message.what = 2;
        message.arg1 = 0;
        mHandler.sendMessage(message);
    }
    @SuppressLint("ResourceType")
    void StartAnimation(int rate) {
        switch (rate) {
            case 0:
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater0);
                break;
            case 1:
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater1);
                break;
            case 2:
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater2);
                break;
            case 3:
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater3);
                break;
        }
        mAnimationDrawable = (AnimationDrawable)mIvHeaterStatus.getDrawable();
        mAnimationDrawable.start();
    }
    @SuppressLint("ResourceAsColor")
	void WarnIconProcess() {
        mTvWarningFlg4.setVisibility(View.GONE);
        if (mIsWarning0) {
            mIvWarningFlg0.setSelected(!mIvWarningFlg0.isSelected());
            mBtnWarningFlg0.setSelected(!mBtnWarningFlg0.isSelected());
        }
        else {
            mIvWarningFlg0.setSelected(false);
            mBtnWarningFlg0.setSelected(false);
        }
        if (mIsWarning1) {
            mIvWarningFlg1.setSelected(!mIvWarningFlg1.isSelected());
            mBtnWarningFlg1.setSelected(!mBtnWarningFlg1.isSelected());
        }
        else {
            mIvWarningFlg1.setSelected(false);
            mBtnWarningFlg1.setSelected(false);
        }
        if (mIsWarning2) {
            mIvWarningFlg2.setSelected(!mIvWarningFlg2.isSelected());
            mBtnWarningFlg2.setSelected(!mBtnWarningFlg2.isSelected());
        }
        else {
            mIvWarningFlg2.setSelected(false);
            mBtnWarningFlg2.setSelected(false);
        }
        if (mIsWarning3) {
            mIvWarningFlg3.setSelected(!mIvWarningFlg3.isSelected());
            mBtnWarningFlg3.setSelected(!mBtnWarningFlg3.isSelected());
        }
        else {
            mIvWarningFlg3.setSelected(false);
            mBtnWarningFlg3.setSelected(false);
        }
        if (mIsWarning4) {
            mTvWarningFlg4.setVisibility(View.VISIBLE);
            mTvWarningFlg4.setTextColor(0xffc90030);
        }
        else {
            mTvWarningFlg4.setVisibility(View.GONE);
            mTvWarningFlg4.setTextColor(Color.WHITE);
        }
    }
    void RefreshView() {
        // LoadDevice returns what RequestStatus saved with StoreDevice, so this only reflects data
        // from a successful status reply.
        mDevice = HeaterSgDevice.LoadDevice(mUid);
        mTvTitle.setText(mDevice.Dev.getName());
		String str = SharedPreferencesUtil.getString(this, mUid+"Sg_NightMode");
		// Only "0" or "1" change the night button's background; any other cached value leaves it
		// as it was.
		if(str.equals("0")){
			btn_night.setBackgroundResource(R.drawable.btn_stop_bg);
		}else if(str.equals("1")){
			btn_night.setBackgroundResource(R.drawable.btn_start_bg);
		}
		// The cached power is divided by 10 for display, so a stored 1234 shows as 123.4 W. A
		// missing key falls back to "0".
		float RealTimePower = Float.parseFloat(SharedPreferencesUtil.getString(this, mUid+"Sg_RealTimePower","0"));
		mRealPower.setText("实时功率："+RealTimePower/10+" W");
		float RealTimeTemp = Float.parseFloat(SharedPreferencesUtil.getString(this, mUid+"Sg_RealTimeTemp","0"));
		// Both temperatures are cached in hundredths of a degree: a stored 2650 is shown as 26.5
		// ℃.
		float TargetTemp = Float.parseFloat(SharedPreferencesUtil.getString(this, mUid+"Sg_TargetTemp","0"));
		mTvTargetTemp.setText("设置温度: "+ TargetTemp / 100.0f+" ℃");
		mTvTemp.setText(String.format("%.1f℃", RealTimeTemp/100.0f));
		// Each bit selects one warning, so a value of 0x05 sets warnings 0 and 2 and clears the
		// rest.
		int WarningFlg = Integer.parseInt(SharedPreferencesUtil.getString(this, mUid+"Sg_WarningFlg","0"));
        if ((WarningFlg & 0x01) != 0) {
            mIsWarning0 = true;
        }
        else {
            mIsWarning0 = false;
        }
        if ((WarningFlg & 0x02) != 0) {
            mIsWarning1 = true;
        }
        else {
            mIsWarning1 = false;
        }
        if ((WarningFlg & 0x04) != 0) {
            mIsWarning2 = true;
        }
        else {
            mIsWarning2 = false;
        }
        if ((WarningFlg & 0x08) != 0) {
            mIsWarning3 = true;
        }
        else {
            mIsWarning3 = false;
        }
        if ((WarningFlg & 0x10) != 0) {
            mIsWarning4 = true;
        }
        else {
            mIsWarning4 = false;
        }
		int workStatus = Integer.parseInt(SharedPreferencesUtil.getString(this, mUid+"Sg_WorkStatus","0"));
        // Status 0..3 picks the label, the colour of the temperature and status texts, and the
        // matching animation. Any other value leaves the previous display unchanged.
        switch (workStatus) {
            case 0:
                mTvStatus.setText("待机模式");
                mTvTemp.setTextColor(Color.WHITE);
                mTvStatus.setTextColor(Color.WHITE);
                StartAnimation(0);
                break;
            case 1:
                mTvStatus.setText("惯性恒温");
                mTvTemp.setTextColor(Color.GREEN);
                mTvStatus.setTextColor(Color.GREEN);
                StartAnimation(1);
                break;
            case 2:
                mTvStatus.setText("变频加热");
                mTvTemp.setTextColor(Color.BLUE);
                mTvStatus.setTextColor(Color.BLUE);
                StartAnimation(2);
                break;
            case 3:
                mTvStatus.setText("极速加热");
                mTvTemp.setTextColor(Color.RED);
                mTvStatus.setTextColor(Color.RED);
                StartAnimation(3);
                break;
        }
        // This is the inverse of the slider mapping: 2750 / 10 = 275, and 275 − 150 = 125. Targets
        // below 1500 (15 ℃) pin the slider at 0. SeekBar clamps values above its 190 maximum.
        if (mDevice.TargetTemp >= 1500) {
            mSeekBar.setProgress((int)(mDevice.TargetTemp/10) - 150);
        }
        else {
            mSeekBar.setProgress(0);
        }
		// Updates the warning icons at once instead of waiting for the next tick.
		mHandler.sendEmptyMessage(500);
    }
    /**
     * Sends only the target temperature. The reply becomes message 0, which re-reads the status on
     * success.
     */
    void Save() {
        HeaterSgApi.MsgSetParamCmd cmd = new HeaterSgApi.MsgSetParamCmd();
        cmd.TargetTemp = mDevice.TargetTemp;
        HeaterSgApi.getInstance().SetParamHttp(mUid, cmd, new HeaterSgApi.SetParamRsp() {
            @Override
            public void OnResult(String uid, int result) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = result;
                mHandler.sendMessage(message);
            }
        });
    }
    /**
     * Asks for seven parameters. On result 0, each non-null field overwrites its cached
     * preference, and fields that come back null keep their previous cached value. NightMode is
     * cached if the reply carries it, even though it is not requested here.
     */
    void RequestStatus() {//发起读取状态的请求
        HeaterSgApi.MsgGetParamCmd cmd = new HeaterSgApi.MsgGetParamCmd();
        cmd.WorkStatus = true;
        cmd.RealTimeTemp = true;
        cmd.TargetTemp = true;
        cmd.WarningFlg = true;
        cmd.RealTimePower = true;
        cmd.TempMax = true;
        cmd.TempMin = true;
        HeaterSgApi.getInstance().GetParamHttp(mUid, cmd, new HeaterSgApi.GetParamRsp() {
            @Override
            public void OnResult(String uid, int result, HeaterSgApi.MsgGetParamRsp param) {
                if (result == 0) {
					Log.d("TAG",""+param.WarningFlg+param.WorkStatus);
					if(param.RealTimeTemp != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_RealTimeTemp",""+param.RealTimeTemp);
					}
					if(param.WorkStatus != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_WorkStatus",""+param.WorkStatus);
					}
					if(param.NightMode != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_NightMode",""+param.NightMode);
					}
					if(param.RealTimePower != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_RealTimePower",""+param.RealTimePower);
					}
					if(param.TargetTemp != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_TargetTemp",""+param.TargetTemp);
					}
					if(param.WorkStatus != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_WorkStatus",""+param.WorkStatus);
					}
					if(param.WarningFlg != null){
						SharedPreferencesUtil.putString(HeaterSgActivity.this,mUid+"Sg_WarningFlg",""+param.WarningFlg);
					}
                    // Saving the reply here lets RefreshView's LoadDevice pick up the new values.
                    HeaterSgDevice.StoreDevice(uid, param);
                }
                // Posted whatever the result. Case 1 closes the loading dialog either way but
                // refreshes the view only on result 0.
                Message message = new Message();
                message.what = 1;
                message.arg1 = result;
                message.obj = param;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * "No" calls RefreshView, which puts the slider back to the stored target. "Yes" commits
     * mTargetTemp and sends it with Save.
     */
    void ShowDialog(String title) {
        final View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        TextView tvTitle = (TextView) view.findViewById(R.id.Title);
        tvTitle.setText(title);
        view.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshView();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDevice.TargetTemp = mTargetTemp;
                Save();
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager windowManager = this.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The dialog width is three quarters of the screen, with integer division before the
        // multiply: a 1080 px screen gives 1080/4*3 = 810 px. Height wraps the content.
        dialog.getWindow().setLayout(metrics.widthPixels/4*3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Created on the main thread, so every message posted from the timer or the API callbacks is
     * handled there. Codes: 0 is the save reply, 1 the status reply, 2 login, 22 the night-mode
     * reply, 111 the online result, 500 the blink tick, 1000 the one-second tick and 10000 the
     * ten-second poll.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 500:
                    WarnIconProcess();
                    break;
                case 22:
                    break;
				case 111:
					mLoadingDialog.close();
					if(IsOnline == true){
						//在线
						mTvUid.setText(""+mUid);
					}else{
						//离线
						mTvUid.setText(""+mUid+"(离线)");
					}
					break;
                case 0:
                    mLoadingDialog.close();
                    if (message.arg1 == 0) {
                        RequestStatus();
                    }
                    // Setting the counter to 8 brings the next poll forward: two more one-second
                    // ticks take it to 10, so a poll follows about 2 s after a save instead of up
                    // to 10 s.
                    mCnt10S = 8;
                    break;
                case 1:
                    mLoadingDialog.close();
                    if (message.arg1 == 0) {
                        RefreshView();
                    }
                    break;
                case 2:
                    if (message.arg1 == 0) {
                        mLoadingDialog.close();
                        mIsLogined = true;
                        RequestStatus();
                    }
                    else {
                        // Re-posts login, which retries without limit until it succeeds.
                        Login();
                    }
                    break;
                case 1000:
                	break;
                case 10000://10S中断
                    // Polling waits until case 2 has marked the session as logged in.
                    if (mIsLogined) {
                        RequestStatus();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    /*********************
     * 首先判断IsOnline的值
     * 然后修改上面的UID的值;
     *
     ********************/
    int mCnt1S = 0;
    /**
     * Counts one-second ticks; the poll fires when it passes 9, which is every tenth second.
     */
    int mCnt10S = 0;
    /**
     * Two 500 ms ticks make one second. On the second tick mCnt1S resets, 1000 is posted and
     * mCnt10S advances; on every tick 500 is posted for the blinking.
     */
    class TimerTask500Ms extends TimerTask {
        @Override
        public void run() {
            mCnt1S++;
            if (mCnt1S > 1) {
                mCnt1S = 0;
                //1秒中断
                mHandler.sendEmptyMessage(1000);
                mCnt10S++;
                if (mCnt10S > 9) {
                    mCnt10S = 0;
                    //10秒中断
                    mHandler.sendEmptyMessage(10000);
                }
            }
			mHandler.sendEmptyMessage(500);
        }
    }
}
