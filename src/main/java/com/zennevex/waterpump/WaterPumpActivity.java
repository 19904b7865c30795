/*
 * Shows and controls one water pump: the activity loads a cached device record for the id passed
 * in its intent, draws it, and sends parameter changes (power level, feed time, tidal flag, key
 * lock, mode) through the pump API singleton. Each API result, success or not, is posted as
 * message 0 to mHandler, which on success reloads the stored record and redraws every control
 * through Refresh. While the screen is resumed, a timer ticks every 500 ms to blink the
 * pump-status indicators and, at most about every ten seconds, to fetch the full device state. An
 * online check posts message 111 to update the id label, and a looping animator spins the
 * propeller image at a speed derived from the reported real-time power.
 */
package com.zennevex.waterpump;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Utils.OnLineTip;
import com.daltenix.WaterPump.WaterPumpApi;
import com.daltenix.WaterPump.WaterPumpDevice;
import com.shinelw.library.ColorArcProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * View fields are looked up once in ViewInit; mWaterPumpDevice is the shared in-memory record that
 * the listeners change in place and the handler replaces from the store.
 */
public class WaterPumpActivity extends Activity {
    /**
     * Read from the "Uid" extra; every API call, store load and store write in this activity is
     * keyed on it.
     */
    private String mDeviceId;

    TextView mTvUid;

    TextView mTvTitle;
    ImageView mIvPropellor;
    ImageView mIvSetting;

    ColorArcProgressBar mSeekBarLevel;
    TextView mTvCurLevel;
    TextView mTvRealtimePower;
    SeekBar mSeekBar;

    TextView mTvFeedTime;
    Button mBtnSettingFeedTime;
    ImageView mIvSettingFeedTime;

    ImageView mIvTidalOnOff;

    ImageView mIvOnOff;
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

    LoadingDialog mLoadingDialog;
    boolean mIsModify = false;

    boolean mSendCmd = false;
    /**
     * Time of the last status request in milliseconds. Starting at 0 makes the first timer tick
     * request status at once; RequestStatus writes it on the timer thread.
     */
    long mLastUpdateTime = 0;

    /**
     * Last answer from the online check; the callback sets it and the handler reads it when
     * processing message 111.
     */
    private boolean IsOnline  = false;

    /**
     * The id goes under the "Uid" extra, the same key GetIntentData reads, so the two must change
     * together.
     */
    public static Intent BuildIntent(Context ctx, String deviceId)
    {
        Intent intent = new Intent(ctx, WaterPumpActivity.class);
        intent.putExtra("Uid", deviceId);
        return intent;
    }

    void GetIntentData()
    {
        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("Uid");
    }

    /**
     * Replaced from the store in onResume and after each successful API result; the toggle
     * listeners and setters change its fields before their requests are sent.
     */
    WaterPumpDevice mWaterPumpDevice;
    DeviceProto.WaterPumpDev mWaterPumpDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waterpump);

        getWindow().setSoftInputMode(WindowManager.LayoutParams. SOFT_INPUT_STATE_HIDDEN);

        // The id must be read before the record lookup below, which is keyed on it.
        GetIntentData();
        ViewInit();

        mWaterPumpDev = UserInfo.getInstance().GetWaterPumpDev(mDeviceId);

        mLoadingDialog = new LoadingDialog(this, "请稍候...");

        // Creates the propeller animator with power 0, which means a 10,000,000 ms turn, so it
        // barely moves until Refresh supplies the reported power.
        SetValueAnimator(0);
    }

    @Override
    protected void onDestroy() {
        // Stops the endlessly repeating animator so its update listener no longer rotates the
        // propeller view once the activity is gone.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh dereferences mWaterPumpDevice, so it must be loaded first; reloading on each
        // resume picks up anything stored while another screen was in front.
        mWaterPumpDevice = WaterPumpDevice.LoadDevice(mDeviceId);
        Refresh();

        // Sends mode 1 to the device every time the screen resumes; the result comes back as
        // message 0.
        OnOff();

        // A cancelled java.util.Timer cannot schedule again, so onPause discards it and a fresh
        // one is made here. Delay 0 means the first tick, and with mLastUpdateTime at 0 the first
        // status request, happens immediately.
        mTimer = new Timer();
        mTimerTask500Ms = new TimerTask500Ms();
        mTimer.schedule(mTimerTask500Ms, 0, 500);

        // The callback stores the answer and posts message 111, so the id label is changed on the
        // handler's thread rather than on whatever thread the callback runs.
        DevIsOnlineApi.getInstance().checkIsOnline("WaterPump",mDeviceId);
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
        // Clears the online callback so it stops posting to this activity while paused; onResume
        // installs it again.
        DevIsOnlineApi.getInstance().setOnLineTip(null);

        // Stops the 500 ms ticks, and with them the periodic status requests, while the screen is
        // not in front.
        if (mTimer != null) {
            if (mTimerTask500Ms != null) {
                mTimerTask500Ms.cancel();
                mTimerTask500Ms = null;
            }

            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    void ViewInit()
    {
        mTvTitle = (TextView) findViewById(R.id.TvTitle);
        // Placeholder text only; Refresh overwrites the title with the device name.
        mTvTitle.setText("潜水泵");
        mTvUid = (TextView) findViewById(R.id.TvUid);
        mIvPropellor = (ImageView) findViewById(R.id.IvPropellor);
        mIvSetting = (ImageView) findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(WaterPumpInfoActivity.BuildIntent(WaterPumpActivity.this, mDeviceId, "WaterPump"));
            }
        });
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mTvCurLevel = (TextView) findViewById(R.id.TvCurLevel);
        mTvRealtimePower = (TextView) findViewById(R.id.TvRealTimePower);

        mSeekBar = (SeekBar) findViewById(R.id.SeekBar);
        // Progress 0..99 maps to levels 1..100: the label and the command both add 1, and Refresh
        // sets progress to Power - 1. For example, a level of 50 puts the thumb at 49.
        mSeekBar.setMax(99);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Also fires when Refresh calls setProgress, so the label follows programmatic
                // changes; only the release below sends a command.
                mTvCurLevel.setText("" + (i + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTvCurLevel.setText("" +  (seekBar.getProgress() + 1));

                // This command carries the level together with mode 1 and tidal flag 0, so
                // releasing this bar also sets those two fields on the device.
                WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
                cmd.Power = (byte) (seekBar.getProgress() + 1);
                cmd.Mode = (byte) 1;
                cmd.TidalFlg = (byte) 0;

                // On result 0 only Power is copied into the in-memory record before it is stored;
                // the handler then reloads that stored record and redraws.
                WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
                    @Override
                    public void OnResult(String deviceId, int resultCode) {
                        if (resultCode == 0) {
                            mWaterPumpDevice.Power = (short) cmd.Power.byteValue();
                            WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                        }
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = resultCode;
                        mHandler.sendMessage(message);
                    }
                });
                mSendCmd = true;
            }
        });

        mSeekBarLevel = (ColorArcProgressBar) findViewById(R.id.SeekBarCurLevel);
        // The arc's range is 0..100, and its value is sent as the power byte directly with no
        // offset, unlike the linear bar; 100 still fits in a signed byte.
        mSeekBarLevel.setMaxValues(100);

        mSeekBarLevel.setOnSeekArcChangeListener(new ColorArcProgressBar.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(ColorArcProgressBar seekArc) {
            }

            @Override
            public void onProgressChanged(ColorArcProgressBar seekArc, int progress, boolean fromUser) {
                // Shows the arc's value while it is dragged or set; the command is sent only when
                // tracking stops.
                mTvCurLevel.setText("" +  (int) seekArc.getCurrentValues());
            }

            @Override
            public void onStopTrackingTouch(ColorArcProgressBar seekArc) {
                mTvCurLevel.setText("" +  (int) seekArc.getCurrentValues());

                WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
                // Only Power is set on this command; the other fields stay as a new command object
                // leaves them.
                cmd.Power = (byte) seekArc.getCurrentValues();
                WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
                    @Override
                    public void OnResult(String deviceId, int resultCode) {
                        if (resultCode == 0) {
                            mWaterPumpDevice.Power = (short) cmd.Power.byteValue();
                            WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                        }
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = resultCode;
                        mHandler.sendMessage(message);
                    }
                });
                mSendCmd = true;
            }
        });

        mTvFeedTime = (TextView) findViewById(R.id.TvFeedTime);
        // The button and the icon next to it both open the same feed-time chooser.
        mBtnSettingFeedTime = (Button) findViewById(R.id.BtnSettingFeedTime);
        mBtnSettingFeedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFeedTime();
            }
        });
        mIvSettingFeedTime = (ImageView) findViewById(R.id.IvSettingFeedTime);
        mIvSettingFeedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFeedTime();
            }
        });

        mIvTidalOnOff = (ImageView) findViewById(R.id.IvTidalOnOff);
        mIvTidalOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and icon flip immediately, before the device answers. The new value is
                // written to the store only on result 0, and on success the handler's reload
                // redraws the icon from the stored record.
                if (mWaterPumpDevice.TidalFlg == 0) {
                    mWaterPumpDevice.TidalFlg = 1;

                    mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnon);

                } else {
                    mWaterPumpDevice.TidalFlg = 0;

                    mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnoff);
                }
                WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
                cmd.TidalFlg = mWaterPumpDevice.TidalFlg;

                WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
                    @Override
                    public void OnResult(String deviceId, int resultCode) {
                        if (resultCode == 0) {
                            WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                        }
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = resultCode;
                        mHandler.sendMessage(message);
                    }
                });

            }
        });

        mIvOnOff = (ImageView) findViewById(R.id.IvOnOff);
        mIvKeyLock = (ImageView) findViewById(R.id.IvKeyLock);
        mIvKeyLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as the tidal toggle: the local flag and icon change first, and the
                // store is written only when the device returns 0.
                if (mWaterPumpDevice.KeyLock == 0) {
                    mWaterPumpDevice.KeyLock = 1;

                    mIvKeyLock.setImageResource(R.drawable.wavep_key_lockr);
                } else {
                    mWaterPumpDevice.KeyLock = 0;

                    mIvKeyLock.setImageResource(R.drawable.wavep_key_unlock);
                }
                WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
                cmd.KeyLock = mWaterPumpDevice.KeyLock;

                WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
                    @Override
                    public void OnResult(String deviceId, int resultCode) {
                        if (resultCode == 0) {
                            WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                        }
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = resultCode;
                        mHandler.sendMessage(message);
                    }
                });
            }
        });

        // The five buttons and five images are paired by number; WarnIconProcess blinks the pair
        // whose number equals PumpStatus.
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
    }

    /**
     * Forces Mode to 1 in the record and sends only that field. It is called from onResume and
     * from the confirmation dialog's Yes button, and the record is stored only when the device
     * returns 0.
     */
    void OnOff()
    {
        mWaterPumpDevice.Mode = 1;

        WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
        cmd.Mode = mWaterPumpDevice.Mode;

        WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
            @Override
            public void OnResult(String deviceId, int resultCode) {
                if (resultCode == 0) {
                    WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                }
                Message message = new Message();
                message.what = 0;
                message.arg1 = resultCode;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Offers five choices whose list index maps to 0, 15, 30, 45 or 60 minutes. 0 is the value
     * Refresh treats as off: when FeedTime is not positive, it hides the label and shows the off
     * icon.
     */
    void SetFeedTime()
    {
        String[] colors = {"停止喂食", "15分钟", "30分钟", "45分钟", "60分钟"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WaterPumpActivity.this, AlertDialog.THEME_HOLO_DARK);
        alertDialog.setIcon(R.drawable.ic_launcher)
                .setTitle("请选择喂食时间")
                .setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The case numbers follow the order of the label array, so the array and
                        // the switch must be kept aligned.
                        switch (which){
                            case 0:
                                SetFeedTime((byte) 0);
                                break;
                            case 1:
                                SetFeedTime((byte) 15);
                                break;
                            case 2:
                                SetFeedTime((byte) 30);
                                break;
                            case 3:
                                SetFeedTime((byte) 45);
                                break;
                            case 4:
                                SetFeedTime((byte) 60);
                                break;
                        }
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Redraws every control from mWaterPumpDevice, which must already be loaded. It runs after
     * onResume's load, after every successful result reload, and from the dialog's Yes button.
     */
    void Refresh()
    {
        mTvTitle.setText(mWaterPumpDevice.Dev.getName());
        // FeedTime above 0 shows the on icon and the minutes label; 0 hides the label with
        // INVISIBLE, which keeps its layout space.
        if (mWaterPumpDevice.FeedTime > 0)
        {
            mIvSettingFeedTime.setImageResource(R.drawable.feed__time_on);
            mTvFeedTime.setText("喂食时间: " + mWaterPumpDevice.FeedTime + " 分钟");
            mTvFeedTime.setVisibility(View.VISIBLE);
        } else {
            mIvSettingFeedTime.setImageResource(R.drawable.feed__time_off);
            mTvFeedTime.setVisibility(View.INVISIBLE);
        }
        if (mWaterPumpDevice.TidalFlg == 0) {
            mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnoff);
        } else {
            mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnon);
        }
        mIvOnOff.setImageResource(R.drawable.power_off);
        if (mWaterPumpDevice.KeyLock == 0) {
            mIvKeyLock.setImageResource(R.drawable.wavep_key_unlock);
        } else {
            mIvKeyLock.setImageResource(R.drawable.wavep_key_lockr);
        }

        // Power - 1 converts the stored 1..100 level to the 0..99 seek bar progress; the arc bar
        // takes the level unchanged.
        mSeekBar.setProgress(mWaterPumpDevice.Power - 1);
        mSeekBarLevel.setCurrentValues(mWaterPumpDevice.Power);
        mTvCurLevel.setText("" + mWaterPumpDevice.Power);

        mTvRealtimePower.setText("实时功率 " + mWaterPumpDevice.RealTimePower + "W" );
        // The propeller speed is recomputed from the reported watts on every refresh; see
        // SetValueAnimator.
        SetValueAnimator(mWaterPumpDevice.RealTimePower);
        // Because Refresh also calls the blink routine, each refresh flips the active indicator
        // once, in addition to the timer's flips.
        WarnIconProcess();
    }

    /**
     * Puts the chosen minutes into the record and sends only FeedTime; the record is written to
     * the store only when the device returns 0.
     */
    void SetFeedTime(final byte feedTime)
    {
        mWaterPumpDevice.FeedTime = feedTime;

        WaterPumpApi.MsgSetParamCmd cmd = new WaterPumpApi.MsgSetParamCmd();
        cmd.FeedTime = mWaterPumpDevice.FeedTime;

        WaterPumpApi.getInstance().SetParam(mDeviceId, cmd, new WaterPumpApi.SetParamRsp() {
            @Override
            public void OnResult(String deviceId, int resultCode) {
                if (resultCode == 0) {
                    WaterPumpDevice.StoreDevice(deviceId, mWaterPumpDevice);
                }
                Message message = new Message();
                message.what = 0;
                message.arg1 = resultCode;
                mHandler.sendMessage(message);
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs there, and view
     * updates from API and timer callbacks are routed through it. Message codes: 0 is an API
     * result with the code in arg1, 111 is an online-status answer, and 500 is the blink tick.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int msg = message.what;

            switch (msg) {
                case 0:
                    // Every result closes the loading dialog, but only code 0 reloads and redraws,
                    // so after a failure the screen keeps whatever the listener already changed.
                    mLoadingDialog.close();
                    if (message.arg1 == 0) {

                        // Reads back the record the callback just stored, so the redraw shows what
                        // was persisted. The response placed in obj by RequestStatus is not read
                        // here; the reload picks it up from the store instead.
                        mWaterPumpDevice = WaterPumpDevice.LoadDevice(mDeviceId);
                        Refresh();
                    }
                    break;
                case 111:
                    // The uid label gets an offline suffix when the check reports false.
                    if(IsOnline){
                        mTvUid.setText(mWaterPumpDevice.Dev.getUid()+"");
                    }else{
                        mTvUid.setText(mWaterPumpDevice.Dev.getUid()+"(离线)");
                    }
                    break;


                case 500: {
                    WarnIconProcess();
                }
                break;
            }

            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });

    ValueAnimator mValueAnimator;

    /**
     * Sets the time for one full propeller turn to 50,000 / realtimePower ms using integer
     * division: 25 W gives 2,000 ms, and 100 W gives 500 ms. 0 W uses 10,000,000 ms to avoid
     * dividing by zero, so the image barely turns. Above 50,000 W the quotient is 0.
     */
    void SetValueAnimator(int realtimePower) {

        int mAnimatorTime = 50000;

        if (realtimePower == 0) {
            mAnimatorTime = 10000000;
        } else {
            mAnimatorTime = mAnimatorTime / realtimePower;
        }

        // The animator is built and started only once; later calls change only the duration of the
        // running animation.
        if (mValueAnimator == null) {
            // Animates from 0 to 360 linearly and restarts endlessly; each frame's value becomes
            // the propeller's rotation in degrees.
            mValueAnimator = ValueAnimator.ofInt(0, 360);
            mValueAnimator.setDuration(mAnimatorTime);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mIvPropellor.setRotation((Integer) animator.getAnimatedValue());
                }
            });
            mValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mValueAnimator.start();
        } else {
            mValueAnimator.setDuration(mAnimatorTime);
        }
    }

    /**
     * Shows a yes/no dialog with the given title text. Yes re-sends mode 1 through OnOff and
     * redraws, while No only dismisses.
     */
    void ShowDialog(String str) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        TextView title = (TextView) view.findViewById(R.id.Title);
        title.setText(str);

        view.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnOff();
                // Redraws at once from the current record; the device's answer arrives later as
                // message 0.
                Refresh();
                dialog.dismiss();
            }
        });

        dialog.show();

        // dialog width: three quarters of the screen width
        WindowManager windowManager = getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The width is set after show() so that it applies to the window the dialog has just
        // created. widthPixels / 4 * 3 divides first, so 1080 px gives 270 * 3 = 810 px, and the
        // height wraps the content.
        dialog.getWindow().setLayout(displayMetrics.widthPixels / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    Timer mTimer;
    TimerTask500Ms mTimerTask500Ms;

    /**
     * Runs on the Timer's background thread, so it does no view work itself. It posts 500 for the
     * blink and calls RequestStatus when more than 10,000 ms have passed since the last request,
     * which with 500 ms ticks is usually the tick after the ten-second mark.
     */
    class TimerTask500Ms extends TimerTask {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(500);
            if (System.currentTimeMillis() - mLastUpdateTime > 10000) {
                RequestStatus();
            }
        }
    }

    void RequestStatus() {
        // The time is stamped before sending, so the following ticks skip new requests for the
        // next ten seconds whether or not this one has answered.
        mLastUpdateTime = System.currentTimeMillis();

        WaterPumpApi.MsgGetParamCmd cmd = new WaterPumpApi.MsgGetParamCmd();
        cmd.Power = true;
        cmd.Mode = true;
        cmd.FeedTime = true;
        cmd.PumpStatus = true;
        cmd.WavePeriod = true;
        cmd.TidalFlg = true;
        cmd.CfgTidal = true;
        cmd.RealTimePower = true;
        cmd.KeyLock = true;

        WaterPumpApi.getInstance().GetParam(mDeviceId, cmd, new WaterPumpApi.GetParamRsp() {
            @Override
            public void OnResult(String deviceId, int resultCode, WaterPumpApi.MsgGetParamRsp rsp) {
                // On result 0 the whole response is written to the store; the handler then reloads
                // the record from the store and redraws.
                if (resultCode == 0) {
                    WaterPumpDevice.StoreDevice(deviceId, rsp);
                }
                Message message = new Message();
                message.what = 0;
                message.arg1 = resultCode;
                message.obj = rsp;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * For PumpStatus 1..5, each call flips the selected state of the matching button and image and
     * clears the other eight views. With the 500 ms tick, that makes the pair alternate every half
     * second. Status 0 clears all ten views, and any other value leaves them unchanged.
     */
    void WarnIconProcess() {
        switch (mWaterPumpDevice.PumpStatus) {
            case 0:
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

            case 1:
            {
                mIvPumpStatus2.setSelected(false);
                mIvPumpStatus3.setSelected(false);
                mIvPumpStatus4.setSelected(false);
                mIvPumpStatus5.setSelected(false);
                mIvPumpStatus1.setSelected(!mIvPumpStatus1.isSelected());
                mBtnPumpStatus1.setSelected(!mBtnPumpStatus1.isSelected());
                mBtnPumpStatus2.setSelected(false);
                mBtnPumpStatus3.setSelected(false);
                mBtnPumpStatus4.setSelected(false);
                mBtnPumpStatus5.setSelected(false);
            }
            break;

            case 2:
            {
                mIvPumpStatus1.setSelected(false);
                mIvPumpStatus3.setSelected(false);
                mIvPumpStatus4.setSelected(false);
                mIvPumpStatus5.setSelected(false);
                mBtnPumpStatus1.setSelected(false);
                mIvPumpStatus2.setSelected(!mIvPumpStatus2.isSelected());
                mBtnPumpStatus2.setSelected(!mBtnPumpStatus2.isSelected());
                mBtnPumpStatus3.setSelected(false);
                mBtnPumpStatus4.setSelected(false);
                mBtnPumpStatus5.setSelected(false);
            }
            break;

            case 3:
            {
                mIvPumpStatus1.setSelected(false);
                mIvPumpStatus2.setSelected(false);
                mIvPumpStatus4.setSelected(false);
                mIvPumpStatus5.setSelected(false);
                mBtnPumpStatus1.setSelected(false);
                mBtnPumpStatus2.setSelected(false);
                mIvPumpStatus3.setSelected(!mIvPumpStatus3.isSelected());
                mBtnPumpStatus3.setSelected(!mBtnPumpStatus3.isSelected());
                mBtnPumpStatus4.setSelected(false);
                mBtnPumpStatus5.setSelected(false);
            }
            break;

            case 4:
            {
                mIvPumpStatus1.setSelected(false);
                mIvPumpStatus2.setSelected(false);
                mIvPumpStatus3.setSelected(false);
                mIvPumpStatus5.setSelected(false);
                mBtnPumpStatus1.setSelected(false);
                mBtnPumpStatus2.setSelected(false);
                mBtnPumpStatus3.setSelected(false);
                mIvPumpStatus4.setSelected(!mIvPumpStatus4.isSelected());
                mBtnPumpStatus4.setSelected(!mBtnPumpStatus4.isSelected());
                mBtnPumpStatus5.setSelected(false);
            }
            break;

            case 5:
            {
                mIvPumpStatus1.setSelected(false);
                mIvPumpStatus2.setSelected(false);
                mIvPumpStatus3.setSelected(false);
                mIvPumpStatus4.setSelected(false);
                mBtnPumpStatus1.setSelected(false);
                mBtnPumpStatus2.setSelected(false);
                mBtnPumpStatus3.setSelected(false);
                mBtnPumpStatus4.setSelected(false);
                mIvPumpStatus5.setSelected(!mIvPumpStatus5.isSelected());
                mBtnPumpStatus5.setSelected(!mBtnPumpStatus5.isSelected());
            }
            break;
        }
    }

}
