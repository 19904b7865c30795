/*
 * An Android screen that shows and changes the settings of one oxygen pump, identified by a uid
 * passed in the launching Intent. While resumed, a 500 ms timer asks the device for all parameters
 * whenever more than 10 s have passed since the last request. Each reply is stored with
 * OxygenPumpHjDevice.StoreDevice and posted to mHandler, which reloads it on the main thread and
 * redraws through RefreshView. User actions (mode button and icons, power seek bar, interval and
 * feed-time dialogs) build a MsgSetParamCmd and send it through setParam; on success, setParam
 * requests a fresh read so the screen follows the device. Online status is checked on resume and
 * shown as a suffix on the uid label, and onPause detaches that listener and stops polling.
 */
package com.zennevex.oxygenpump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.OxygenPump.OxygenPumpHjApi;
import com.daltenix.OxygenPump.OxygenPumpHjDevice;
import com.daltenix.Utils.OnLineTip;

import java.util.Timer;
import java.util.TimerTask;

public class OxygenPumpHjActivity extends Activity implements View.OnClickListener {

    private TextView mTvTitle, mTvUid;

    /**
     * Read from the "Uid" extra in GetIntentData and passed to every device API call, so it must
     * be set before onResume starts polling.
     */
    private String mDeviceId;//检查的uid

    private TextView mTvFeedTime;//喂食时间
    private ImageView  mIvSettingFeedTime;//设置喂食时间

    private ImageView devInfo;//设备信息
    /**
     * Created in getAllParamValue and cancelled and nulled in release; because release runs before
     * each new schedule, this activity runs at most one polling timer at a time.
     */
    private Timer timer;
    private TimerTask timerTask;

    private SeekBar mSeekBar;
    private TextView mseekbar_num,tv_interal,txt_i,txt_f;

    private Button workMode, intervalParam, pw_status;
    private ImageView img_mode0,img_mode1,img_interal,img_feedtime;

    private RelativeLayout stopl_p;

    /**
     * Stays null until the first successful parameter read reaches mHandler; the work-mode button,
     * SetFeedTime and RefreshView check for null before using it.
     */
    OxygenPumpHjDevice mOxygenPumpHjDevice;
    private int slightnum = 0;
    /**
     * Time in ms when the last read was requested, not when it was answered; the polling task
     * compares against it, and the initial 0 makes the first tick request at once.
     */
    long mLastUpdateTime = 0;
    LoadingDialog mLoadingDialog;
    /**
     * Written by the OnLineTip callback and then read by mHandler when MSG_ONLINE is handled.
     */
    private boolean IsOnline = false;

    /**
     * 消息类型
     */
    private class EMasterMsgType
    {
        /**
         * For this code, arg1 carries the API result code from getAllParam, where 0 means success.
         */
        public final static int MSG_GET_PARAM        = 0;//获取所有参数
        public final static int MSG_ONLINE = 111;//是否在线
    }

    /**
     * Stores the uid under the "Uid" key that GetIntentData reads back, so both keys must stay the
     * same.
     */
    public static Intent BuildIntent(Context context, String mDeviceId) {
        Intent intent = new Intent(context, OxygenPumpHjActivity.class);
        intent.putExtra("Uid", mDeviceId);
        return intent;
    }

    void GetIntentData() {
        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_hj);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        GetIntentData();
        // The loading dialog stays up until the first MSG_GET_PARAM arrives, whether that read
        // succeeded or not.
        mLoadingDialog = new LoadingDialog(this, "加载中,请稍候");
        mLoadingDialog.show();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts polling; RefreshView then redraws any device already loaded and returns at once
        // on the first resume, while the device is still null.
        getAllParamValue();
        RefreshView();
        DevIsOnlineApi.getInstance().checkIsOnline("OxygenPumpHj",mDeviceId);
        // The callback may come from another thread, so it only records the flag and lets mHandler
        // update the label on the UI thread.
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean isOnline) {
                IsOnline = isOnline;
                mHandler.sendEmptyMessage(EMasterMsgType.MSG_ONLINE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the tip stops online results from reaching this activity while paused, and
        // release stops the polling timer until the next onResume.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.TvTitle);
        mTvUid = (TextView) findViewById(R.id.TvUid);
        mTvTitle.setText("增氧泵");
        mTvUid.setText(mDeviceId);

        tv_interal = (TextView) findViewById(R.id.tv_interal);
        // Interval and feed-time labels start hidden and are shown only by RefreshView or a dialog
        // choice once there is data to show.
        tv_interal.setVisibility(View.INVISIBLE);
        txt_i = (TextView) findViewById(R.id.text_interal);
        txt_i.setVisibility(View.INVISIBLE);
        txt_f = (TextView) findViewById(R.id.text_feedtime);
        txt_f.setVisibility(View.INVISIBLE);

        mTvFeedTime = (TextView) findViewById(R.id.tv_feedtime_hj);
        mTvFeedTime.setVisibility(View.INVISIBLE);
        img_mode0 = (ImageView) findViewById(R.id.oxygenhj_mode0_img);
        img_mode1 = (ImageView) findViewById(R.id.oxygenhj_mode1_img);
        img_interal = (ImageView) findViewById(R.id.oxygenhj_interal_img);
        img_feedtime = (ImageView) findViewById(R.id.oxygenhj_feedtime_img);
        img_mode0.setOnClickListener(this);
        img_mode1.setOnClickListener(this);
        img_interal.setOnClickListener(this);
        img_feedtime.setOnClickListener(this);

        workMode = (Button) findViewById(R.id.oxygen_workmode);
        workMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until the next MSG_GET_PARAM re-enables it, so repeated taps cannot
                // send toggles faster than the device answers; with no device loaded it stays
                // disabled until a read arrives.
                workMode.setClickable(false);
                if (mOxygenPumpHjDevice != null) {
                    OxygenPumpHjApi.MsgSetParamCmd msg = new OxygenPumpHjApi.MsgSetParamCmd();
                    msg.Mode = mOxygenPumpHjDevice.Mode;
                    // Toggles 0 to 1 and 1 to 0, updating the local copy and label before the
                    // reply; any other Mode value is sent back unchanged.
                    if (msg.Mode == 0) {
                        msg.Mode = 1;
                        mOxygenPumpHjDevice.Mode = 1;
                        workMode.setText("纳米模式");
                    } else if (msg.Mode == 1) {
                        msg.Mode = 0;
                        mOxygenPumpHjDevice.Mode = 0;
                        workMode.setText("高效模式");
                    }
                    setParam(msg);
                }
            }
        });

        intervalParam = (Button) findViewById(R.id.oxygen_intervalparam);
        intervalParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIntervalParam();
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.SeekBar_ox);
        mseekbar_num = (TextView) findViewById(R.id.SeekBar_ox_tv);
        // Progress 0..49 maps to power 1..50: for example, progress 0 shows "1" and progress 49
        // shows "50".
        mSeekBar.setMax(49);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                mseekbar_num.setText(progress + 1 + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the finger lifts, so dragging does not issue a command for every
                // step; power is progress + 1.
                OxygenPumpHjApi.MsgSetParamCmd msg = new OxygenPumpHjApi.MsgSetParamCmd();
                msg.Power = (short) (seekBar.getProgress() + 1);
                setParam(msg);
            }
        });

        devInfo = (ImageView) findViewById(R.id.IvSetting);
        devInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(OxygenPumpHjInfoActivity.BuildIntent(OxygenPumpHjActivity.this, mDeviceId,"OxygenPumpHj"));
            }
        });
        mIvSettingFeedTime = (ImageView) findViewById(R.id.IvSettingFeedTime);
        mIvSettingFeedTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFeedTime();
            }
        });

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * The null checks make this a no-op when nothing is scheduled, so onPause and getAllParamValue
     * can both call it freely.
     */
    public void release() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * On result code 0 the callback triggers getAllParam, which also resets mLastUpdateTime so the
     * timer waits another 10 s; on failure nothing happens, and any label changed early stays
     * until the next poll redraws it.
     */
    private void setParam(OxygenPumpHjApi.MsgSetParamCmd msg) {
        OxygenPumpHjApi.getInstance().SetParam(mDeviceId, msg, new OxygenPumpHjApi.SetParamRsp() {
            @Override
            public void OnResult(String s, int i) {
                if (0 == i) {

                    getAllParam();
                }
            }
        });
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so its callback runs
     * on the UI thread and can touch views.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case EMasterMsgType.MSG_GET_PARAM: {
                    // Runs for every reply, even a failed one, so the dialog always closes and the
                    // work-mode button is always re-enabled.
                    mLoadingDialog.close();
                    workMode.setClickable(true);
                    if (0 == msg.arg1) {
                        // Only a successful read reloads the device from the store and redraws; a
                        // failed read leaves the previous values on screen.
                        mOxygenPumpHjDevice = OxygenPumpHjDevice.LoadDevice(mDeviceId);
                        RefreshView();
                    }
                }
                break;
                case EMasterMsgType.MSG_ONLINE:
                    if(IsOnline){
                        mTvUid.setText(""+mDeviceId);
                    }else {
                        mTvUid.setText(mDeviceId+"(离线)");
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * The timestamp is set before the request, so the timer will not send another read for 10 s
     * while this one is outstanding.
     */
    private void getAllParam() {
        mLastUpdateTime = System.currentTimeMillis();
        OxygenPumpHjApi.MsgGetParamCmd msg = new OxygenPumpHjApi.MsgGetParamCmd();
        msg.Power = true;
        msg.IntervalParam = true;
        msg.Mode = true;
        msg.PumpStatus = true;
        msg.PumpInfo = true;
        msg.FeedTime = true;
        OxygenPumpHjApi.getInstance().GetParam(mDeviceId, msg, new OxygenPumpHjApi.GetParamRsp() {
            @Override
            public void OnResult(String s, int i, OxygenPumpHjApi.MsgGetParamRsp msg) {
                // The message is posted whatever the result code, so mHandler decides what to do
                // and still closes the loading dialog on failure.
                if (0 == i) {
                    OxygenPumpHjDevice.StoreDevice(s, msg);
                }
                android.os.Message message = new android.os.Message();
                message.what = EMasterMsgType.MSG_GET_PARAM;
                message.arg1 = i;
                message.obj = msg;
                mHandler.sendMessage(message);
            }
        });
    }

    private void getAllParamValue() {
        // Cancels any earlier timer first, so repeated resumes do not stack timers.
        release();
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - mLastUpdateTime > 10000) {
                    getAllParam();
                }
            }
        };
        // First tick at delay 0, then every 500 ms on a daemon thread. Example: a request at t=0
        // makes the ticks up to 10.0 s skip, because the difference must exceed 10000, so the next
        // read goes out at the 10.5 s tick.
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * 设置间隔开关模式
     */
    private void setIntervalParam()
    {
        // Item index i picks the mode: 0 keeps the pump always on, while 1 to 3 switch it on and
        // off for 15, 45 or 60 seconds.
        String[] intervalView = new String[] {"气泵常开","15秒开，15秒关","45秒开，45秒关","60秒开，60秒关"};
        AlertDialog.Builder setIntervalParamBuilder = new AlertDialog.Builder(OxygenPumpHjActivity.this,AlertDialog.THEME_HOLO_DARK);
        setIntervalParamBuilder.setIcon(R.drawable.ic_launcher);
        setIntervalParamBuilder.setTitle("请选择间隙模式");
        setIntervalParamBuilder.setItems(intervalView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OxygenPumpHjApi.MsgSetParamCmd setIntervalparam = new OxygenPumpHjApi.MsgSetParamCmd();
                // Three bytes: byte 0 is 0 for always on and 1 for interval mode, and bytes 1 and
                // 2 both hold the seconds; for example, choice 2 gives {1,45,45}. NO_WRAP keeps
                // the Base64 text free of line breaks.
                byte[] value = new byte[3];
                switch (i) {
                    case 0:
                        value[0] = 0;
                        value[1] = value[2] = 0;
                        //base64编码
                        setIntervalparam.IntervalParam = Base64.encodeToString(value, Base64.NO_WRAP);//将二进制编码成Base64
                        intervalParam.setText("气泵常开");
                        tv_interal.setText("常开");
                        txt_i.setVisibility(View.VISIBLE);
                        tv_interal.setVisibility(View.VISIBLE);
                        // Updating intervalParam[1] locally lets RefreshView, which switches on
                        // that byte, show the choice before the device replies.
                        mOxygenPumpHjDevice.intervalParam[1] = 0;
                        setParam(setIntervalparam);
                        break;
                    case 1:
                        value[0] = 1;
                        value[1] = value[2] = 15;
                        setIntervalparam.IntervalParam =  Base64.encodeToString(value,Base64.NO_WRAP);
                        mOxygenPumpHjDevice.intervalParam[1] = 15;
                        intervalParam.setText("15秒开,15秒关");
                        tv_interal.setText("15秒");
                        txt_i.setVisibility(View.VISIBLE);
                        tv_interal.setVisibility(View.VISIBLE);
                        setParam(setIntervalparam);
                        break;
                    case 2:
                        value[0] = 1;
                        value[1] = value[2] = 45;
                        setIntervalparam.IntervalParam =  Base64.encodeToString(value,Base64.NO_WRAP);
                        mOxygenPumpHjDevice.intervalParam[1] = 45;
                        intervalParam.setText("45秒开,45秒关");
                        tv_interal.setText("45秒");
                        txt_i.setVisibility(View.VISIBLE);
                        tv_interal.setVisibility(View.VISIBLE);
                        setParam(setIntervalparam);
                        break;
                    case 3:
                        value[0] = 1;
                        value[1] = value[2] = 60;
                        setIntervalparam.IntervalParam =  Base64.encodeToString(value,Base64.NO_WRAP);
                        mOxygenPumpHjDevice.intervalParam[1] = 60;
                        intervalParam.setText("60秒开,60秒关");
                        tv_interal.setText("60秒");
                        txt_i.setVisibility(View.VISIBLE);
                        tv_interal.setVisibility(View.VISIBLE);
                        setParam(setIntervalparam);
                        break;
                    default:
                        txt_i.setVisibility(View.INVISIBLE);
                        tv_interal.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
        setIntervalParamBuilder.create().show();
    }

    private void SetFeedTime()
    {
        // Choices map to 0, 15, 30, 45 and 60 minutes; 0 means stop feeding, and RefreshView shows
        // the feed labels only when the value is above 0.
        String[] feedTimeView = new String[] {"停止喂食","15分钟","30分钟","45分钟","60分钟"};
        AlertDialog.Builder feedtimeBuilder = new AlertDialog.Builder(OxygenPumpHjActivity.this,AlertDialog.THEME_HOLO_DARK);
        feedtimeBuilder.setIcon(R.drawable.ic_launcher);
        feedtimeBuilder.setTitle("请选择喂食时间");
        feedtimeBuilder.setItems(feedTimeView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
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
        feedtimeBuilder.create().show();
    }

    /**
     * Does nothing until a device has been loaded; it updates the local copy first, then sends
     * only the feed-time field.
     */
    private void SetFeedTime(byte feedTime)
    {
        if(mOxygenPumpHjDevice != null) {
            mOxygenPumpHjDevice.FeedTime = feedTime;
            OxygenPumpHjApi.MsgSetParamCmd msg = new OxygenPumpHjApi.MsgSetParamCmd();
            msg.FeedTime = mOxygenPumpHjDevice.FeedTime;
            setParam(msg);
        }
    }

    /**
     * Redraws every control from mOxygenPumpHjDevice, so changes made early in handlers are
     * replaced by stored values after each successful read.
     */
    private void RefreshView() {
        if (mOxygenPumpHjDevice == null) {
            return;
        }
        /**
         * 显示喂食时间
         */
        if (mOxygenPumpHjDevice.FeedTime > 0)
        {
            mTvFeedTime.setText(mOxygenPumpHjDevice.FeedTime + " 分");
            mTvFeedTime.setVisibility(View.VISIBLE);
            img_feedtime.setImageResource(R.drawable.ico_feed0);
            txt_f.setVisibility(View.VISIBLE);
        }
        else
        {
            mTvFeedTime.setVisibility(View.INVISIBLE);
            img_feedtime.setImageResource(R.drawable.ico_feed1);
            txt_f.setVisibility(View.INVISIBLE);
        }
        // Inverse of the seek-bar mapping: Power 20 gives progress 19 and the label "20". Setting
        // progress from code calls onProgressChanged but not onStopTrackingTouch, so no command is
        // sent.
        mSeekBar.setProgress(mOxygenPumpHjDevice.Power - 1);
        // Mode values other than 0 and 1 leave the mode label and icons as they were.
        if (mOxygenPumpHjDevice.Mode == 0) {
            workMode.setText("高效模式");
            img_mode0.setImageResource(R.drawable.ico_hieffect0);
            img_mode1.setImageResource(R.drawable.ico_nano1);
        } else if (mOxygenPumpHjDevice.Mode == 1) {
            workMode.setText("纳米模式");
            img_mode0.setImageResource(R.drawable.ico_hieffect1);
            img_mode1.setImageResource(R.drawable.ico_nano0);
        }
        // Switches on byte 1, the on-period in seconds. Only 0, 15, 45 and 60 are recognised; a
        // value such as 30 falls to default, which hides the labels and shows the always-on icon.
        switch (mOxygenPumpHjDevice.intervalParam[1])
        {
            case 0:
                intervalParam.setText("气泵常开");
                tv_interal.setText("常开");
                txt_i.setVisibility(View.VISIBLE);
                tv_interal.setVisibility(View.VISIBLE);
                img_interal.setImageResource(R.drawable.ico_interval1);
                break;
            case 15:
                intervalParam.setText("15秒开,15秒关");
                tv_interal.setText("15秒");
                txt_i.setVisibility(View.VISIBLE);
                tv_interal.setVisibility(View.VISIBLE);
                img_interal.setImageResource(R.drawable.ico_interval0);
                break;
            case 45:
                intervalParam.setText("45秒开,45秒关");
                tv_interal.setText("45秒");
                txt_i.setVisibility(View.VISIBLE);
                tv_interal.setVisibility(View.VISIBLE);
                img_interal.setImageResource(R.drawable.ico_interval0);
                break;
            case 60:
                intervalParam.setText("60秒开,60秒关");
                tv_interal.setText("60秒");
                txt_i.setVisibility(View.VISIBLE);
                tv_interal.setVisibility(View.VISIBLE);
                img_interal.setImageResource(R.drawable.ico_interval0);
                break;
            default:
                txt_i.setVisibility(View.INVISIBLE);
                tv_interal.setVisibility(View.INVISIBLE);
                img_interal.setImageResource(R.drawable.ico_interval1);
                break;
        }
    }

    /**
     * Shared listener for the four icons. The mode icons send the mode and change their images at
     * once but, unlike the work-mode button, leave mOxygenPumpHjDevice.Mode and the button text
     * until the next read redraws them.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oxygenhj_mode0_img:
            {
                OxygenPumpHjApi.MsgSetParamCmd msg = new OxygenPumpHjApi.MsgSetParamCmd();
                msg.Mode = 0;
                setParam(msg);
                img_mode0.setImageResource(R.drawable.ico_hieffect0);
                img_mode1.setImageResource(R.drawable.ico_nano1);
            }
            break;
            case R.id.oxygenhj_mode1_img:
            {
                OxygenPumpHjApi.MsgSetParamCmd msg = new OxygenPumpHjApi.MsgSetParamCmd();
                msg.Mode = 1;
                setParam(msg);
                img_mode0.setImageResource(R.drawable.ico_hieffect1);
                img_mode1.setImageResource(R.drawable.ico_nano0);
            }
            break;
            case R.id.oxygenhj_interal_img:
            {
                setIntervalParam();
            }
            break;
            case R.id.oxygenhj_feedtime_img:
            {
                SetFeedTime();
            }
            break;
            default:
                break;
        }

    }
}
