/*
 * Shows one heater's state and lets the user change its target temperature. onCreate reads the
 * device uid from the intent, binds the views and marks the screen logged in through a handler
 * message, which triggers the first status request. While the screen is resumed, a 500 ms timer
 * drives the handler. Each tick blinks the active warning icons, and every ten seconds it asks
 * HeaterApi for fresh parameters, which are stored via HeaterDevice and read back by RefreshView
 * to redraw the screen. Releasing the seek bar opens a confirmation dialog whose Yes button sends
 * the new target and brings the next status poll forward.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Heater.HeaterApi;
import com.daltenix.Heater.HeaterDevice;
import com.daltenix.Utils.OnLineTip;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 温控界面
 */
public class HeaterActivity extends Activity {
    /**
     * Uid of the heater, taken from the "Uid" extra; every load, store and API call here is keyed
     * on it.
     */
    String mUid;
    DeviceProto.HeaterDev mHeaterDev;
    /**
     * Snapshot reloaded by RefreshView from HeaterDevice.LoadDevice; the online-status message and
     * the dialog's Yes button read it, so RefreshView must have run before them.
     */
    HeaterDevice  mDevice;
    // 控件
    TextView mTvTitle,mTvTemp,mTvStatus,mTvTargetTemp,mTvUid;
    SeekBar mSeekBar;
    ImageView mIvSetting,mIvHeaterStatus,mIvWarningFlg0,mIvWarningFlg1,mIvWarningFlg2,mIvWarningFlg3;
    Button mBtnWarningFlg0,mBtnWarningFlg1,mBtnWarningFlg2,mBtnWarningFlg3;
    AnimationDrawable mAnimationDrawable;

    /**
     * One flag per warning bit of WarningFlg, set in RefreshView and read every 500 ms by
     * WarnIconProcess to decide which icon pairs blink.
     */
    boolean mIsWarning0=false;
    boolean mIsWarning1=false;
    boolean mIsWarning2=false;
    boolean mIsWarning3=false;

    /**
     * Stores the uid under the same "Uid" key that GetIntentData reads, so starting this screen
     * through here keeps the keys matched.
     */
    public static Intent BuildIntent(Context context, String uid) {
        Intent it = new Intent(context, HeaterActivity.class);
        it.putExtra("Uid", uid);
        return it;
    }

    void GetIntentData(){
        Intent it =  getIntent();
        mUid = it.getStringExtra("Uid");
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_heater);
        //隐藏输入法窗口，防止页面加载时直接弹出
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        GetIntentData();
        ViewInit();

        mHeaterDev = UserInfo.getInstance().GetHeaterDev(mUid);
        // 创建加载对话框
        mLoadingDialog = new LoadingDialog(this, "请稍候...");

        // Login only posts message 2 with result 0, so the handler marks the screen logged in and
        // requests status right away.
        Login();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes any queued 10000 message skip its status request after the
        // screen is gone.
        mIsLogined = false;

        if (HeaterApi.getInstance().LoginTimer()!=null){
            HeaterApi.getInstance().LoginTimer().cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from stored data first, which also fills mDevice before message 111 can read it.
        RefreshView();
        // A cancelled java.util.Timer cannot be rescheduled, so each resume builds a new timer and
        // task; the first tick runs at once.
        mTimer = new Timer();
        mTimerTask500Ms = new TimerTask500Ms();
        mTimer.schedule(mTimerTask500Ms, 0, 500);

        DevIsOnlineApi.getInstance().checkIsOnline("Heater",mUid);
        // The callback only records the result and posts message 111, so the label change itself
        // happens in the handler.
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean isOnline) {
                IsOnline= isOnline;
                mHandler.sendEmptyMessage(111);
            }
        });
    }
    private boolean IsOnline = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the callback and stops the timer so no blinking or status polling runs while
        // the screen is hidden.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        if(mTimer != null){
            if(mTimerTask500Ms != null){
                mTimerTask500Ms.cancel();
                mTimerTask500Ms = null;
            }
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 定时器
     */
    Timer mTimer;
    TimerTask500Ms mTimerTask500Ms;
    /**
     * Runs on the timer's background thread and only posts messages. mCnt1S makes 1000 fire every
     * second tick, and mCnt10S makes 10000 fire every tenth second. Example: tick 2 resets mCnt1S
     * and sets mCnt10S to 1; tick 20 brings mCnt10S to 10, resets it, and posts a status request.
     */
    class TimerTask500Ms extends TimerTask {
        public void run() {
            mCnt1S++;
            if (mCnt1S>1){
                mCnt1S=0;
                mHandler.sendEmptyMessage(1000);

                mCnt10S++;
                if (mCnt10S>9){
                    mCnt10S=0;
                    mHandler.sendEmptyMessage(10000);
                }
            }
            mHandler.sendEmptyMessage(500);
        }
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvTitle = findViewById(R.id.TvTitle);
        mTvUid = findViewById(R.id.TvUid);
        mIvSetting = findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the settings screen for the same uid with the device type "Heater".
                startActivity(HeaterInfoActivity.BuildIntent(HeaterActivity.this, mUid,"Heater"));
            }
        });
        //找寻控件
        mIvHeaterStatus = findViewById(R.id.IvHeaterStatus);
        mTvTemp = findViewById(R.id.TvTemp);
        mTvStatus = findViewById(R.id.TvStatus);
        mTvTargetTemp = findViewById(R.id.TvTargetTemp);
        mIvWarningFlg0 = findViewById(R.id.IvWarningFlg0);
        mIvWarningFlg1 = findViewById(R.id.IvWarningFlg1);
        mIvWarningFlg2 = findViewById(R.id.IvWarningFlg2);
        mIvWarningFlg3 = findViewById(R.id.IvWarningFlg3);

        mBtnWarningFlg0 = findViewById(R.id.BtnWarningFlg0);
        mBtnWarningFlg1 = findViewById(R.id.BtnWarningFlg1);
        mBtnWarningFlg2 = findViewById(R.id.BtnWarningFlg2);
        mBtnWarningFlg3 = findViewById(R.id.BtnWarningFlg3);

        mSeekBar = findViewById(R.id.SeekBar);
        // Progress 0 to 19 maps to 15 to 34 ℃ by adding 15, e.g. progress 10 shows 25.0℃.
        mSeekBar.setMax(19);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBarLightness, int i, boolean b) {
                mTvTargetTemp.setText(String.format("设置温度:%.1f℃",i+15.0));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBarLightness) {
            }

            // Only the released position goes to confirmation; it waits in mTargetTemp until the
            // dialog's Yes copies it into mDevice.
            @Override public void onStopTrackingTouch(SeekBar seekBarLightness) {
                mTargetTemp = (float) ( seekBarLightness.getProgress()+15.0);
                ShowDialog(String.format("确定设置温度为:%.1f℃吗",mTargetTemp));
            }

        });

    }

    /**
     * Built on the thread that creates the activity, so message handling runs on the main looper,
     * including view updates posted from the timer or API callbacks.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:{
                    mLoadingDialog.close();
                    int nResult = message.arg1;

                    // Setting the ten-second counter to 8 means two more one-second ticks push it
                    // past 9, so a status request follows about two seconds after a save instead
                    // of up to ten.
                    mCnt10S = 8;
                    break;
                }
                case 1:{
                    mLoadingDialog.close();
                    RefreshView();
                    break;
                }
                case 111:{
                    if (IsOnline){
                        mTvUid.setText(""+mDevice.Dev.getUid());
                    }else{
                        mTvUid.setText(mDevice.Dev.getUid()+"(离线)");

                    }
                    break;
                }
                // Result 0 ends the login: the dialog closes, polling is enabled, and 10000 is
                // posted for an immediate first request; any other result calls Login again.
                case 2:{
                    int nResult = message.arg1;
                    if (nResult==0){
                        mLoadingDialog.close();
                        mIsLogined=true;
                        mHandler.sendEmptyMessage(10000);
                    }else{
                        Login();
                    }
                    break;
                }

                // Sent on every 500 ms tick, so an active warning stays on for 500 ms and off for
                // 500 ms.
                case 500:
                    WarnIconProcess();
                    break;
                case 10000:
                    if (mIsLogined){
                        RequestStatus();
                    }
                    break;
                case 1000:{
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Tick counters incremented on the timer thread; the handler's message 0 also resets mCnt10S.
     */
    int mCnt1S=0;
    int mCnt10S=0;


    //加载对话框
    private LoadingDialog mLoadingDialog;

    int mRetryCnt=0;

    //是否已登录
    boolean mIsLogined=false;

    /**
     * 登录
     */
    void Login(){
        Message msg = new Message();
        msg.what=2;
        msg.arg1 =0;
        mHandler.sendMessage(msg);
    }

    /**
     * 启动动画
     * @param nStatus 状态
     */
    @SuppressLint("ResourceType")
    void StartAnimation(int nStatus){
        // The anim_heater drawables are cast to AnimationDrawable and started; a status outside 0
        // to 3 keeps the current image and restarts it.
        switch (nStatus){
            case 0:{
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater0);
                break;
            }
            case 1:{
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater1);
                break;
            }
            case 2:{
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater2);
                break;
            }
            case 3:{
                mIvHeaterStatus.setImageResource(R.drawable.anim_heater3);
                break;
            }
            default:
                break;
        }

        //获取动画对象
        mAnimationDrawable = (AnimationDrawable) mIvHeaterStatus.getDrawable();
        //开始执行动画
        mAnimationDrawable.start();
    }

    /**
     * Each active warning flips the selected state of its icon and button every call, so selector
     * drawables alternate. Inactive warnings are forced back to unselected, so no icon stays lit
     * after its warning clears.
     */
    void WarnIconProcess(){
        if (mIsWarning0){
            mIvWarningFlg0.setSelected(!mIvWarningFlg0.isSelected());
            mBtnWarningFlg0.setSelected(!mBtnWarningFlg0.isSelected());
        }else{
            mIvWarningFlg0.setSelected(false);
            mBtnWarningFlg0.setSelected(false);
        }

        if (mIsWarning1){
            mIvWarningFlg1.setSelected(!mIvWarningFlg1.isSelected());
            mBtnWarningFlg1.setSelected(!mBtnWarningFlg1.isSelected());
        }else{
            mIvWarningFlg1.setSelected(false);
            mBtnWarningFlg1.setSelected(false);
        }

        if (mIsWarning2){
            mIvWarningFlg2.setSelected(!mIvWarningFlg2.isSelected());
            mBtnWarningFlg2.setSelected(!mBtnWarningFlg2.isSelected());
        }else{
            mIvWarningFlg2.setSelected(false);
            mBtnWarningFlg2.setSelected(false);
        }

        if (mIsWarning3){
            mIvWarningFlg3.setSelected(!mIvWarningFlg3.isSelected());
            mBtnWarningFlg3.setSelected(!mBtnWarningFlg3.isSelected());
        }else{
            mIvWarningFlg3.setSelected(false);
            mBtnWarningFlg3.setSelected(false);
        }
    }

    void RefreshView(){
        // Reloads from HeaterDevice each time, so the screen shows what the last successful
        // RequestStatus stored.
        mDevice  = HeaterDevice.LoadDevice(mUid);
        mTvTitle.setText(mDevice.Dev.getName());
        mTvTemp.setText(String.format("%.1f℃", mDevice.RealTimeTemp));
        mTvTargetTemp.setText(String.format("设置温度:%.1f℃",mDevice.TargetTemp));

        Log.d("TAG","mDevice.WarningFlg="+mDevice.WarningFlg);
        // Bits 0 to 3 of WarningFlg select warnings 0 to 3; e.g. 0x05 sets mIsWarning0 and
        // mIsWarning2 and clears the other two.
        if ((mDevice.WarningFlg &0x01)!=0){
            mIsWarning0 = true;
        }else{
            mIsWarning0 = false;
        }

        if ((mDevice.WarningFlg &0x02)!=0){
            mIsWarning1 = true;
        }else{
            mIsWarning1 = false;
        }

        if ((mDevice.WarningFlg &0x04)!=0){
            mIsWarning2 = true;
        }else{
            mIsWarning2 = false;
        }

        if ((mDevice.WarningFlg &0x08)!=0){
            mIsWarning3 = true;
        }else{
            mIsWarning3 = false;
        }

        // Each work status picks a label, a text colour and the matching animation; an unknown
        // value leaves the previous label and colours.
        switch (mDevice.WorkStatus){
            case 0:{
                mTvStatus.setText("待机模式");
                mTvTemp.setTextColor(Color.WHITE);
                mTvStatus.setTextColor(Color.WHITE);
                StartAnimation(0);
                break;
            }
            case 1:{
                mTvStatus.setText("惯性恒温");
                mTvTemp.setTextColor(Color.GREEN);
                mTvStatus.setTextColor(Color.GREEN);
                StartAnimation(1);
                break;
            }
            case 2:{
                mTvStatus.setText("变频加热");
                mTvTemp.setTextColor(Color.BLUE);
                mTvStatus.setTextColor(Color.BLUE);
                StartAnimation(2);
                break;
            }
            case 3:{
                mTvStatus.setText("极速加热");
                mTvTemp.setTextColor(Color.RED);
                mTvStatus.setTextColor(Color.RED);
                StartAnimation(3);
                break;
            }
            default:
                break;
        }

        // Maps the stored target back onto the 15-based bar and truncates, so 27.6 gives progress
        // 12. Targets under 15 pin the bar at 0, and SeekBar clamps anything above 34 to 19.
        if (mDevice.TargetTemp>=15){
            mSeekBar.setProgress((int) (mDevice.TargetTemp)-15);
        }else{
            mSeekBar.setProgress(0);
        }
        WarnIconProcess();
    }

    /**
     * 设置目标参数
     */
    void Save(){
        // Only the target temperature is sent; the callback's result is posted as message 0, which
        // shortens the wait to the next status poll.
        HeaterApi.MsgSetParamCmd cmd = new HeaterApi.MsgSetParamCmd();
        cmd.TargetTemp = mDevice.TargetTemp;
        HeaterApi.getInstance().SetParamHttp(mUid, cmd, new HeaterApi.SetParamRsp() {
            @Override
            public void OnResult(String strUid, int nResult) {
                Message msg = new Message();
                msg.what=0;
                msg.arg1 = nResult;
                mHandler.sendMessage(msg);
            }
        });
    }

    void RequestStatus(){
        HeaterApi.MsgGetParamCmd cmd = new HeaterApi.MsgGetParamCmd();
        // Asks for every field RefreshView shows, plus the range limits.
        cmd.WorkStatus = true;
        cmd.RealTimeTemp = true;
        cmd.TargetTemp = true;
        cmd.WarningFlg = true;
        cmd.MaxTemp = true;
        cmd.MinTemp = true;
        HeaterApi.getInstance().GetParamHttp(mUid, cmd, new HeaterApi.GetParamRsp() {
            @Override 
            public void OnResult(String strUid, int nResult, HeaterApi.MsgGetParamRsp msg) {
                // Only a successful reply is stored, but message 1 is posted either way, so a
                // failure redraws the previously stored values.
                if(nResult == 0){
                    Log.d("TAG", "" + msg.WarningFlg + msg.WorkStatus);
                    HeaterDevice.StoreDevice(strUid, msg);
                }
                Message message = new Message();
                message.what=1;
                message.arg1 =nResult;
                message.obj =msg;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Pending target chosen on the bar; it stays 30 until the user first releases the bar.
     */
    float mTargetTemp=30;

    /**
     * 显示对话框
     *
     * @param title 对话框标题
     */
    void ShowDialog(String title) {
        View dlgView = LayoutInflater.from(HeaterActivity.this).inflate(R.layout.alert_dialog, null, false);
        AlertDialog dialog = new AlertDialog.Builder(HeaterActivity.this).setView(dlgView).create();
        TextView tvTitle = (TextView) dlgView.findViewById(R.id.Title);
        //修改弹出框界面中控件显示的文字
        tvTitle.setText(title);
        dlgView.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                // Cancelling redraws from stored data, which moves the bar back to the device's
                // current target.
                RefreshView();
                dialog.dismiss();
            }
        });

        dlgView.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                // Copies the chosen value into mDevice first, because Save reads the target from
                // there.
                mDevice.TargetTemp = mTargetTemp;
                Save();
                dialog.dismiss();
            }
        });
        dialog.show();
        //自定义弹出框的宽度，为手机屏幕的四分之三宽度
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Window window = dialog.getWindow();
        // The dialog is resized after show(), once its window exists. The width is three quarters
        // of the screen, divided first in integers: 1080 px gives 1080 / 4 * 3 = 810.
        window.setLayout(dm.widthPixels / 4 * 3, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
