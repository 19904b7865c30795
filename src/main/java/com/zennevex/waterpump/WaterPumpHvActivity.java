/*
 * Shows and controls one water pump, chosen by the "Uid" intent extra. onResume loads the stored
 * WaterPumpHvDevice, draws it with Refresh, starts a 500 ms timer and asks whether the device is
 * online. onPause stops the timer and drops the online callback. Each control edits the device
 * object and sends a SetParam command. Every reply, and every status read, posts message 0 to
 * mHandler, which reloads the stored device on success and redraws. The timer blinks the alarm
 * icon that matches the pump status and asks for a full status read when 10 seconds have passed
 * since the last one.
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
import android.view.Display;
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
import com.daltenix.WaterPumpHv.WaterPumpHvApi;
import com.daltenix.WaterPumpHv.WaterPumpHvDevice;
import com.shinelw.library.ColorArcProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class WaterPumpHvActivity extends Activity {

    /**
     * The extra key "Uid" must match the key that GetIntentData reads, or mDeviceId stays null.
     */
    public static Intent BuildIntent(Context context, String deviceId){
        Intent intent = new Intent(context, WaterPumpHvActivity.class);
        intent.putExtra("Uid", deviceId);
        return intent;
    }

    /**
     * The device identifier from the intent. Every SetParam, GetParam, LoadDevice and online check
     * uses it.
     */
    private String mDeviceId = null;
    LoadingDialog mLoadingDialog = null;
    ValueAnimator mValueAnimator = null;
    /**
     * The working copy of the device state that Refresh draws. onResume and each successful reply
     * in mHandler replace it with a fresh LoadDevice result. The tidal and key lock click handlers
     * change it before their command is sent.
     */
    WaterPumpHvDevice mWaterPumpHvDevice = null;
    DeviceProto.WaterPumpDev mWaterPumpHvDev = null;

    TextView mTvTitle = null;
    TextView mTvUid = null;
    TimerTask500Ms mTimerTask500Ms = null;
    Timer mTimer = null;

    boolean mIsModify = false;
    boolean mSendCmd = false;
    /**
     * Starts at 0, so the first timer tick, which runs with no delay, always passes the 10 second
     * test and requests status at once.
     */
    long mLastUpdateTime = 0;
    /**
     * Stays false until the online check answers, so the label first shows (离线).
     */
    private boolean isOnline = false;

    ImageView mIvPropellor = null;  // 螺旋桨
    ImageView mIvTidalOnOff = null; // 潮汐
    ImageView mIvSetting = null;    // 设置
    ImageView mIvOnOff = null;      // 开关
    ImageView mIvKeyLock = null;    // 按键锁
    SeekBar mSeekBar = null;        // 功率设置条
    ColorArcProgressBar mSeekBarLevel = null;
    Button mBtnSettingFeedTime = null;  // 投喂时间设置按钮
    ImageView mIvSettingFeedTime = null;  // 投喂时间设置按钮
    TextView mTvCurLevel = null;        // 当前功率
    TextView mTvFeedTime = null;        // 当前投食时间
    TextView mTvRealtimePower = null;   // 当前实时功率
    Button mBtnPumpStatus1 = null;      // 状态按钮1
    Button mBtnPumpStatus2 = null;      // 状态按钮2
    Button mBtnPumpStatus3 = null;      // 状态按钮3
    Button mBtnPumpStatus4 = null;      // 状态按钮4
    Button mBtnPumpStatus5 = null;      // 状态按钮5
    ImageView mIvPumpStatus1 = null;      // 状态图标1
    ImageView mIvPumpStatus2 = null;      // 状态图标2
    ImageView mIvPumpStatus3 = null;      // 状态图标3
    ImageView mIvPumpStatus4 = null;      // 状态图标4
    ImageView mIvPumpStatus5 = null;      // 状态图标5

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waterpump_hv);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        GetIntentData();
        ViewInit();
        mWaterPumpHvDev = UserInfo.getInstance().GetWaterPumpDev(mDeviceId);
        mLoadingDialog = new LoadingDialog(this, "请稍候...");
        // Creates and starts the single propeller animator at the slow rate used for zero power.
        // Later calls only change its duration.
        SetValueAnimator(0);
    }

    @Override
    protected void onDestroy() {
        if (mValueAnimator != null) {
            // The animator repeats without end. Cancelling it stops further rotation updates to
            // the propeller view after the activity is gone.
            mValueAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The device must be loaded before Refresh and before the timer starts, because both read
        // mWaterPumpHvDevice.
        mWaterPumpHvDevice = WaterPumpHvDevice.LoadDevice(mDeviceId);
        Refresh();

        /* 启动定时器 */
        mTimer = new Timer();
        mTimerTask500Ms = new TimerTask500Ms();
        // A delay of 0 and a period of 500 ms. The first tick runs right away and triggers the
        // first status request.
        mTimer.schedule(mTimerTask500Ms, 0, 500);

        //判断设备是否在线
        DevIsOnlineApi.getInstance().setOnLineTip(isOnLine -> mHandler.sendEmptyMessage(2));
        DevIsOnlineApi.getInstance().checkIsOnline("WaterPump", mDeviceId);
        // The answer posts message 2, which copies the online flag into isOnline and redraws the
        // (在线)/(离线) label.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback keeps a late online answer from posting message 2 while the
        // activity is paused.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        if (mTimer != null) {
            if (mTimerTask500Ms != null) {
                // A cancelled Timer cannot be reused, so onResume builds a new Timer and a new
                // task each time.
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

    void GetIntentData() {
        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("Uid");
    }

    void ViewInit() {
        mTvTitle = (TextView)findViewById(R.id.TvTitle);
        mTvUid = (TextView)findViewById(R.id.TvUid);

        mIvPropellor = (ImageView)findViewById(R.id.IvPropellor);
        mIvSetting = (ImageView)findViewById(R.id.IvSetting);
        mIvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WaterPumpInfoActivity.BuildIntent(WaterPumpHvActivity.this, mDeviceId, "WaterPump"));
            }
        });
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTvCurLevel = (TextView)findViewById(R.id.TvCurLevel);
        mTvRealtimePower = (TextView)findViewById(R.id.TvRealTimePower);
        mSeekBar = (SeekBar)findViewById(R.id.SeekBar);
        // With a max of 99 the bar covers powers 1 to 100. Refresh maps back with Power - 1.
        mSeekBar.setMax(99);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The displayed level is the progress plus one. Progress runs from 0 to 99
                // because of setMax(99).
                mTvCurLevel.setText("" + (progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is sent only when the drag ends, not on each progress step, so one
                // drag sends a single SetParam.
                mTvCurLevel.setText("" + (seekBar.getProgress() + 1));
                WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
                // For example, progress 49 sends power 50. The bar sends tidal flag 0 in the same
                // command, while the arc bar sets no tidal flag.
                Cmd.Power = (byte)(seekBar.getProgress() + 1);
                Cmd.TidalFlg = 0;
                WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
                    @Override
                    public void OnResult(String devid, int ret) {
                        if (ret == 0) {
                            // Power is boxed here, so the reply handler unboxes it. The stored
                            // power changes only after the device accepts the command (ret 0).
                            mWaterPumpHvDevice.Power = (short)Cmd.Power.byteValue();
                            WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                        }
                        // The reply posts message 0 on both success and failure. Only ret 0 leads
                        // mHandler to reload the stored device and redraw.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = ret;
                        mHandler.sendMessage(msg);
                    }
                });
                mSendCmd = true;
            }
        });
        mSeekBarLevel = (ColorArcProgressBar)findViewById(R.id.SeekBarCurLevel);
        // The arc goes from 0 to 100, so unlike the linear bar it can send power 0.
        mSeekBarLevel.setMaxValues(100);
        mSeekBarLevel.setOnSeekArcChangeListener(new ColorArcProgressBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(ColorArcProgressBar SeekArc, int progress, boolean fromUser) {
                mTvCurLevel.setText("" + (int)SeekArc.getCurrentValues());
            }

            @Override
            public void onStartTrackingTouch(ColorArcProgressBar SeekArc) {

            }

            @Override
            public void onStopTrackingTouch(ColorArcProgressBar SeekArc) {
                mTvCurLevel.setText("" + (int)SeekArc.getCurrentValues());

                WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
                // The arc's value is cast straight to a byte. A fractional value such as 42.7
                // becomes 42.
                Cmd.Power = (byte)SeekArc.getCurrentValues();
                WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
                    @Override
                    public void OnResult(String devid, int ret) {
                        if (ret == 0) {
                            mWaterPumpHvDevice.Power = (short)Cmd.Power.byteValue();
                            WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = ret;
                        mHandler.sendMessage(msg);
                    }
                });
                mSendCmd = true;
            }
        });
        mTvFeedTime = (TextView)findViewById(R.id.TvFeedTime);
        mBtnSettingFeedTime = (Button)findViewById(R.id.BtnSettingFeedTime);
        mBtnSettingFeedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFeedTime();
            }
        });
        mIvSettingFeedTime = (ImageView)findViewById(R.id.IvSettingFeedTime);
        mIvSettingFeedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFeedTime();
            }
        });
        mIvTidalOnOff = (ImageView)findViewById(R.id.IvTidalOnOff);
        mIvTidalOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tidal flag and its icon are flipped locally before the command goes out. If
                // the device rejects it, the stored copy is left as it was, but the in-memory
                // field and the icon keep the new value until the next reload.
                if (mWaterPumpHvDevice.TidalFlg == 0) {
                    mWaterPumpHvDevice.TidalFlg = 1;
                    mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnon);
                } else {
                    mWaterPumpHvDevice.TidalFlg = 0;
                    mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnoff);
                }

                WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
                Cmd.TidalFlg = mWaterPumpHvDevice.TidalFlg;
                WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
                    @Override
                    public void OnResult(String devid, int ret) {
                        if (ret == 0) {
                            // The whole in-memory device is stored, so it carries the tidal flag
                            // that was already flipped above.
                            WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = ret;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        });

        mIvOnOff = (ImageView)findViewById(R.id.IvOnOff);

        mIvKeyLock = (ImageView)findViewById(R.id.IvKeyLock);
        mIvKeyLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the tidal toggle: KeyLock 0 becomes 1, and any other value becomes 0,
                // together with the lock icon.
                if (mWaterPumpHvDevice.KeyLock == 0) {
                    mWaterPumpHvDevice.KeyLock = 1;
                    mIvKeyLock.setImageResource(R.drawable.wavep_key_lockr);
                } else {
                    mWaterPumpHvDevice.KeyLock = 0;
                    mIvKeyLock.setImageResource(R.drawable.wavep_key_unlock);
                }
                WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
                Cmd.KeyLock = mWaterPumpHvDevice.KeyLock;
                WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
                    @Override
                    public void OnResult(String devid, int ret) {
                        if (ret == 0) {
                            WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = ret;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        });
        mBtnPumpStatus1 = (Button)findViewById(R.id.BtnPumpStatus1);
        mBtnPumpStatus2 = (Button)findViewById(R.id.BtnPumpStatus2);
        mBtnPumpStatus3 = (Button)findViewById(R.id.BtnPumpStatus3);
        mBtnPumpStatus4 = (Button)findViewById(R.id.BtnPumpStatus4);
        mBtnPumpStatus5 = (Button)findViewById(R.id.BtnPumpStatus5);

        mIvPumpStatus1 = (ImageView)findViewById(R.id.IvPumpStatus1);
        mIvPumpStatus2 = (ImageView)findViewById(R.id.IvPumpStatus2);
        mIvPumpStatus3 = (ImageView)findViewById(R.id.IvPumpStatus3);
        mIvPumpStatus4 = (ImageView)findViewById(R.id.IvPumpStatus4);
        mIvPumpStatus5 = (ImageView)findViewById(R.id.IvPumpStatus5);
    }

    void OnOff() {
        // Mode 0 becomes 1, and any other value becomes 0. The new mode is then sent, and on
        // success the device is stored.
        if(mWaterPumpHvDevice.Mode == 0) {
            mWaterPumpHvDevice.Mode = 1;
        } else {
            mWaterPumpHvDevice.Mode = 0;
        }

        WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
        Cmd.Mode = mWaterPumpHvDevice.Mode;
        WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
            @Override
            public void OnResult(String devid, int ret) {
                if (ret == 0) {
                    WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                }
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = ret;
                mHandler.sendMessage(msg);
            }
        });
    }

    void SetFeedTime() {

        // The position in this list picks the feed time in minutes sent by SetFeedTime(byte): 0,
        // 15, 30, 45 or 60. "停止喂食" sends 0.
        final String items[] = {"停止喂食","15分钟","30分钟","45分钟","60分钟"};
        AlertDialog.Builder alb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        /*设置图标*/
        alb.setIcon(R.drawable.ic_launcher)
                /*设置标题*/
                .setTitle("请选择喂食时间")
                /*设置列表对话框,第一个参数：选项内容的数组，第二个参数是监听器*/
                .setItems(items,new DialogInterface.OnClickListener() {
                    /*which 是数组的下标，从0开始*/
                    public void onClick(DialogInterface dialog, int which) {
                        // which runs from 0 to 4, one for each item. No other index can come from
                        // this list.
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
                        }
                    }
                });
        alb.create().show();
    }

    void Refresh() {
        // Redraws every control from mWaterPumpHvDevice alone. It sends nothing, so calling it
        // again is harmless, apart from the alarm blink step at the end.
        mTvTitle.setText(mWaterPumpHvDevice.Dev.getName());
        if (isOnline) {
            mTvUid.setText(mWaterPumpHvDevice.Dev.getUid() + "(在线)");
        } else {
            mTvUid.setText(mWaterPumpHvDevice.Dev.getUid() + "(离线)");
        }
        // A feed time of 0 hides the label. INVISIBLE keeps its space in the layout.
        if (mWaterPumpHvDevice.FeedTime > 0) {
            mTvFeedTime.setText("喂食时间: " + (int)mWaterPumpHvDevice.FeedTime + " 分钟");
            mTvFeedTime.setVisibility(View.VISIBLE);
        } else {
            mTvFeedTime.setVisibility(View.INVISIBLE);
        }
        if (mWaterPumpHvDevice.TidalFlg == 0) {
            mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnoff);
        } else {
            mIvTidalOnOff.setImageResource(R.drawable.dingshi_turnon);
        }
        // The on/off icon is set to power_off here whatever the value of Mode.
        mIvOnOff.setImageResource(R.drawable.power_off);
        if (mWaterPumpHvDevice.KeyLock == 0) {
            mIvKeyLock.setImageResource(R.drawable.wavep_key_unlock);
        } else {
            mIvKeyLock.setImageResource(R.drawable.wavep_key_lockr);
        }
        // For example, Power 50 sets progress 49 and the text to 50. A Power of 0 gives progress
        // -1, which SeekBar clamps to 0.
        mSeekBar.setProgress(mWaterPumpHvDevice.Power - 1);
        mSeekBarLevel.setCurrentValues(mWaterPumpHvDevice.Power);
        mTvCurLevel.setText("" + (int)mWaterPumpHvDevice.Power);
        mTvRealtimePower.setText("功率 " + (int)mWaterPumpHvDevice.RealTimePower + "W");
        // The propeller speed follows RealTimePower, the power read from the device, not the
        // chosen level in Power.
        SetValueAnimator(mWaterPumpHvDevice.RealTimePower);

        // Also flips the blinking alarm icon, on top of the flip that the timer does every 500 ms.
        WarnIconProcess();
    }

    void SetMode(byte Mode) {
        // Sets any mode value given, unlike OnOff, which only switches between 0 and 1.
        mWaterPumpHvDevice.Mode = Mode;
        WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
        Cmd.Mode = mWaterPumpHvDevice.Mode;
        WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
            @Override
            public void OnResult(String devid, int ret) {
                if (ret == 0) {
                    WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                }
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = ret;
                mHandler.sendMessage(msg);
            }
        });
    }

    void SetFeedTime(byte FeedTime) {
        // The value is written to the in-memory device before sending, and it is stored only when
        // the device accepts it.
        mWaterPumpHvDevice.FeedTime = FeedTime;
        WaterPumpHvApi.MsgSetParamCmd Cmd = new WaterPumpHvApi.MsgSetParamCmd();
        Cmd.FeedTime = mWaterPumpHvDevice.FeedTime;
        WaterPumpHvApi.getInstance().SetParam(mDeviceId, Cmd, new WaterPumpHvApi.SetParamRsp() {
            @Override
            public void OnResult(String devid, int ret) {
                if (ret == 0) {
                    WaterPumpHvDevice.StoreDevice(devid, mWaterPumpHvDevice);
                }
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = ret;
                mHandler.sendMessage(msg);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created when the activity is built, on the main thread, so its messages run there. The reply
     * and timer code can run on other threads, and they post here to reach the views.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Closes the loading dialog for every reply, whatever its result.
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        // Reloading from storage, not keeping the in-memory copy, makes the screen
                        // show what the successful SetParam or GetParam stored.
                        mWaterPumpHvDevice = WaterPumpHvDevice.LoadDevice(mDeviceId);
                        Refresh();
                    }
                    break;
                case 2:
                    isOnline=DevIsOnlineApi.getInstance().getIsOnline();
                    Refresh();
                    break;
                // Sent by the timer every 500 ms, so a pump status of 1 to 5 toggles its icon
                // about twice a second.
                case 500:
                    WarnIconProcess();
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on the Timer's own thread. UI work goes through mHandler, while RequestStatus is called
     * straight from this thread.
     */
    class TimerTask500Ms extends TimerTask {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(500);

            // The 10 000 ms gap means about 20 ticks pass between status requests.
            if (System.currentTimeMillis() - mLastUpdateTime > 10000) {
                RequestStatus();
            }
        }
    }

    /**
     * A higher power gives a shorter rotation period, so the propeller spins faster.
     */
    void SetValueAnimator(int power) {
        /* 功率越大，转动周期越短 */
        int duration;
        // Zero power would divide by zero below. A 10 000 000 ms period makes the propeller turn
        // so slowly that it looks still.
        if (power == 0) {
            duration = 10000000;
        } else {
            // Integer division. For example, 100 W gives a 500 ms turn and 25 W gives 2000 ms.
            duration = 50000 / power;
        }
        // The animator is built and started only once. Later calls just change the duration of the
        // one that is running.
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofInt(0, 360);
            mValueAnimator.setDuration(duration);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int curValue = (int) animation.getAnimatedValue();
                    // The animated value runs linearly from 0 to 360 in each period, and the
                    // propeller's rotation follows it in degrees.
                    mIvPropellor.setRotation(curValue);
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
            mValueAnimator.setDuration(duration);
        }
    }

    void RequestStatus() {
        // The timestamp is set before the request goes out, so the next ticks skip requesting for
        // 10 seconds even while the reply is still pending.
        mLastUpdateTime = System.currentTimeMillis();

        // Asks for every listed field, so the reply can update all parts that Refresh draws.
        WaterPumpHvApi.MsgGetParamCmd Cmd = new WaterPumpHvApi.MsgGetParamCmd();
        Cmd.Power = true;
        Cmd.Mode = true;
        Cmd.FeedTime = true;
        Cmd.PumpStatus = true;
        Cmd.WavePeriod = true;
        Cmd.TidalFlg = true;
        Cmd.CfgTidal = true;
        Cmd.RealTimePower = true;
        Cmd.KeyLock = true;

        WaterPumpHvApi.getInstance().GetParam(mDeviceId, Cmd, new WaterPumpHvApi.GetParamRsp() {
            @Override
            public void OnResult(String devid, int ret, WaterPumpHvApi.MsgGetParamRsp msg) {
                /* 保存设备状态 */
                if (ret == 0) {
                    // The stored device is updated from the reply. mHandler then reloads it
                    // through LoadDevice, and that updates the screen.
                    WaterPumpHvDevice.StoreDevice(devid, msg);
                }
                Message m = new Message();
                m.what = 0;
                m.arg1 = ret;
                // The reply is attached as obj, but mHandler works from the stored device and not
                // from obj.
                m.obj = msg;
                mHandler.sendMessage(m);
            }
        });
    }

    void ShowDialog(String title) {
        final AlertDialog dialog;
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.alert_dialog, null, false);
        dialog = new AlertDialog.Builder(this).setView(view).create();

        TextView tvTitle = (TextView)view.findViewById(R.id.Title);
        tvTitle.setText(title);

        view.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes switches the mode through OnOff, redraws at once, and then closes the
                // dialog.
                OnOff();
                Refresh();
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager windowManager = this.getWindowManager();
        Display dispaly = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dispaly.getMetrics(dm);
        int x =  dm.widthPixels;
        int y = dm.heightPixels;
        // The width is set after show() and is three quarters of the screen. For example, 1080 px
        // gives 1080 / 4 * 3 = 810 px, and the height wraps the content.
        dialog.getWindow().setLayout(dm.widthPixels / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /* 根据泵状态闪烁对应的告警按钮和图标 */
    void WarnIconProcess() {
        // Each call flips the selected state of the button and icon that match the status, and
        // clears the other four. Repeated calls therefore make them blink. Values outside 0 to 5
        // leave every state as it is.
        switch (mWaterPumpHvDevice.PumpStatus) {
            // Status 0 clears all ten views, so nothing blinks.
            case 0:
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
                break;
            case 1:
                mIvPumpStatus2.setSelected(false);
                mIvPumpStatus3.setSelected(false);
                mIvPumpStatus4.setSelected(false);
                mIvPumpStatus5.setSelected(false);
                // The state is flipped, not set, so the blink goes on and off with each call.
                mIvPumpStatus1.setSelected(!mIvPumpStatus1.isSelected());
                mBtnPumpStatus1.setSelected(!mBtnPumpStatus1.isSelected());
                mBtnPumpStatus2.setSelected(false);
                mBtnPumpStatus3.setSelected(false);
                mBtnPumpStatus4.setSelected(false);
                mBtnPumpStatus5.setSelected(false);
                break;
            case 2:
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
                break;
            case 3:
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
                break;
            case 4:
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
                break;
            case 5:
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
                break;
        }
    }
}
