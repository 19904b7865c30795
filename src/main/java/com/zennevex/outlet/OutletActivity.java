/*
 * Runs the control screen for one smart power outlet, identified by the Uid passed in the
 * launching intent. The screen shows four switches, the temperature reading with its allowed
 * range, and a timer icon for each switch, and it lets the user toggle switches, rename them, set
 * the upper temperature limit and open timer screens. While the screen is resumed, a one-second
 * Timer task calls GetParam once more than ten seconds have passed since the last request; each
 * successful reply is stored through OutletDevice. Every asynchronous result (poll, limit save,
 * rename, switch toggle, online status) is posted to mHandler under its own message code, and the
 * views are updated there. mLastUpdateTime, mVisible and the mTimer/mTimerTask1S pair are shared
 * by the lifecycle methods, the timer task and the handler.
 */
package com.zennevex.outlet;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.ifishtank.utils.RangeSeekBar;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Outlet.OutletApi;
import com.daltenix.Outlet.OutletDevice;
import com.daltenix.Utils.OnLineTip;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the click listener for the four switch views and the four timer-icon views registered
 * in ViewInit, and onClick dispatches on the view id.
 */
public class OutletActivity extends Activity implements View.OnClickListener {

    ImageView      mIvSetting;
    TextView mTvTemp=null;//温度
    TextView mTvTempLevel=null;//温度等级，等级分正常，偏高，偏低
    private ValueAnimator tempAnimator;
    private Map<Integer,Animator> animatorMap;

    /**
     * Cached device state. Refresh replaces it from OutletDevice.LoadDevice, and onClick flips its
     * Sw bits before a toggle request is sent.
     */
    private OutletDevice mOutletDevice=null;

    TextView mTvUid;
    TextView mTvTitle;
    private String  mUid;
    Timer           mTimer;
    TimerTask1S     mTimerTask1S;
    /**
     * Time in epoch milliseconds of the last GetParam request. Zero means the next timer tick
     * polls at once and also asks for timer entries.
     */
    long            mLastUpdateTime;

    View mSw0;
    View mSw1;
    View mSw2;
    View mSw3;
    View mLayoutTemp;

    /**
     * Holds the most recent maximum-limit dialog so that handler case 1 can dismiss it once a save
     * succeeds.
     */
    private  AlertDialog Dlg;
    TextView  tipsMax;
    TextView  tipsMin;

    private TextView name1;
    private TextView name2;
    private TextView name3;
    private TextView name4;

    ImageView mIvSwAlarm0,mIvSwAlarm1,mIvSwAlarm2,mIvSwAlarm3;

    /**
     * Rename dialog, which handler case 5 cancels when the upload succeeds.
     */
    AlertDialog      mModifyDlg;

    /**
     * Loading dialog that is shown while a request is in flight and closed by handler cases 0, 1,
     * 5 and 10.
     */
    private LoadingDialog mLoadingDialog;

    Timer            viewTimer;

    List<OutletApi.Sw_Alarm_Entry> mSwAlarmEntryList = new ArrayList<>();

    /**
     * Puts the Uid under the "Uid" extra, which GetIntentData reads back; every device request on
     * this screen uses that value.
     */
    public static Intent BuildIntent(Context ctx, String Uid) {
        Intent intent = new Intent(ctx, OutletActivity.class);
        intent.putExtra("Uid", Uid);
        return intent;
    }

    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
    }

    /**
     * The loading dialog shown here stays up until the first poll reply reaches handler case 0,
     * which closes it whether or not the poll succeeded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet);

        GetIntentData();//获取上个界面传过来的信息
        mOutletDevice = OutletDevice.LoadDevice(mUid);//加载设备信息
        ViewInit();
        mLoadingDialog = new LoadingDialog(this,"加载中,请稍候..");//通信过程中显示加载对话框
        mLoadingDialog.show();

        animatorMap = new HashMap<>();

        mOutletDevice = OutletDevice.LoadDevice(mUid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts polling each time the screen comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Zero makes the first tick, which runs with no delay, send a full request that includes
        // timer entries.
        mLastUpdateTime = 0;//首次查询时连同定时参数一起获取
        mVisible = true;
        // Passing true makes the Timer thread a daemon thread.
        mTimer = new Timer(true);
        mTimerTask1S = new TimerTask1S();
        mTimer.schedule(mTimerTask1S, 0, 1000);
    }

    /**
     * Written by the online-status callback and read by handler case 111.
     */
    private boolean IsOnline=false;
    /**
     * True between onResume and onStop. Handler cases 1 and 10 restart polling only while it is
     * set.
     */
    private boolean mVisible=false;
    @Override
    protected void onStart() {
        super.onStart();
        //检测在线状态
        DevIsOnlineApi.getInstance().checkIsOnline("Outlet", mUid);
        // The callback only stores the flag and posts message 111, so the Uid label is changed on
        // the handler's thread.
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean Online) {
                IsOnline = Online;
                mHandler.sendEmptyMessage(111);
            }
        });
    }

    /**
     * Stops polling and status updates when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();//停止定时器，以免发生冲突
        // Clearing the callback stops further 111 messages after the screen stops.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        // Clearing the flag keeps a late toggle or limit reply from starting a new timer while the
        // screen is stopped.
        mVisible = false;
        release();
        // A running temperature flash is cancelled here, and its cancel listener sets both texts
        // back to gray.
        if (tempAnimator != null) {
            tempAnimator.cancel();
        }
    }

    /**
     * Cancels the polling task and its Timer and nulls both fields. When mTimer is already null it
     * does nothing, so it can be called repeatedly.
     */
    private void release() {
        if (mTimer != null) {
            if (mTimerTask1S != null) {
                mTimerTask1S.cancel();
                mTimerTask1S = null;
            }

            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 处理旧版本固件的定时逻辑，只检查偶数位置的条目
     * @param msgGetParamRsp 参数实体类
     */
    private void oldVersion(OutletApi.MsgGetParamRsp msgGetParamRsp){
        // Checks only the even indices of each channel's entry array. For example, length 8 checks
        // 0, 2, 4 and 6. The icon turns red on the first entry that is valid and enabled, and
        // white when the last even index is reached without a match. An empty array leaves the
        // icon's color unchanged. The same loop runs for each of the four channels.
        for (int i = 0; i <msgGetParamRsp.swAlaram0.SwAlarmEntryArray.length ; i += 2) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram0.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm0.setColorFilter(Color.RED);
                break;
            }
            // Detects the last even index: with length 8, i = 6 gives 8 >= 8, and with length 7, i
            // = 6 gives 8 >= 7.
            if (i+2>=msgGetParamRsp.swAlaram0.SwAlarmEntryArray.length){
                mIvSwAlarm0.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram1.SwAlarmEntryArray.length ; i += 2) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram1.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm1.setColorFilter(Color.RED);
                break;
            }
            if (i+2>=msgGetParamRsp.swAlaram1.SwAlarmEntryArray.length){
                mIvSwAlarm1.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram2.SwAlarmEntryArray.length ; i += 2) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram2.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm2.setColorFilter(Color.RED);
                break;
            }
            if (i+2>=msgGetParamRsp.swAlaram2.SwAlarmEntryArray.length){
                mIvSwAlarm2.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram3.SwAlarmEntryArray.length ; i += 2) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram3.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm3.setColorFilter(Color.RED);
                break;
            }
            if (i+2>=msgGetParamRsp.swAlaram3.SwAlarmEntryArray.length){
                mIvSwAlarm3.setColorFilter(Color.WHITE);
            }

        }
    }
    /**
     * 处理更新后的定时逻辑
     * @param msgGetParamRsp 参数实体类
     */
    private void newVersion(OutletApi.MsgGetParamRsp msgGetParamRsp){
        // Same rule as oldVersion, but every index is checked. The icon turns white only when the
        // final index is reached with no entry that is valid and enabled.
        for (int i = 0; i <msgGetParamRsp.swAlaram0.SwAlarmEntryArray.length ; i++) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram0.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm0.setColorFilter(Color.RED);
                break;
            }
            if (i==(msgGetParamRsp.swAlaram0.SwAlarmEntryArray.length-1)){
                mIvSwAlarm0.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram1.SwAlarmEntryArray.length ; i++) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram1.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm1.setColorFilter(Color.RED);
                break;
            }
            if (i==(msgGetParamRsp.swAlaram1.SwAlarmEntryArray.length-1)){
                mIvSwAlarm1.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram2.SwAlarmEntryArray.length ; i++) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram2.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm2.setColorFilter(Color.RED);
                break;
            }
            if (i==(msgGetParamRsp.swAlaram2.SwAlarmEntryArray.length-1)){
                mIvSwAlarm2.setColorFilter(Color.WHITE);
            }

        }
        for (int i = 0; i <msgGetParamRsp.swAlaram3.SwAlarmEntryArray.length ; i++) {
            OutletApi.Sw_Alarm_Entry entry = msgGetParamRsp.swAlaram3.SwAlarmEntryArray[i];
            if (entry.IsValid()&&entry.CfgEnable){
                mIvSwAlarm3.setColorFilter(Color.RED);
                break;
            }
            if (i==(msgGetParamRsp.swAlaram3.SwAlarmEntryArray.length-1)){
                mIvSwAlarm3.setColorFilter(Color.WHITE);
            }

        }
    }

    //判断界面温度数字颜色及状态，等级，温度文字状态
    private void SetTempAnimator(float temp, float max, float min) {
        // The animator is built once and reused by every later Refresh.
        if (tempAnimator==null){
            Integer startColor = Color.RED;
            Integer endColor = Color.BLACK;
            // Interpolates ARGB colors from red to black. Because it repeats forever in RESTART
            // mode, both texts blink from red to black again and again while it runs.
            tempAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),startColor,endColor);
            tempAnimator.setRepeatCount(ValueAnimator.INFINITE);
            tempAnimator.setRepeatMode(ValueAnimator.RESTART);
            tempAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mTvTemp.setTextColor((Integer) animation.getAnimatedValue());
                    mTvTempLevel.setTextColor((Integer)animation.getAnimatedValue());
                }
            });
            // When the animator ends or is cancelled, both texts return to gray.
            tempAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
        // An in-range reading stops the flash and sets gray directly, which also covers the case
        // where the animator was never started. An out-of-range reading starts the flash.
        if (isNormal(temp,max,min)){
            tempAnimator.cancel();
            mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
            mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
        }else{
            tempAnimator.start();
        }

    }

    /**
     * Does nothing when mOutletDevice is null. Otherwise it reloads the stored device, so values
     * saved by a poll reply replace any local edits to mOutletDevice.
     */
    void Refresh() {
        if (mOutletDevice == null)
            return;
        mOutletDevice = OutletDevice.LoadDevice(mUid);//重新读取该UID设备的信息

        // Names from the device replace the defaults only when its name list is non-empty. Indexes
        // 0 to 3 are read, so a non-empty list is expected to hold four names; the rename path
        // fills four when the list is empty.
        if (mOutletDevice.Dev.getSwNameList().size() > 0) {
            name1.setText("S1." + mOutletDevice.Dev.getSwName(0));
            name2.setText("S2." + mOutletDevice.Dev.getSwName(1));
            name3.setText("S3." + mOutletDevice.Dev.getSwName(2));
            name4.setText("S4." + mOutletDevice.Dev.getSwName(3));
        }

        // Temperatures are stored in tenths of a degree, so a TempMax of 285 is shown as 28.5℃.
        tipsMax.setText("最高限温:" + (float) (mOutletDevice.TempMax/ 10.0)+"℃");
        tipsMin.setText("最低温:" + (float) (mOutletDevice.TempMin/ 10.0)+"℃");
        float temp=(float) (mOutletDevice.Temp / 10.0);
        // A raw reading of 999 tenths or more shows the probe-fault text instead of a number, but
        // the level text and the flash still use the raw value.
        if (temp>=99.9){
            mTvTemp.setText("探头故障!");
        }else{
            mTvTemp.setText(temp+"℃");

        }
        mTvTempLevel.setText(sumLevel((float) (mOutletDevice.Temp / 10.0),(float)(mOutletDevice.TempMax / 10.0),(float)(mOutletDevice.TempMin / 10.0)));
        SetTempAnimator((float) (mOutletDevice.Temp / 10.0),(float)(mOutletDevice.TempMax / 10.0),(float)(mOutletDevice.TempMin / 10.0));
        SwImgChange(mOutletDevice.Sw);
    }
    //判断现在温度和范围的关系
    private boolean isNormal(float temp, float max, float min) {
        // Both bounds are inclusive: with min 26.5 and max 28.5, a reading of 28.5 is normal and
        // 28.6 is not.
        return (!(temp < min) && !(temp > max));
    }

    //判断温度文字状态
    private String sumLevel(float temp, float max, float min) {
        // A max of 0 is treated as no upper limit, so the result can only be low or normal. For
        // example, max 0, min 0 and temp 30 gives normal.
        if (max==0){
            max = Float.MAX_VALUE;
        }
        if (temp<min){
            return "偏低";
        }else if(temp>max){
            return "偏高";
        }else{
            return "正常";
        }
    }

    /**
     * Bit n of i stands for switch n. For example, i = 5 (binary 0101) gives the start background
     * to Sw0 and Sw2 and the stop background to Sw1 and Sw3. Bits above 3 are ignored.
     */
    private void SwImgChange(int i) {
        if ((i & 1) != 0)
            mSw0.setBackgroundResource(R.drawable.btn_start_bg);
        else
            mSw0.setBackgroundResource(R.drawable.btn_stop_bg);

        if ((i & 2) != 0)
            mSw1.setBackgroundResource(R.drawable.btn_start_bg);
        else
            mSw1.setBackgroundResource(R.drawable.btn_stop_bg);

        if ((i & 4) != 0)
            mSw2.setBackgroundResource(R.drawable.btn_start_bg);
        else
            mSw2.setBackgroundResource(R.drawable.btn_stop_bg);


        if ((i & 8) != 0)
            mSw3.setBackgroundResource(R.drawable.btn_start_bg);
        else
            mSw3.setBackgroundResource(R.drawable.btn_stop_bg);
    }

    /**
     * Binds the views and wires the click handlers. The name labels begin with a three-character
     * prefix such as "S1.", and ShowDialog strips that prefix.
     */
    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvTitle = (TextView) findViewById(R.id.TvTitle);
        mTvTitle.setText("智能插排");

        mTvUid = (TextView) findViewById(R.id.TvUid);
        mTvUid.setText("UID: " + mUid);

        tipsMax=(TextView) findViewById(R.id.tips_temp2);
        tipsMin=(TextView) findViewById(R.id.tips_temp1);
        mIvSetting = (ImageView) findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(OutletInfoActivity.BuildIntent(OutletActivity.this, mUid,"Outlet"));
            }
        });

        mTvTemp = (TextView) findViewById(R.id.TvTemp);
        mTvTempLevel=(TextView) findViewById(R.id.TvTempLevel);

        mLayoutTemp = findViewById(R.id.LayoutTemp);
        mLayoutTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the temperature area opens the maximum-limit dialog.
                ShowSetTempMaxDlg();
            }
        });

        name1 = (TextView) findViewById(R.id.sw1_name);
        name2 = (TextView) findViewById(R.id.sw2_name);
        name3 = (TextView) findViewById(R.id.sw3_name);
        name4 = (TextView) findViewById(R.id.sw4_name);

        // Default labels stay in place until Refresh finds names stored on the device.
        name1.setText("S1.灯光1");
        name2.setText("S2.灯光2");
        name3.setText("S3.灯光3");
        name4.setText("S4.灯光4");
        mSw0 = findViewById(R.id.Sw0);
        mSw1 = findViewById(R.id.Sw1);
        mSw2 = findViewById(R.id.Sw2);
        mSw3 = findViewById(R.id.Sw3);
        mIvSwAlarm0 = (ImageView) findViewById(R.id.sw_alarm0);
        mIvSwAlarm1 = (ImageView) findViewById(R.id.sw_alarm1);
        mIvSwAlarm2 = (ImageView) findViewById(R.id.sw_alarm2);
        mIvSwAlarm3 = (ImageView) findViewById(R.id.sw_alarm3);
        mIvSwAlarm0.setOnClickListener(this);
        mIvSwAlarm1.setOnClickListener(this);
        mIvSwAlarm2.setOnClickListener(this);
        mIvSwAlarm3.setOnClickListener(this);
        mSw0.setOnClickListener(this);
        mSw1.setOnClickListener(this);
        mSw2.setOnClickListener(this);
        mSw3.setOnClickListener(this);
    }

    /**
     * Configures the bar and saves only when ParamFlg is 0. For any other value the bar keeps its
     * layout defaults and Save just closes the dialog.
     */
    void ShowRangeModifyDialog(float minTemp, float maxTemp, final int ParamFlg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OutletActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View dialogView = LayoutInflater.from(OutletActivity.this).inflate(R.layout.range_modify, null);
        builder.setView(dialogView);
        final AlertDialog Dlg = builder.create();
        Dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final TextView tvTitle = (TextView) dialogView.findViewById(R.id.Title);
        final RangeSeekBar rangeBar = (RangeSeekBar) dialogView.findViewById(R.id.Range);

        Button BtnSave = (Button) dialogView.findViewById(R.id.BtnSave);
        BtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParamFlg == 0) {
                    // Converts degrees to tenths, and the cast drops the fractional part: 26.57
                    // becomes 265.7 and then 265.
                    mOutletDevice.TempMin = (short) (rangeBar.getSelectedMinValue().floatValue() * 10.0F);
                    mOutletDevice.TempMax = (short) (rangeBar.getSelectedMaxValue().floatValue() * 10.0F);

                    final OutletApi.MsgSetParamCmd Cmd = new OutletApi.MsgSetParamCmd();
                    Cmd.TempMin = mOutletDevice.TempMin;
                    Cmd.TempMax = mOutletDevice.TempMax;
                    mLoadingDialog.show();//保存设置信息时显示加载对话框
                    // The result is posted as message 1, with arg2 carrying TempMin and sendingUid
                    // carrying TempMax; case 1 reads TempMax from sendingUid.
                    OutletApi.getInstance().SetParam(mUid, Cmd, new OutletApi.SetParamRsp() {
                        @Override
                        public void OnResult(String Uid, int Result) {
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = Result;
                            message.arg2 = Cmd.TempMin;
                            message.sendingUid = Cmd.TempMax;
                            mHandler.sendMessage(message);
                        }
                    });
                }
                // The dialog closes right after the request is sent, whatever the result.
                Dlg.cancel();
            }
        });
        Button BtnCancel = (Button) dialogView.findViewById(R.id.BtnCancel);
        BtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dlg.cancel();
            }
        });

        if (ParamFlg == 0) {
            tvTitle.setText("温度范围(℃):");
            // The bar spans 0 to 40℃, and the current limits are preselected.
            rangeBar.setRangeValues(0f, 40f);
            rangeBar.setSelectedMinValue(minTemp);
            rangeBar.setSelectedMaxValue(maxTemp);
        }
        Dlg.show();
    }

    /**
     * The seek bar works in tenths, from 0 to 400 (0.0 to 40.0℃), and starts at the current
     * TempMax. The dialog is kept in Dlg for handler case 1.
     */
    private void ShowSetTempMaxDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_seekbar, null);
        builder.setView(dialogView);
        Dlg = builder.create();
        Dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView dismissImg = (ImageView) dialogView.findViewById(R.id.dialog_dimiss_img);

        final TextView tvTitle = (TextView) dialogView.findViewById(R.id.TvTitle);
        final TextView TvValue = (TextView) dialogView.findViewById(R.id.TvValue);
        final TextView tvMin = (TextView) dialogView.findViewById(R.id.TvMin);
        final TextView tvMax = (TextView) dialogView.findViewById(R.id.TvMax);
        final TextView Tvtip = (TextView) dialogView.findViewById(R.id.use_tip);
        final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.SeekBar);
        seekBar.setMax(400);
        seekBar.setProgress(mOutletDevice.TempMax);
        float realTemp = (float)(mOutletDevice.TempMax)/10;
        TvValue.setText(""+realTemp);
        tvTitle.setText("设置最高限温");
        tvMin.setText("0");
        tvMax.setText("40");
        DecimalFormat df = new DecimalFormat("0.0");
        // The hint shows that the outlet switches on 2.0℃ below the limit and off at the limit; a
        // limit of 28.5 gives on at 26.5 and off at 28.5.
        Tvtip.setText("温控插位\t开通:"+df.format((realTemp-2.0F))+"℃\t\t\t\t关断:"+df.format(realTemp)+"℃");

        Button btnSave = (Button)dialogView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TempMin is always set 20 tenths below TempMax, which matches the hint. Progress
                // 285 gives a max of 285 and a min of 265, and progress 10 gives a min of -10.
                mOutletDevice.TempMax = (short) (seekBar.getProgress());
                mOutletDevice.TempMin=(short) (mOutletDevice.TempMax-20);
                final OutletApi.MsgSetParamCmd Cmd = new OutletApi.MsgSetParamCmd();
                Cmd.TempMin = mOutletDevice.TempMin;
                Cmd.TempMax = mOutletDevice.TempMax;
                mLoadingDialog.show();//保存设置信息时显示加载对话框
                // The dialog stays open until the reply arrives. Case 1 dismisses it on success
                // and shows a toast on failure, leaving it open.
                OutletApi.getInstance().SetParam(mUid, Cmd, new OutletApi.SetParamRsp() {
                    @Override
                    public void OnResult(String Uid, int Result) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = Result;
                        message.arg2 = Cmd.TempMin;
                        message.sendingUid = Cmd.TempMax;
                        mHandler.sendMessage(message);
                    }
                });
            }
        });

        Button btnCancel = (Button)dialogView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dlg.dismiss();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
               DecimalFormat df = new DecimalFormat("0.0");
                // Progress is in tenths, so 285 is shown as 28.5.
                float result = progress/10.0f;
                TvValue.setText(result+"");
                Tvtip.setText("温控插位\t开通:"+df.format((result-2.0F))+"℃\t\t关断:"+df.format(result)+"℃");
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

    /**
     * Builds an updated device record with the new switch name, uploads it, and updates the
     * on-screen label at once without waiting for the reply.
     */
    void ShowModifyNameDialog(final int SwNo, String ModifyName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OutletActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View dialogView = LayoutInflater.from(OutletActivity.this).inflate(R.layout.dialog_layout, null);

        final EditText EtName = (EditText) dialogView.findViewById(R.id.EtName);
        final TextView tvTitle = (TextView) dialogView.findViewById(R.id.TvTitle);
        EtName.setText("" + ModifyName);
        tvTitle.setText("修改名称");
        builder.setView(dialogView);
        dialogView.findViewById(R.id.BtnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Name = EtName.getText().toString();
                // Empty input shows a toast and keeps the dialog open.
                if (TextUtils.isEmpty(Name)) {
                    ToastUtils.showToast(OutletActivity.this, "请输入名称");
                    return;
                }
                DeviceProto.OutletDev.Builder devBuilder = mOutletDevice.Dev.toBuilder();
                // An empty name list is filled with four defaults first, so that setSwName for
                // index 0 to 3 has an entry to replace.
                if (devBuilder.getSwNameList().size() <= 0) {	//设备名列表为空
                    devBuilder.addSwName("灯光1");
                    devBuilder.addSwName("灯光2");
                    devBuilder.addSwName("灯光3");
                    devBuilder.addSwName("灯光4");
                    devBuilder.setSwName(SwNo, Name);
                } else {
                    devBuilder.setSwName(SwNo, Name);
                }
                final DeviceProto.OutletDev Dev = devBuilder.build();

                // The upload carries the device type number, the Uid and the serialized record.
                UserApi.DevItem devItem = new UserApi.DevItem();
                devItem.Type = Dev.getDevType().getNumber();
                Dev.getModel();
                Dev.getVendor();
                devItem.Uid = Dev.getUid();
                devItem.Data = Dev.toByteArray();

                UserApi.getInstance().AddOrUpdateDev(devItem, "Outlet", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int Result, JSONObject Data) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 5;
                        msg.arg1 = Result;
                        mHandler.sendMessage(msg);
                        // Local caches change only on success: every UserInfo entry with a
                        // matching Uid is replaced, and the stored device gets the new record.
                        if (Result == 0) {
                            for (int i=0; i<UserInfo.getInstance().mOutletDevList.size(); i++){
                                if (UserInfo.getInstance().mOutletDevList.get(i).getUid().equals(mOutletDevice.Dev.getUid())){
                                    //保存本地设备列表的相关信息
                                    UserInfo.getInstance().mOutletDevList.set(i,Dev);
                                }
                            }
                            OutletDevice dev = OutletDevice.LoadDevice(mOutletDevice.Dev.getUid());
                            dev.Dev = Dev;
                            OutletDevice.StoreDevice(mOutletDevice.Dev.getUid(), dev);
                        }
                    }
                });

                // The label is taken from OutletDevice's title store rather than the record, and
                // it is set before the server reply arrives.
                OutletDevice.SetSwTitle(mUid, SwNo, EtName.getText().toString());
                // SwNo values 0 to 3 map to name1 through name4; any other value changes no label.
                switch (SwNo) {
                    case 0:
                        name1.setText("S1." + OutletDevice.GetSwTitle(mUid, SwNo));
                        break;

                    case 1:
                        name2.setText("S2." + OutletDevice.GetSwTitle(mUid, SwNo));
                        break;

                    case 2:
                        name3.setText("S3." + OutletDevice.GetSwTitle(mUid, SwNo));
                        break;

                    case 3:
                        name4.setText("S4." + OutletDevice.GetSwTitle(mUid, SwNo));
                        break;
                }

            }
        });

        mModifyDlg = builder.show();
        mModifyDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    void SetSw(int SwNo) {
        mLoadingDialog.show();
        // Polling stops while the toggle is in flight, so a poll reply cannot redraw the switch
        // with its state from before the toggle. The case 10 handler starts a new timer while the
        // screen is visible.
        release();//停止定时器
        // The full Sw value is sent along with a mask for bit SwNo. For example, with Sw 3,
        // tapping Sw2 sends Sw 7 with mask 4.
        final OutletApi.MsgSetParamCmd msgSetParamCmd = new OutletApi.MsgSetParamCmd();
        msgSetParamCmd.Sw = mOutletDevice.Sw;
        msgSetParamCmd.SwMask = (short) (1 << SwNo);
        OutletApi.getInstance().SetParam(mUid, msgSetParamCmd, new OutletApi.SetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result) {
                Message message = new Message();
                message.what = 10;
                message.arg1 = Result;
                message.arg2 = msgSetParamCmd.Sw;
                // The result is posted 500 ms later as message 10, with arg2 holding the Sw value
                // that was sent; case 10 draws the buttons from it.
                mHandler.sendMessageDelayed(message,500);
                Log.d("TAG", "Result="+Result);
            }
        });
    }

    /**
     * A switch's bit is flipped locally before SetSw, because SetSw sends mOutletDevice.Sw.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Sw0:
                // XOR flips only bit 0, so Sw 1 becomes 0 and Sw 0 becomes 1.
                mOutletDevice.Sw ^= 1;
                SetSw(0);
                break;

            case R.id.Sw1:
                mOutletDevice.Sw ^= 2;
                SetSw(1);
                break;

            case R.id.Sw2:
                mOutletDevice.Sw ^= 4;
                SetSw(2);
                break;

            case R.id.Sw3:
                mOutletDevice.Sw ^= 8;
                SetSw(3);
                break;

            case R.id.sw_alarm0://0路灯光定时器
                ShowDialog(0);
                break;

            case R.id.sw_alarm1://1路灯光定时器
                ShowDialog(1);
                break;

            case R.id.sw_alarm2://2路灯光定时器
                ShowDialog(2);
                break;

            case R.id.sw_alarm3://3路灯光定时器
                ShowDialog(3);
                break;

            default:
                break;
        }
    }

    /**
     * Offers a rename action and a timer action for switch SwNo.
     */
    void ShowDialog(final int SwNo) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_check,null , false);
        final AlertDialog dialog = new AlertDialog.Builder(OutletActivity.this).setView(view).create();//显示修改对话框
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        view.findViewById(R.id.change_name).setOnClickListener(new View.OnClickListener() {		//修改名称
            @Override
            public void onClick(View v) {
                String SwName;
                if (SwNo == 0) SwName = name1.getText().toString();
                else if (SwNo == 1) SwName = name2.getText().toString();
                else if (SwNo == 2) SwName = name3.getText().toString();
                else SwName = name4.getText().toString();
                // Removes the three-character label prefix, so "S2.灯光2" becomes "灯光2". A label
                // shorter than three characters would throw StringIndexOutOfBoundsException.
                SwName = SwName.substring(3);
                ShowModifyNameDialog(SwNo, SwName);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.set_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both versions are zero, AlarmActivity opens; otherwise NewAlarmActivity
                // opens. This is the same test handler case 0 uses to choose between oldVersion
                // and newVersion.
                if (mOutletDevice.DevHwVer==0&&mOutletDevice.DevSwVer==0){
                    Intent intent = AlarmActivity.BuildIntent(OutletActivity.this, mUid,SwNo);
                    startActivity(intent);
                }else{
                    Intent intent = NewAlarmActivity.BuildIntent(OutletActivity.this, mUid,SwNo);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager windowManager = this.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width1= displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The width is three quarters of the screen, with integer division first: a width of 1080
        // gives 270 × 3 = 810 pixels.
        dialog.getWindow().setLayout((width1/4    * 3), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //弹出对话框，选择修改名称或定时器设置
    void ShowSetting(final int SwNo) {
        // Builds a list of choices for SwNo values 0 to 7; for any other value Choose stays null.
        AlertDialog.Builder AlertDlg = new AlertDialog.Builder(OutletActivity.this , R.style.CustomAlertDialogBackground);
        AlertDlg.setTitle("请选择你需要的操作");
        String[] Choose = null;

        switch (SwNo) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                Choose = new String[]{"修改名称", "设置定时器"};
                break;
        }
        // No item is preselected (-1), so a tap acts at once and then closes the dialog.
        AlertDlg.setSingleChoiceItems(Choose, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String SwName;
                Intent intent;
                switch (which) {
                    case 0:
                        if (SwNo == 0) SwName = name1.getText().toString();
                        else if (SwNo == 1) SwName = name2.getText().toString();
                        else if (SwNo == 2) SwName = name3.getText().toString();
                        else SwName = name4.getText().toString();
                        // Strips the same prefix as ShowDialog. Any SwNo above 2 reads name4.
                        SwName = SwName.substring(3);
                        ShowModifyNameDialog(SwNo, SwName);
                        break;

                    case 1:
                        if (mOutletDevice.DevHwVer==0&&mOutletDevice.DevSwVer==0){
                            intent = AlarmActivity.BuildIntent(OutletActivity.this, mUid,SwNo);
                            startActivity(intent);
                        }else{
                            intent = NewAlarmActivity.BuildIntent(OutletActivity.this, mUid,SwNo);
                            startActivity(intent);
                        }
                        break;
                }
                dialog.dismiss();
            }
        });

        AlertDlg.show();
    }

    /**
     * Runs every second on the Timer's background thread. It only starts a request, and the reply
     * comes back through mHandler.
     */
    class TimerTask1S extends TimerTask {
        @Override
        public void run() {
            // Polls only after more than 10000 ms have passed. A zero timestamp always passes, so
            // it triggers an immediate full poll that includes timer entries.
            if ((System.currentTimeMillis() - mLastUpdateTime) > 10000) {//10秒没有刷新数据
                if (mLastUpdateTime == 0) {
                    isSetSw = true;
                    GetParam(true);
                } else {
                    isSetSw = false;
                    GetParam(false);
                }
            }
        }
    }

    private boolean isSetSw=false;
    private int times=0;
    /**
     * Asks for switches, temperature, both limits and the device versions on every poll.
     */
    void GetParam(boolean withTimers) {
        // The timestamp is set when the request is sent, so a slow reply does not cause a second
        // request within ten seconds.
        mLastUpdateTime = System.currentTimeMillis();

        OutletApi.MsgGetParamCmd msgGetParamCmd = new OutletApi.MsgGetParamCmd();
        msgGetParamCmd.Sw = true;
        msgGetParamCmd.Temp = true;
        msgGetParamCmd.TempMax = true;
        msgGetParamCmd.TempMin = true;
        // Timer entries are only requested when withTimers is true. Other replies go through the same
        // handler path but skip the icon recoloring guarded by the array check there.
        if (withTimers) {
            msgGetParamCmd.SwAlarm0 = true;
            msgGetParamCmd.SwAlarm1 = true;
            msgGetParamCmd.SwAlarm2 = true;
            msgGetParamCmd.SwAlarm3 = true;
        }
        msgGetParamCmd.DevHwVer = true;
        msgGetParamCmd.DevModel = true;
        msgGetParamCmd.DevSwVer = true;

        times = 1;
        // The reply is stored only when Result is 0, but message 0 is posted either way so that
        // the loading dialog closes.
        OutletApi.getInstance().GetParam(mUid, msgGetParamCmd, new OutletApi.GetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result, OutletApi.MsgGetParamRsp MsgGetParamRsp) {
                if (Result == 0) {
                    OutletDevice.StoreDevice(Uid, MsgGetParamRsp);
                }
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = Result;
                msg.obj = MsgGetParamRsp;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created in a field initializer, so it is bound to the activity's own thread; every view
     * update from a callback goes through it. Returning false lets the Handler's default
     * handleMessage run as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                // Icon colors are updated only when timer entries were returned. The version test
                // reads mOutletDevice before Refresh reloads it.
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {//通信正常
                        OutletApi.MsgGetParamRsp msgGetParamRsp = (OutletApi.MsgGetParamRsp) msg.obj;
                        //根据定时器配置设置图标颜色
                        if (msgGetParamRsp.swAlaram0.SwAlarmEntryArray != null) {
                            //判断设备固件是否是新版本
                            if (mOutletDevice.DevHwVer != 0 || mOutletDevice.DevSwVer != 0) {
                                //当前为新版本固件
                                newVersion(msgGetParamRsp);
                            } else {
                                //当前是旧版本
                                oldVersion(msgGetParamRsp);
                            }
                        }

                        Refresh();//刷新界面
                        times=0;
                    }
                    break;

                // On success, dismisses Dlg and updates the maximum-limit label from sendingUid,
                // which is in tenths: 285 is shown as 28.5℃.
                case 1:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        Dlg.dismiss();
                        tipsMax.setText("最高限温:" + (float) (msg.sendingUid / 10.0)+"℃");
                    } else
                        ToastUtils.showToast(OutletActivity.this, "通信失败");
                    // Any existing timer is cancelled before the new one is scheduled, so only one
                    // polling task runs, and none once the screen has stopped.
                    release();
                    if (mVisible) {
                        mTimer = new Timer();
                        mTimerTask1S = new TimerTask1S();
                        mTimer.schedule(mTimerTask1S, 0, 1000);
                    }
                    break;

                // On success the rename dialog is cancelled; on failure a toast is shown and the
                // dialog stays open.
                case 5:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        mModifyDlg.cancel();
                    } else
                        ToastUtils.showToast(OutletActivity.this, "修改失败");
                    break;

                // On success the buttons are redrawn from the Sw value that was sent. On failure
                // the drawing is left as it was, although mOutletDevice.Sw keeps its flipped bit
                // until the next Refresh reloads it.
                case 10:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        SwImgChange(msg.arg2);
                    } else {
                        ToastUtils.showToast(OutletActivity.this, "操作失败");
                    }
                    // Zero makes the restarted timer send a full poll right away, bringing the
                    // screen back in line with the device.
                    mLastUpdateTime = 0;
                    release();
                    if (mVisible) {
                        mTimer = new Timer();
                        mTimerTask1S = new TimerTask1S();
                        mTimer.schedule(mTimerTask1S, 0, 1000);
                    }
                    break;
                // Shows the Uid, with an offline marker appended when IsOnline is false.
                case 111:
                    if (IsOnline) {
                        mTvUid.setText(mOutletDevice.Dev.getUid() + "");
                    } else {
                        mTvUid.setText(mOutletDevice.Dev.getUid() + "(离线)");
                    }
                    break;
            }
            return false;
        }
    });

}
