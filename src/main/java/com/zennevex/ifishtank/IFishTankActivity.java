/*
 * Shows one aquarium controller, picked by the Uid extra: its temperature and pH readings with a
 * range status, and eight on/off switches. Creation starts a login. Each start shows the stored
 * state, fetches fresh parameters, starts a one-second timer that fetches again once more than 10
 * seconds have passed, and checks whether the device is online. Each network or online callback
 * posts a Message to mHandler, which updates the views on the main thread: code 0 is a fetch
 * result, 1 a set result, 2 a login result, 5 a rename result and 111 an online result. Switch
 * taps, range edits and renames change the shared mIFishTankDevice, then send a command built from
 * it.
 */
package com.zennevex.ifishtank;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevex.ifishtank.utils.RangeSeekBar;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.IFishTank.IFishTankApi.GetParamRsp;
import com.daltenix.IFishTank.IFishTankApi.LoginRsp;
import com.daltenix.IFishTank.IFishTankApi.MsgGetParamCmd;
import com.daltenix.IFishTank.IFishTankApi.MsgGetParamRsp;
import com.daltenix.IFishTank.IFishTankApi.MsgLoginCmd;
import com.daltenix.IFishTank.IFishTankApi.MsgSetParamCmd;
import com.daltenix.IFishTank.IFishTankApi.SetParamRsp;
import com.daltenix.IFishTank.IFishTankDevice;
import com.daltenix.SharedPreferencesUtil;
import com.daltenix.Utils.OnLineTip;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IFishTankActivity extends Activity {
    TextView mTvTitle;
    TextView mTvUid;
    /**
     * Reading and status views for temperature and pH; each status view blinks in step with its
     * reading through SetTempAnimator and SetPhAnimator.
     */
    private TextView mTvTempLevel = null;
    private TextView mTvPhLevel = null;
    private TextView mTvTemp = null;
    private TextView mTvPh = null;
    private View mLayoutTemp;
    private View mLayoutPh;

    /**
     * One cell per switch, numbered 0 to 7 in the same order as the device's switch-name list and
     * the switch cases that fill MsgSetParamCmd: lights, heaters, oxygen pump, water pump, then
     * Rfu1 and Rfu2.
     */
    private SwCellView mLight1;
    private SwCellView mLight2;
    private SwCellView mHeater1;
    private SwCellView mHeater2;
    private SwCellView mOxygenPump;
    private SwCellView mWaterPump;
    private SwCellView mRfu1;
    private SwCellView mRfu2;
    /**
     * Created lazily by SetPhAnimator and reused, so each refresh restarts or cancels one animator
     * instead of stacking new ones.
     */
    private ValueAnimator phAnimator;

    /**
     * The Uid extra is the only input to this screen, and GetIntentData reads it back under the
     * same key.
     */
    public static Intent BuildIntent(Context context, String Uid) {
        Intent intent = new Intent(context, IFishTankActivity.class);
        intent.putExtra("Uid", Uid);
        return intent;
    }

    /**
     * Key for loading and storing the device and for every API call made here.
     */
    private String mUid;
    /**
     * Local device state. Refresh replaces it from storage, and the switch, range and rename
     * handlers change it in place before sending their commands.
     */
    private IFishTankDevice mIFishTankDevice = null;
    /**
     * Written by the online callback, then read by message 111, so the value reaches the views
     * through the handler.
     */
    private boolean IsOnline= false;
    /**
     * Must run before the device is loaded, since mUid is null until then.
     */
    void GetIntentData() {
        Intent intent = getIntent();
        mUid = intent.getStringExtra("Uid");
    }

    ImageView mIvSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifishtank);
        GetIntentData();
        mIFishTankDevice = IFishTankDevice.LoadDevice(mUid);
        ViewInit();

        mLoadingDialog = new LoadingDialog(this, "加载中");
        mLoadingDialog.show();
        // startAnimation reads this map, so it can only be used after onCreate.
        animatorMap   = new HashMap<>();
        // Setting this to now keeps the first timer ticks from fetching, since onStart already
        // calls getParam directly.
        mLastUpdateTime = System.currentTimeMillis();

        // The loading dialog stays open until a successful login or any fetch result, either of
        // which closes it.
        Login();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the messages and runnables still queued, including a login retry posted by
        // message 2.
        mHandler.removeCallbacksAndMessages(null);

        // The API singleton's login timer is cancelled, when there is one, together with this
        // screen.
        if(IFishTankApi.getInstance().LoginTimer()!=null){
            IFishTankApi.getInstance().LoginTimer().cancel();
        }
        // Both blink animators repeat without end, so they are cancelled here; their cancel
        // listeners set the text back to gray.
        if (phAnimator != null) {
            phAnimator.cancel();
        }
        if (tempAnimator != null) {
            tempAnimator.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Refresh();

        // A new Timer is made on each start because onStop cancels and drops the old one, and a
        // cancelled java.util.Timer takes no new tasks.
        mTimer = new Timer();
        mTimerTask1S = new TimerTask1S();
        mTimer.schedule(mTimerTask1S,0,1000);

        getParam();

        // The result arrives through the tip set just below, which hands IsOnline to the main
        // thread as message 111.
        DevIsOnlineApi.getInstance().checkIsOnline("Aquarium",mUid);
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean isOnline) {
                IsOnline = isOnline;
                mHandler.sendEmptyMessage(111);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without a tip, online results no longer reach this screen while it is stopped.
        DevIsOnlineApi.getInstance().setOnLineTip(null);

        if(mTimer!=null) {

            // The task and the timer are both cancelled and nulled, so a second onStop finds
            // nothing left to cancel.
            if(mTimerTask1S!=null) {
                mTimerTask1S.cancel();
                mTimerTask1S = null;
            }

            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Temperature counterpart of phAnimator, built lazily by SetTempAnimator.
     */
    private ValueAnimator tempAnimator;

    /**
     * Blinks the pH reading and its status from red to black while the value is outside Min to
     * Max, and shows both in gray otherwise. The animator and its listeners are built on the first
     * call only.
     */
    private void SetPhAnimator(float value, float Max, float Min){
        if (phAnimator == null) {
            Integer startColor = Color.RED;
            Integer endColor = Color.BLACK;
            phAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            // -1 is ValueAnimator.INFINITE, so the blink never ends by itself and only cancel
            // stops it.
            phAnimator.setRepeatCount(-1);
            phAnimator.setRepeatMode(ValueAnimator.RESTART);
            phAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mTvPh.setTextColor((Integer) animation.getAnimatedValue());
                    mTvPhLevel.setTextColor((Integer) animation.getAnimatedValue());
                }
            });

            phAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Android calls onAnimationEnd after onAnimationCancel as well, so both paths
                    // leave the text gray.
                    mTvPh.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvPhLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    mTvPh.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvPhLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        // Gray is also set here, not only in the cancel listener, so the colour is reset whether
        // or not the animator was running.
        if(isNormal(value,Max,Min)) {
            phAnimator.cancel();
            mTvPh.setTextColor(getResources().getColor(R.color.GRAY));
            mTvPhLevel.setTextColor(getResources().getColor(R.color.GRAY));
        }else {
            // Example: pH 9.0 with a range of 6.5 to 8.0 starts the blink; start is called again
            // on each ShowDeviceParams while the value stays out of range.
            phAnimator.start();
        }
    }

    /**
     * Same blink as SetPhAnimator, applied to the temperature reading and its status view.
     */
    private void SetTempAnimator(float value, float Max, float Min){
        if(tempAnimator==null) {
            Integer startColor = Color.RED;
            Integer endColor = Color.BLACK;
            tempAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            tempAnimator.setRepeatCount(-1);
            tempAnimator.setRepeatMode(ValueAnimator.RESTART);
            tempAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mTvTemp.setTextColor((Integer)animation.getAnimatedValue());
                    mTvTempLevel.setTextColor((Integer)animation.getAnimatedValue());
                }
            });

            tempAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
                    mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        // Example: 24 with a range of 22 to 28 is in range, so any blink is cancelled and both
        // views turn gray.
        if(isNormal(value,Max,Min)) {
            tempAnimator.cancel();
            mTvTemp.setTextColor(getResources().getColor(R.color.GRAY));
            mTvTempLevel.setTextColor(getResources().getColor(R.color.GRAY));
        }else {
            tempAnimator.start();
        }
    }

    /**
     * Reloads from storage instead of using mIFishTankDevice, so local edits not yet stored are
     * replaced by the stored state. It runs at each start, after a successful fetch and after a
     * successful rename.
     */
    void Refresh(){
        mIFishTankDevice = IFishTankDevice.LoadDevice(mUid);
        ShowDeviceParams(mIFishTankDevice);
        mTvTitle.setText(mIFishTankDevice.Dev.getName());
    }

    /**
     * Pushes one device state into the views: both readings as text, their range status and blink,
     * each cell's on/off background, and the switch names. A null device changes nothing.
     */
    public void ShowDeviceParams(IFishTankDevice dev){
        if(dev==null){
            return;
        }

        // Float to text gives forms such as 7.2 or 25.0.
        mTvPh.setText(""+dev.Ph);
        mTvTemp.setText(""+dev.Temp);
        // Both sumLevel and isNormal take their arguments as value, Max, Min.
        mTvPhLevel.setText(sumLevel(dev.Ph,dev.PhMax,dev.PhMin));
        SetPhAnimator(dev.Ph,dev.PhMax,dev.PhMin);
        mTvTempLevel.setText(sumLevel(dev.Temp,dev.TempMax,dev.TempMin));
        SetTempAnimator(dev.Temp,dev.TempMax,dev.TempMin);

        // 1 and 0 are the set and clear codes of SetOnOffToggle; code 2, which flips, is used only
        // when a switch is tapped.
        mLight1.SetOnOffToggle(dev.Light1?1:0);
        mLight2.SetOnOffToggle(dev.Light2?1:0);
        mHeater1.SetOnOffToggle((dev.Heater1?1:0));
        mHeater2.SetOnOffToggle((dev.Heater2?1:0));
        mWaterPump.SetOnOffToggle((dev.Pump?1:0));
        mOxygenPump.SetOnOffToggle((dev.OxygenPump?1:0));
        mRfu1.SetOnOffToggle((dev.Rfu1?1:0));
        mRfu2.SetOnOffToggle((dev.Rfu2?1:0));
        // An empty name list shows default names. Otherwise indexes 0 to 7 are read, so a stored
        // list needs eight names, as ShowModifyNameDialog builds when it fills an empty list.
        if(dev.Dev.getSwNameList().size()<=0){
            mLight1.SetName("照明灯1");
            mLight2.SetName("照明灯2");
            mHeater1.SetName("加热棒1");
            mHeater2.SetName("加热棒2");
            mOxygenPump.SetName("氧气泵");
            mWaterPump.SetName("水泵");
            mRfu1.SetName("自定义1");
            mRfu2.SetName("自定义2");
        }else{
            mLight1.SetName(dev.Dev.getSwName(0));
            mLight2.SetName(dev.Dev.getSwName(1));
            mHeater1.SetName(dev.Dev.getSwName(2));
            mHeater2.SetName(dev.Dev.getSwName(3));
            mOxygenPump.SetName(dev.Dev.getSwName(4));
            mWaterPump.SetName(dev.Dev.getSwName(5));
            mRfu1.SetName(dev.Dev.getSwName(6));
            mRfu2.SetName(dev.Dev.getSwName(7));
        }
    }

    /**
     * Blink animators for startAnimation, keyed by view id so each view reuses one animator.
     */
    private Map<Integer, Animator> animatorMap;
    /**
     * Blinks a text view from red to yellow without end. defaultColor is a colour resource id,
     * applied when the blink ends or is cancelled. The first call for an id builds and stores the
     * animator; later calls only start it again.
     */
    public void startAnimation(final TextView view,final Integer defaultColor) {
        ValueAnimator animator = (ValueAnimator) animatorMap.get(view.getId());
        if (animator == null) {
            Integer startColor = Color.RED;
            Integer endColor = Color.YELLOW;
            animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            animator.setRepeatCount(-1);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    view.setTextColor((Integer) animation.getAnimatedValue());
                }
            });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.setTextColor(getResources().getColor(defaultColor));
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setTextColor(getResources().getColor(defaultColor));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            // Stored only after both listeners are attached, so a reused animator already restores
            // the default colour.
            animatorMap.put(view.getId(), animator);
        }

        animator.start();
    }

    /**
     * Looks up and wires every view; it needs setContentView to have run and must come before any
     * Refresh or message handling.
     */
    private void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTvTitle = (TextView) findViewById(R.id.TvTitle);

        mIvSetting = (ImageView)findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same "Aquarium" type string is passed to the online check and to device
                // updates.
                startActivity(IFishTankInfoActivity.BuildIntent(IFishTankActivity.this,mUid, "Aquarium"));
            }
        });

        mTvUid = (TextView) findViewById(R.id.TvUid);
        mTvUid.setText("" + mUid);
        mLayoutTemp = findViewById(R.id.LayoutTemp);
        mLayoutTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag 0 opens the range editor for temperature with the current limits; the pH
                // panel below uses flag 1.
                ShowRangeModifyDialog(mIFishTankDevice.TempMin,mIFishTankDevice.TempMax,0);
            }
        });

        mLayoutPh = findViewById(R.id.LayoutPh);
        mLayoutPh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowRangeModifyDialog(mIFishTankDevice.PhMin,mIFishTankDevice.PhMax,1);
            }
        });

        mTvPh = (TextView) findViewById(R.id.tv_Ph);

        mTvPhLevel = (TextView) findViewById(R.id.tv_ph_level);
        mTvTemp = (TextView) findViewById(R.id.tv_Temp);
        mTvTempLevel = (TextView) findViewById(R.id.tv_Temp_level);


        // The names given here show only until ShowDeviceParams sets the device's own or default
        // names, which the Refresh in onStart does.
        mLight1 = new SwCellView(0, findViewById(R.id.Light1), (TextView) findViewById(R.id.TvLight1),"灯光1");
        mLight2 = new SwCellView(1, findViewById(R.id.Light2), (TextView) findViewById(R.id.TvLight2),"灯光2");
        mHeater1 = new SwCellView(2, findViewById(R.id.Heater1), (TextView) findViewById(R.id.TvHeater1),"加热棒1");
        mHeater2 = new SwCellView(3, findViewById(R.id.Heater2), (TextView) findViewById(R.id.TvHeater2),"加热棒2");
        mOxygenPump = new SwCellView(4, findViewById(R.id.OxygenPump), (TextView) findViewById(R.id.TvOxygenPump),"增氧泵");
        mWaterPump = new SwCellView(5, findViewById(R.id.WaterPump), (TextView) findViewById(R.id.TvWaterPump),"水泵");
        mRfu1 = new SwCellView(6, findViewById(R.id.Rfu1), (TextView) findViewById(R.id.TvRfu1),"自定义1");
        mRfu2 = new SwCellView(7, findViewById(R.id.Rfu2), (TextView) findViewById(R.id.TvRfu2),"自定义2");
    }

    /**
     * The most recent rename dialog, kept so that message 5 can close it only after the server
     * accepts the name.
     */
    AlertDialog mModifyDlg;
    /**
     * Edits a min/max pair: ParamFlg 0 is temperature on a 0 to 40 scale, and 1 is pH on a 0 to 14
     * scale. Save copies the chosen pair into mIFishTankDevice, sends only those two limits and
     * closes the dialog at once; the send result comes back as message 1.
     */
    void ShowRangeModifyDialog(float Min,float Max, final int ParamFlg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View view = LayoutInflater.from(this).inflate(R.layout.range_modify, null);
        builder.setView(view);
        final AlertDialog dlg = builder.create();
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView TvTitle = (TextView) view.findViewById(R.id.Title);
        final RangeSeekBar rangeSeekBar = (RangeSeekBar)view.findViewById(R.id.Range);
        Button btnSave = (Button)view.findViewById(R.id.BtnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (ParamFlg){
                    case 0:
                        // The values come back as Float because setRangeValues below was given
                        // floats.
                        mIFishTankDevice.TempMin = (Float)rangeSeekBar.getSelectedMinValue();
                        mIFishTankDevice.TempMax = (Float)rangeSeekBar.getSelectedMaxValue();
                        // Only the two temperature limits are filled in on this command.
                        MsgSetParamCmd cmd = new MsgSetParamCmd();
                        cmd.TempMin = mIFishTankDevice.TempMin;
                        cmd.TempMax = mIFishTankDevice.TempMax;
                        mLoadingDialog.show();
                        IFishTankApi.getInstance().SetParamHttp(mUid, cmd, new SetParamRsp() {
                            @Override
                            public void OnResult(String err, int result) {
                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = result;
                                mHandler.sendMessage(message);
                            }
                        });
                        break;
                    case 1:
                        mIFishTankDevice.PhMin = (Float)rangeSeekBar.getSelectedMinValue();
                        mIFishTankDevice.PhMax = (Float)rangeSeekBar.getSelectedMaxValue();
                        MsgSetParamCmd cmdPh = new MsgSetParamCmd();
                        cmdPh.PhMin = mIFishTankDevice.PhMin;
                        cmdPh.PhMax = mIFishTankDevice.PhMax;
                        mLoadingDialog.show();
                        IFishTankApi.getInstance().SetParamHttp(mUid, cmdPh, new SetParamRsp() {
                            @Override
                            public void OnResult(String err, int result) {
                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = result;
                                mHandler.sendMessage(message);
                            }
                        });
                        break;
                }
                // Runs right after the request is sent, before any result arrives, so a failure
                // only shows as a toast from message 1.
                dlg.cancel();

            }
        });

        view.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.cancel();
            }
        });

        // Example: limits of 22 to 28 appear as a selection inside the 0 to 40 scale; the scale
        // depends only on ParamFlg.
        switch (ParamFlg){
            case 0:
                TvTitle.setText("温度范围(℃):");
                rangeSeekBar.setRangeValues((float)0,(float)40);
                rangeSeekBar.setSelectedMinValue(Min);
                rangeSeekBar.setSelectedMaxValue(Max);
                break;
            case 1:
                TvTitle.setText("PH值范围:");
                rangeSeekBar.setRangeValues((float)0,(float)14);
                rangeSeekBar.setSelectedMinValue(Min);
                rangeSeekBar.setSelectedMaxValue(Max);
                break;
        }

        dlg.show();
    }

    /**
     * Renames switch ParamFlg, from 0 to 7, in the device record held by the account. The shown
     * name and the locally saved title change at once; the dialog closes only when message 5
     * reports success.
     */
    void ShowModifyNameDialog(final SwCellView sw,final int ParamFlg){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        final EditText EtName = (EditText)view.findViewById(R.id.EtName);
        TextView TvSw = (TextView)view.findViewById(R.id.TvTitle);
        EtName.setText(sw.mName);
        TvSw.setText("修改名称");
        builder.setView(view);
        final View.OnClickListener listener= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Name = EtName.getText().toString();
                // An empty name shows a toast and leaves the dialog open for another try.
                if(TextUtils.isEmpty(Name)){
                    ToastUtils.showToast(IFishTankActivity.this,"请输入名称");
                    return;
                }

                // The builder starts from the current device record, so every field other than the
                // name list is sent unchanged.
                DeviceProto.IFishTankDev.Builder builder = mIFishTankDevice.Dev.toBuilder();
                // A first rename fills in the same eight default names that ShowDeviceParams falls
                // back on, so the index exists. Example: renaming index 3 on an empty list gives
                // eight names with the fourth replaced.
                if(builder.getSwNameList().size()<=0){
                    builder.addSwName("照明灯1");
                    builder.addSwName("照明灯2");
                    builder.addSwName("加热棒1");
                    builder.addSwName("加热棒2");
                    builder.addSwName("氧气泵");
                    builder.addSwName("水泵");
                    builder.addSwName("自定义1");
                    builder.addSwName("自定义2");
                    builder.setSwName(ParamFlg,Name);
                }else {
                    builder.setSwName(ParamFlg, Name);
                }
                final DeviceProto.IFishTankDev dev = builder.build();
                // The account update carries the type number, the uid and the serialized record.
                UserApi.DevItem devItem = new UserApi.DevItem();
                devItem.Type = dev.getDevType().getNumber();
                devItem.Uid = dev.getUid();
                devItem.Data =dev.toByteArray();
                // The result is posted as message 5. On success the account's cached device list
                // and the stored device also take the new record.
                UserApi.getInstance().AddOrUpdateDev(devItem, "Aquarium", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int Result, JSONObject jsonObject) {
                        Message msg = mHandler.obtainMessage();
                        msg.what  =5;
                        msg.arg1 = Result;
                        mHandler.sendMessage(msg);
                        if(Result==0) {
                            // Every cached entry with this uid is replaced, not only the first
                            // one.
                            for (int i = 0; i < UserInfo.getInstance().mIFishTankDevList.size(); i++) {
                                if (UserInfo.getInstance().mIFishTankDevList.get(i).getUid().equals(mIFishTankDevice.Dev.getUid())) {
                                    UserInfo.getInstance().mIFishTankDevList.set(i,dev);
                                }
                            }

                            // The stored device is reloaded and only its record is swapped, so its
                            // stored readings and switch states stay as they were.
                            IFishTankDevice ifishTankDevice = IFishTankDevice.LoadDevice(mIFishTankDevice.Dev.getUid());
                            ifishTankDevice.Dev = dev;
                            IFishTankDevice.StoreDevice(mIFishTankDevice.Dev.getUid(),ifishTankDevice);
                        }
                    }
                });
                // Runs before the server answers, so on failure the new name still shows and stays
                // saved as the switch title.
                sw.SetName(Name);
                IFishTankDevice.SetSwTitle(mUid, sw.mSwNo, EtName.getText().toString());
            }
        };
        // Save is wired after show, on the shown dialog; mModifyDlg keeps the dialog for message
        // 5.
        mModifyDlg = builder.show();
        Button BtnSave = (Button)mModifyDlg.findViewById(R.id.BtnSave);

        BtnSave.setOnClickListener(listener);

        mModifyDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    /**
     * Confirms switching off a heater or pump. Confirm forces switch SwNo off in both the command
     * and mIFishTankDevice, redraws, then sends all eight states; Cancel does nothing.
     */
    void ShowAlert(final int SwNo, String title, String msg){
        new AlertDialog.Builder(IFishTankActivity.this)
                .setIcon(R.drawable.fish_choose_logo)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All eight current states are copied, so the command always carries the
                        // full switch set and not only the one that changed.
                        MsgSetParamCmd cmd = new MsgSetParamCmd();
                        cmd.Light1 = mIFishTankDevice.Light1;
                        cmd.Light2 = mIFishTankDevice.Light2;
                        cmd.Heater1 = mIFishTankDevice.Heater1;
                        cmd.Heater2 = mIFishTankDevice.Heater2;
                        cmd.OxygenPump = mIFishTankDevice.OxygenPump;
                        cmd.Pump =mIFishTankDevice.Pump;
                        cmd.Rfu1 = mIFishTankDevice.Rfu1;
                        cmd.Rfu2 = mIFishTankDevice.Rfu2;
                        // Only 2 to 5 are forced off; any other SwNo sends the current states
                        // unchanged.
                        switch (SwNo){
                            case 2:
                                cmd.Heater1 = new Boolean( false);
                                mIFishTankDevice.Heater1 = false;
                                break;
                            case 3:
                                cmd.Heater2 = new Boolean( false);
                                mIFishTankDevice.Heater2 = false;
                                break;
                            case 4:
                                cmd.OxygenPump = new Boolean( false);
                                mIFishTankDevice.OxygenPump = false;
                                break;
                            case 5:
                                cmd.Pump = new Boolean( false);
                                mIFishTankDevice.Pump = false;
                                break;
                        }

                        // The display shows the switch off before the request is sent; message 1
                        // does not restore the switch on failure, it only reports the error.
                        ShowDeviceParams(mIFishTankDevice);

                        mLoadingDialog.show();
                        IFishTankApi .getInstance().SetParamHttp(mUid, cmd, new SetParamRsp() {
                            @Override
                            public void OnResult(String err, int result) {
                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = result;
                                mHandler.sendMessage(message);
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Logs in with the user and password stored in the device record; the result is posted as
     * message 2.
     */
    void Login(){
        MsgLoginCmd cmd = new MsgLoginCmd();
        cmd.User = mIFishTankDevice.Dev.getUser();
        cmd.Pwd = mIFishTankDevice.Dev.getPwd();

        IFishTankApi.getInstance().Login(mUid, cmd, new LoginRsp() {
            @Override
            public void OnResult(String err, int result) {
                Message message = new Message();
                message.what = 2;
                message.arg1 = result;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Heaters and pumps, 2 to 5, go straight to the rename dialog. The other switches get a menu
     * with rename and a timer screen for that switch number.
     */
    void ShowDialog(final SwCellView view, final int SwNo){
        View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_check, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        switch (SwNo){
            case 2:
            case 3:
            case 4:
            case 5:
                ShowModifyNameDialog(view,SwNo);
                break;
            default: {
                dialogView.findViewById(R.id.change_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowModifyNameDialog(view, SwNo);
                        dialog.dismiss();
                    }
                });

                dialogView.findViewById(R.id.set_timer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = AlarmActivity.BuildIntent(IFishTankActivity.this, mUid, SwNo);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.show();

                WindowManager wm = this.getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // Width is three quarters of the screen, divided first: 1080 px gives 1080 / 4 =
                // 270, then times 3 = 810 px.
                dialog.getWindow().setLayout(metrics.widthPixels / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            }
        }
    }

    /**
     * Runs every second on the Timer's own thread. getParam only sends the request, and its result
     * reaches the views through the handler. With whole-second ticks, a fetch at time t is
     * followed by the next one at about t + 11 s, the first tick where the gap exceeds 10000 ms.
     */
    class TimerTask1S extends TimerTask{
        @Override
        public void run() {
            long Now = System.currentTimeMillis();
            if(Now-mLastUpdateTime>10000){
                mLastUpdateTime = Now;
                getParam();
            }
        }
    }

    /**
     * Shared between the timer thread, which reads and sets it, and message 2 on the main thread,
     * which sets it to 0.
     */
    long mLastUpdateTime;
    Timer mTimer;
    TimerTask1S mTimerTask1S;
    /**
     * Opened before each request and closed by messages 0, 1 and 5, and by a successful message 2.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * One switch cell. It draws the on/off background for its number, holds the shown name and
     * state, and opens the popup that switches the device or leads on to rename and timers.
     */
    class SwCellView implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The popup shows the icon, the name and the state as they are when tapped.
            AlertDialog.Builder builder = new AlertDialog.Builder(IFishTankActivity.this);
            final View view = LayoutInflater.from(IFishTankActivity.this).inflate(R.layout.dlg_sw_op,null,false);
            builder.setView(view);
            final AlertDialog dialog = builder.show();
            ImageView Icon = (ImageView)view.findViewById(R.id.IvIcon);
            TextView text = (TextView)view.findViewById(R.id.TvText);
            ImageView On = (ImageView)view.findViewById(R.id.IvOnOff);

            Icon.setImageResource(mResIvIcon);
            text.setText(mName);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_transparent);
            if (OnOff){
                On.setImageResource(R.drawable.heixiazi_icon_turnon);
            } else {
                On.setImageResource(R.drawable.heixiazi_icon_turnoff);
            }

            view.findViewById(R.id.IvOnOff).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // A heater or pump that is on goes to a confirmation instead of switching
                    // directly; turning one on needs no confirmation.
                    if ((2 == mSwNo) || (3 == mSwNo)){    //加热棒
                        if (OnOff){
                            ShowAlert(mSwNo,"警告","关闭加热棒可能会带来严重后果，您确定要继续关闭吗?");
                            return;
                        }
                    } else if ((4 == mSwNo) || (5 == mSwNo)){
                        if (OnOff){
                            ShowAlert(mSwNo,"警告","关闭泵可能会带来严重后果，您确定要继续关闭吗?");
                            return;
                        }
                    }
                    mLoadingDialog.show();
                    // Flips first, so OnOff below already holds the new state. Example: a light
                    // that was off sends true.
                    SetOnOffToggle(2);
                    // All eight current states are copied, so the command always carries the full
                    // switch set.
                    MsgSetParamCmd cmd = new MsgSetParamCmd();
                    cmd.Light1 = mIFishTankDevice.Light1;
                    cmd.Light2 = mIFishTankDevice.Light2;
                    cmd.Heater1 = mIFishTankDevice.Heater1;
                    cmd.Heater2 = mIFishTankDevice.Heater2;
                    cmd.OxygenPump = mIFishTankDevice.OxygenPump;
                    cmd.Pump =mIFishTankDevice.Pump;
                    cmd.Rfu1 = mIFishTankDevice.Rfu1;
                    cmd.Rfu2 = mIFishTankDevice.Rfu2;
                    switch (mSwNo){
                        case 0:
                            cmd.Light1 = new Boolean( OnOff);
                            mIFishTankDevice.Light1 = OnOff;
                            break;
                        case 1:
                            cmd.Light2 = new Boolean( OnOff);
                            mIFishTankDevice.Light2 = OnOff;
                            break;
                        case 2:
                            cmd.Heater1 = new Boolean( OnOff);
                            mIFishTankDevice.Heater1 = OnOff;
                            break;
                        case 3:
                            cmd.Heater2 = new Boolean( OnOff);
                            mIFishTankDevice.Heater2 = OnOff;
                            break;
                        case 4:
                            cmd.OxygenPump = new Boolean( OnOff);
                            mIFishTankDevice.OxygenPump = OnOff;
                            break;
                        case 5:
                            cmd.Pump = new Boolean( OnOff);
                            mIFishTankDevice.Pump = OnOff;
                            break;
                        case 6:
                            cmd.Rfu1 = new Boolean( OnOff);
                            mIFishTankDevice.Rfu1 = OnOff;
                            break;
                        case 7:
                            cmd.Rfu2 = new Boolean( OnOff);
                            mIFishTankDevice.Rfu2 = OnOff;
                            break;
                    }
                    // Message 1 only closes the loading dialog and reports failure. The cell and
                    // mIFishTankDevice keep the new state until a later successful fetch replaces
                    // them.
                    IFishTankApi .getInstance().SetParamHttp(mUid, cmd, new SetParamRsp() {
                        @Override
                        public void OnResult(String err, int result) {
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = result;
                            mHandler.sendMessage(message);
                        }
                    });
                }
            });
            // The more button opens the rename and timer menu for this switch.
            view.findViewById(R.id.IvMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ShowDialog(SwCellView.this,mSwNo);
                }
            });
        }

        /**
         * The cell registers itself as the click listener of its layout and picks its icon from
         * its number.
         */
        SwCellView(int SwNo, View layout, TextView text, String name) {
            mSwNo = SwNo;
            mName = name;
            mLayout = layout;
            mTvText = text;

            mLayout.setOnClickListener(this);

            // Even numbers get the left background and odd numbers the right; a number outside 0
            // to 7 leaves the icon id at 0.
            switch (mSwNo) {
                case 0:
                    mResIvIcon = R.drawable.btn_light1;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_left;
                    break;
                case 1:
                    mResIvIcon = R.drawable.btn_light2;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_right;
                    break;
                case 2:
                    mResIvIcon = R.drawable.btn_heater1;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_left;
                    break;
                case 3:
                    mResIvIcon = R.drawable.btn_heater2;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_right;
                    break;
                case 4:
                    mResIvIcon = R.drawable.btn_oxygenpump;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_left;
                    break;
                case 5:
                    mResIvIcon = R.drawable.btn_waterpump;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_right;
                    break;
                case 6:
                    mResIvIcon = R.drawable.btn_rfu1;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_left;
                    break;
                case 7:
                    mResIvIcon = R.drawable.btn_rfu2;
                    mResBg = R.drawable.btn_bg_ifishtank_sw_right;
                    break;
            }
        }

        int mSwNo;
        String mName;
        int mResIvIcon;
        int mResBg;
        /**
         * Mirrors the state last shown; set by ShowDeviceParams and flipped by a tap before the
         * command is sent.
         */
        boolean OnOff = false;
        View mLayout;
        TextView mTvText;

        public void SetName(String name){
            mName = name;
            mTvText.setText(mName);
        }

        /**
         * 0 clears the state, 1 sets it and 2 flips it; any other code keeps the state and only
         * redraws the background.
         */
        public void SetOnOffToggle(int OnOffFlg){
            if(OnOffFlg==0){
                OnOff = false;
            }else if(1==OnOffFlg){
                OnOff = true;
            }else if(2==OnOffFlg){
                OnOff = !OnOff;
            }

            // The on state uses the plain left or right background, and the off state uses the
            // matching _dis variant.
            if(OnOff){
                switch (mSwNo){
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        mLayout.setBackgroundResource(R.drawable.btn_bg_ifishtank_sw_left);
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        mLayout.setBackgroundResource(R.drawable.btn_bg_ifishtank_sw_right);
                        break;
                }
            }else {
                switch (mSwNo){
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        mLayout.setBackgroundResource(R.drawable.btn_bg_ifishtank_sw_left_dis);
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        mLayout.setBackgroundResource(R.drawable.btn_bg_ifishtank_sw_right_dis);
                        break;
                }
            }
        }
    }

    /**
     * Created while the Activity is built on the main thread, so every callback result posted here
     * is handled on that thread.
     */
    Handler mHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                // Fetch result. The loading dialog closes either way, and only success redraws
                // from the storage that getParam has just written.
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0){
                        Refresh();
                    }
                    break;
                // Set result, for switches and ranges alike; only a failure is reported.
                case 1:
                    mLoadingDialog.close();
                    if (msg.arg1 != 0){
                        ToastUtils.showToast(IFishTankActivity.this,"通信失败");
                    }
                    break;
                case 2:
                    if(msg.arg1 == 0){
                        mLoadingDialog.close();
                        // Zero makes the next one-second tick fetch at once, since Now minus 0 is
                        // always above 10000.
                        mLastUpdateTime = 0;
                        // A tank with no push numbers known yet offers to push to the account's phone, once
                        // per tank: the offer is remembered on the phone under "PushOffer_" + uid.
                        if (mIFishTankDevice.Tel == null && SharedPreferencesUtil.getString(IFishTankActivity.this, "PushOffer_" + mUid).isEmpty()) {
                            SharedPreferencesUtil.putString(IFishTankActivity.this, "PushOffer_" + mUid, "1");
                            startActivity(NeedPushToPhoneActivity.BuildIntent(IFishTankActivity.this, mUid));
                        }
                    }else if (!isDestroyed()){
                        // A failed login is sent again a second later while the screen exists, and
                        // the loading dialog stays open until one succeeds.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Login();
                            }
                        }, 1000);
                    }
                    break;
                // Rename result. Success redraws and closes the rename dialog; failure leaves it
                // open with the typed name.
                case 5:{
                    mLoadingDialog.close();
                    if(msg.arg1==0){
                        ToastUtils.showToast(IFishTankActivity.this,"修改成功");
                        Refresh();
                        mModifyDlg.cancel();
                    }else{
                       ToastUtils.showToast(IFishTankActivity.this,"修改失败");
                    }
                }
                break;
                // Online result: the uid is shown with the offline suffix when the device is not
                // online.
                case 111:{
                    if(IsOnline) {
                        mTvUid.setText(""+mIFishTankDevice.Dev.getUid());
                    }else {
                        mTvUid.setText(""+mIFishTankDevice.Dev.getUid()+"(离线)");
                    }
                }
            }
            // Returning false lets Handler.handleMessage run too, which does nothing here since it
            // is not overridden.
            return false;
        }
    });

    /**
     * Asks for everything shown: readings, phone numbers, switch states and both range pairs.
     */
    private void getParam(){
        MsgGetParamCmd cmd = new MsgGetParamCmd();
        cmd.Temp = true;
        cmd.Ph = true;
        cmd.Tel = true;
        cmd.Sw = true;
        cmd.TempParam = true;
        cmd.PhParam = true;
        IFishTankApi.getInstance().GetParamHttp(mUid, cmd, new GetParamRsp() {
            @Override
            public void OnResult(String err, int result, MsgGetParamRsp rsp) {
                if (result == 0){
                    // Stored before the message is posted, so the Refresh run by message 0 reads
                    // the new values; a failure leaves storage as it was.
                    IFishTankDevice.StoreDevice(mUid, rsp);
                }
                Message message = new Message();
                message.what = 0;
                message.arg1 = result;
                message.obj = rsp;

                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Inclusive at both ends: with a range of 6.5 to 8.0, a pH of exactly 8.0 counts as normal.
     */
    private boolean isNormal(float value,float Max,float Min){
        return !(value<Min||value>Max);
    }

    /**
     * Example: Max 0, Min 20 and a value of 25 turn Max into Float.MAX_VALUE, giving the normal
     * text; a value of 18 gives the low text.
     */
    private String sumLevel(float value,float Max,float Min){
        // a maximum of 0 means no upper limit
        if(Max ==0){
            Max = Float.MAX_VALUE;
        }
        if(value<Min){
            return "偏低";
        }else if(value>Max){
            return "偏高";
        }else{
            return "正常";
        }
    }
}
