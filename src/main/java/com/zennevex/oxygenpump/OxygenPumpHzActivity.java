/*
 * Shows and controls one oxygen pump, chosen by the "Uid" intent extra. The screen shows a locally
 * stored OxygenPumpHzDevice through RefreshView and sends user changes with
 * OxygenPumpHzApi.SetParam. While the activity is resumed, a timer asks the device for all
 * parameters with GetParam at most once every 10 seconds and stores the reply; an online check
 * reports back through a callback. Every API callback posts a Message to mHandler. There, what 0
 * closes the loading dialog, re-enables the mode button and, on Result 0, reloads the stored
 * device and redraws; what 111 rewrites the Uid label with the online flag. onResume starts
 * polling, and onPause cancels it and removes the online callback.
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
import android.util.Log;
import android.view.LayoutInflater;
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
import com.daltenix.OxygenPump.OxygenPumpHzApi;
import com.daltenix.OxygenPump.OxygenPumpHzDevice;
import com.daltenix.Utils.OnLineTip;

import java.util.Timer;
import java.util.TimerTask;

public class OxygenPumpHzActivity extends Activity {

    private String mDeviceId;
    private TextView mTvTitle;
    private TextView mTvUid;
    private ImageView devInfo;//设备信息
    private TextView mseekbar_num;
    private RelativeLayout stopl_p;
    private TextView stopl_num;
    private Button power_model;
    private Button power_status;
    private TextView light_p;
    private ImageView p_supply;
    /**
     * Last level chosen in the power-off dialog, written when the user lifts the thumb; it is 1 to
     * 100, like the values that dialog sends.
     */
    private int slightnum = 0;
    private Button workMode;//工作模式：点击切换
    private Button intervalParam;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Time of the last GetParam request in milliseconds; the initial 0 makes the first timer tick
     * fetch at once.
     */
    long mLastUpdateTime = 0;
    /**
     * Written by the online callback and read only when the handler processes message 111.
     */
    private boolean IsOnline = false;
    private SeekBar mSeekBar;
    LoadingDialog mLoadingDialog;
    /**
     * Cached device state; it stays null until LoadDevice returns one, and RefreshView does
     * nothing while it is null.
     */
    OxygenPumpHzDevice mOxygenPumpHzDevice;

    /**
     * The handler is built with the activity, so its callback runs on the main thread; timer and
     * API callbacks reach the views only by posting here.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Runs for every set or get reply, failed or not, so the mode button disabled
                    // on click is always re-enabled.
                    mLoadingDialog.close();
                    workMode.setClickable(true);
                    if (message.arg1 == 0) {
                        // The OnResult callbacks store the new values before posting, so reloading
                        // here picks up what was just saved.
                        mOxygenPumpHzDevice = OxygenPumpHzDevice.LoadDevice(mDeviceId);
                        RefreshView();
                    }
                    break;
                case 111:
                    if (IsOnline) {
                        mTvUid.setText("" + mDeviceId);
                    }
                    else {
                        mTvUid.setText(mDeviceId + "(离线)");
                    }
                    break;

            }
            return false;
        }
    });

    /**
     * The "Uid" key must match the key read in GetIntentData.
     */
    public static Intent BuildIntent(Context context, String deviceid) {
        Intent intent = new Intent(context,OxygenPumpHzActivity.class);
        intent.putExtra("Uid",deviceid);
        return intent;
    }

    void GetIntentData() {
        Intent i = getIntent();
        mDeviceId = i.getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_hz);
        // 键盘默认收起
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before initView, which writes mDeviceId into the Uid label.
        GetIntentData();

        mLoadingDialog = new LoadingDialog(this, "请稍候...");

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 向设备获取参数
        getAllParamValue();
        // Shows the cached values right away; the first poll replaces them when its reply arrives
        // through message 0.
        mOxygenPumpHzDevice = OxygenPumpHzDevice.LoadDevice(mDeviceId);
        RefreshView();


        DevIsOnlineApi.getInstance().checkIsOnline("OxygenPumpHz", mDeviceId);
        // The result comes through OnLineTip, which sets IsOnline and posts 111 so that the label
        // changes on the handler's thread.
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult(boolean b) {
                IsOnline = b;
                mHandler.sendEmptyMessage(111);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the callback and stopping the timer keeps a paused screen from polling or being
        // updated; onResume sets both up again.
        DevIsOnlineApi.getInstance().setOnLineTip(null);

        release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 初始化各控件
     */
    private void initView() {

        // 标题栏
        // Uid
        mTvTitle = (TextView) findViewById(R.id.TvTitle);
        mTvUid = (TextView) findViewById(R.id.TvUid);
        mTvTitle.setText("增氧泵");
        mTvUid.setText(mDeviceId);

        //断电后档位
        stopl_num = (TextView) findViewById(R.id.tv_stop_lightning_num);
        //供电模式
        power_model = (Button) findViewById(R.id.btn_power_model);
        //充电状态
        power_status = (Button) findViewById(R.id.btn_power_status);
        //剩余电量 百分比
        light_p = (TextView) findViewById(R.id.oxygen_percentage);
        p_supply = (ImageView) findViewById(R.id.oxygen_supply_img);

        //设置工作模式
        workMode = (Button)findViewById(R.id.oxygen_workmode);
        // Toggles the cached WorkMode between 0 and 1 and changes the label before the reply
        // comes. A value other than 0 or 1 is sent unchanged. The button stays disabled until a
        // what 0 message arrives.
        workMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workMode.setClickable(false);

                // 发送命令，参数赋值
                OxygenPumpHzApi.MsgSetParamCmd cmd = new OxygenPumpHzApi.MsgSetParamCmd();
                cmd.WorkMode = mOxygenPumpHzDevice.WorkMode;
                if (cmd.WorkMode == 0) {
                    cmd.WorkMode = 1;
                    workMode.setText("纳米模式");
                }
                else if (cmd.WorkMode == 1) {
                    cmd.WorkMode = 0;
                    workMode.setText("节能模式");
                }

                // On success, setParam copies the new WorkMode into the cache and store, so the
                // next refresh keeps the label that was set here.
                setParam(cmd);
            }
        });

        // 设置间隙模式
        intervalParam = (Button)findViewById(R.id.oxygen_intervalparam);
        intervalParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntervalParam();
            }
        });


        // 调档SeekBar
        mSeekBar = (SeekBar) findViewById(R.id.SeekBar_ox);
        mseekbar_num = (TextView) findViewById(R.id.SeekBar_ox_tv);
        // Progress 0 to 99 stands for levels 1 to 100; every read and write here adds or subtracts
        // 1.
        mSeekBar.setMax(99);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mseekbar_num.setText("当前档位 ： " + (i + 1));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 发送命令，参数赋值
                final OxygenPumpHzApi.MsgSetParamCmd Cmd = new OxygenPumpHzApi.MsgSetParamCmd();
                // The command is sent only when the thumb is released, not on every step. For
                // example, progress 49 sends Power 50.
                Cmd.Power = (short)(seekBar.getProgress() + 1);
                OxygenPumpHzApi.getInstance().SetParam(mDeviceId, Cmd, new OxygenPumpHzApi.SetParamRsp() {
                    @Override
                    public void OnResult(String Uid, int Result) {

                        if (Result == 0)
                        {
                            // The cache is updated before StoreDevice so that the handler's reload
                            // of the stored device shows the new level.
                            mOxygenPumpHzDevice.Power = Cmd.Power;
                            OxygenPumpHzDevice.StoreDevice(Uid, mOxygenPumpHzDevice);
                        }
                        Message m = new Message();
                        m.what = 0;
                        m.arg1 = Result;
                        m.obj = Result;
                        mHandler.sendMessage(m);

                    }

                });

            }
        });
        // 设备信息
        devInfo = (ImageView) findViewById(R.id.IvSetting);
        devInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转至设备信息界面
                startActivity(OxygenPumpHzInfoActivity.BuildIntent(OxygenPumpHzActivity.this, mDeviceId, "OxygenPumpHz"));
            }
        });
        //点击断电后档位
        stopl_p = (RelativeLayout) findViewById(R.id.stop_lightning_power);
        stopl_p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowSeekBarDlg();
            }
        });

        // 返回
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Opens a dialog for the level used after power loss (PowerAtBatt), with the same 1 to 100
     * mapping. Save sends the value and closes at once without waiting for the reply. Cancel
     * closes and redraws from the cache.
     */
    private void ShowSeekBarDlg() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_seekbar, null);
        builder.setView(view);
        final AlertDialog dlg = builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.SeekBar);
        seekBar.setMax(99);

        Button btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final OxygenPumpHzApi.MsgSetParamCmd cmd = new OxygenPumpHzApi.MsgSetParamCmd();
                // The command carries only PowerAtBatt; the slider value becomes a level by adding
                // 1.
                cmd.PowerAtBatt = (short) (seekBar.getProgress() + 1);

                OxygenPumpHzApi.getInstance().SetParam(mDeviceId, cmd, new OxygenPumpHzApi.SetParamRsp() {
                    @Override
                    public void OnResult(String Uid, int Result) {
                        if (Result == 0)
                        {
                            // On success, the cache is updated and then stored, so the handler's
                            // reload shows the saved level.
                            mOxygenPumpHzDevice.PowerAtBatt = cmd.PowerAtBatt;
                            OxygenPumpHzDevice.StoreDevice(Uid, mOxygenPumpHzDevice);
                        }
                        Message m = new Message();
                        m.what = 0;
                        m.arg1 = Result;
                        m.obj = Result;
                        mHandler.sendMessage(m);
                    }
                });
                dlg.dismiss();

            }
        });
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                RefreshView();
            }
        });

        TextView tvTitle = view.findViewById(R.id.TvTitle);
        final TextView tvValue = view.findViewById(R.id.TvValue);
        TextView tvMin = view.findViewById(R.id.TvMin);
        TextView tvMax = view.findViewById(R.id.TvMax);
        tvTitle.setText("设置断电后档位");
        tvMin.setText("1");
        tvMax.setText("100");
        // Starts the slider at the cached value; for example, PowerAtBatt 30 gives progress 29 and
        // the label "30".
        seekBar.setProgress(mOxygenPumpHzDevice.PowerAtBatt - 1);
        tvValue.setText("" + mOxygenPumpHzDevice.PowerAtBatt);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvValue.setText("" + (i + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is only recorded here; Save reads the slider again rather than this
                // field.
                slightnum = seekBar.getProgress() + 1;
                Log.d("---power stop", "" + slightnum);//控制台调试,输出以供观察
            }
        });

        dlg.show();
    }

    //清除定时器
    public void release() {
        // Cancels and nulls both the task and the timer, so calling it twice or with nothing
        // running does nothing. This lets getAllParamValue and onPause call it freely.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // -----------------------------setParam-----------------------------------------
    private void setParam(final OxygenPumpHzApi.MsgSetParamCmd cmd){
        OxygenPumpHzApi.getInstance().SetParam(mDeviceId, cmd, new OxygenPumpHzApi.SetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result) {

                if (Result == 0) {
                    //重新保存参数
                    if (cmd.WorkMode != null) mOxygenPumpHzDevice.WorkMode = cmd.WorkMode;
                    if (cmd.IntervalParam != null) mOxygenPumpHzDevice.IntervalParam = cmd.IntervalParam;
                    OxygenPumpHzDevice.StoreDevice(Uid, mOxygenPumpHzDevice);
                }
                Message m = new Message();
                m.what = 0;
                m.arg1 = Result;
                m.obj = Result;
                mHandler.sendMessage(m);

            }
        });
    }

    // -----------------------------getParam-----------------------------------------
    private void getAllParam(){
        // The timestamp is taken when the request starts, not when it ends, so the timer won't
        // send another one for 10 seconds even if no reply comes.
        mLastUpdateTime = System.currentTimeMillis();
        final OxygenPumpHzApi.MsgGetParamCmd cmd = new OxygenPumpHzApi.MsgGetParamCmd();
        cmd.Power = true;
        cmd.IntervalParam = true;
        cmd.WorkMode = true; // 工作模式：节能模式/纳米模式
        cmd.Status = true;
        cmd.PumpInfo = true;
        cmd.PowerAtBatt = true; // 断电后供电功率
        cmd.BattCap = true; // 剩余电量百分比
        // Asks for every field. On success the reply itself is stored, and the handler then
        // reloads the device from the store.
        OxygenPumpHzApi.getInstance().GetParam(mDeviceId, cmd, new OxygenPumpHzApi.GetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result, OxygenPumpHzApi.MsgGetParamRsp rsp) {
                if (Result == 0) {

                    OxygenPumpHzDevice.StoreDevice(Uid, rsp);

                }
                Message m = new Message();
                m.what = 0;
                m.arg1 = Result;
                m.obj = rsp;
                mHandler.sendMessage(m);
            }
        });
    }
    /**
     * Calls release first so that only one timer ever runs. The daemon timer ticks every 500 ms
     * from the start, and a tick calls getAllParam only when more than 10000 ms have passed since
     * the last request. For example, a request at t=0 means the next one goes out on the first
     * tick after t=10000.
     */
    private void getAllParamValue() {
        // 先停掉定时器
        release();
        // The daemon timer thread does not keep the process alive.
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                // After a pause and a resume within 10 seconds, mLastUpdateTime still holds the
                // earlier request, so the first fetch waits until that window ends.
                if (currentTimeMillis - mLastUpdateTime > 10 * 1000) {
                    getAllParam();
                }
            }
        };
        timer.schedule(timerTask, 0, 500);
    }

    // 设置间隙模式
    private void setIntervalParam() {
        // Each menu index i is sent as a 3-byte value. Byte 0 is 0 for always-on and 1 for the
        // other options, and bytes 1 and 2 are equal. RefreshView picks its label by byte 1, so
        // those values must match its cases.
        String[] items = new String[] { "气泵常开","15秒开，15秒关","45秒开，45秒关", "60秒开，60秒关"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(R.drawable.ic_launcher)
                .setTitle("请选择间隙模式")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final OxygenPumpHzApi.MsgSetParamCmd cmd = new OxygenPumpHzApi.MsgSetParamCmd();
                        byte value[] = new byte[3];
                        switch (i) {
                            case 0:
                                value[0] = (byte) 0x00;
                                value[1] = (byte) 0x00;
                                value[2] = (byte) 0x00;
                                // NO_WRAP keeps a line break out of the encoded string placed in
                                // the command.
                                cmd.IntervalParam = Base64.encodeToString(value, Base64.NO_WRAP);
                                intervalParam.setText("气泵常开");
                                // The label changes before the reply; on success, setParam stores
                                // the new IntervalParam in the cache.
                                setParam(cmd);
                                break;
                            case 1:
                                value[0] = (byte) 0x01;
                                value[1] = (byte) 0x0F;
                                value[2] = (byte) 0x0F;
                                cmd.IntervalParam = Base64.encodeToString(value, Base64.NO_WRAP);
                                intervalParam.setText("15秒开,15秒关");
                                setParam(cmd);
                                break;
                            case 2:
                                value[0] = (byte) 0x01;
                                value[1] = (byte) 0x2D;
                                value[2] = (byte) 0x2D;
                                cmd.IntervalParam = Base64.encodeToString(value, Base64.NO_WRAP);
                                intervalParam.setText("45秒开,45秒关");
                                setParam(cmd);
                                break;
                            case 3:
                                value[0] = (byte) 0x01;
                                value[1] = (byte) 0x3C;
                                value[2] = (byte) 0x3C;
                                cmd.IntervalParam = Base64.encodeToString(value, Base64.NO_WRAP);
                                intervalParam.setText("60秒开,60秒关");
                                setParam(cmd);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create().show();
    }


    /**
     * Copies the cached device into every view and returns early if nothing has been loaded.
     */
    private void RefreshView()
    {
        if (mOxygenPumpHzDevice == null)
        {
            return;
        }

        // 档位
        mSeekBar.setProgress(mOxygenPumpHzDevice.Power - 1);
        // 剩余电量
        light_p.setText(" " + mOxygenPumpHzDevice.BattCap + "%");

        // 断电后档位
        stopl_num.setText("" + mOxygenPumpHzDevice.PowerAtBatt);

        // 工作模式
        if (mOxygenPumpHzDevice.WorkMode == 0) {
            workMode.setText("节能模式");
        }
        else if (mOxygenPumpHzDevice.WorkMode == 1) {
            workMode.setText("纳米模式");
        }

        // 间隙模式
        switch (OxygenPumpHzDevice.intervalParam[1])
        {
            case 0x00:
                intervalParam.setText("气泵常开");
                break;
            case 0x0F:
                intervalParam.setText("15秒开,15秒关");
                break;
            case 0x2D:
                intervalParam.setText("45秒开,45秒关");
                break;
            case 0x3C:
                intervalParam.setText("60秒开,60秒关");
                break;
        }


        // 供电模式：交流供电/电池供电
        if ((mOxygenPumpHzDevice.Status & 0x02) != 0)
        {
            power_model.setText("电池供电");
            p_supply.setImageResource(R.drawable.oxygen_power_supply);
        }
        else
        {
            power_model.setText("交流供电");
            p_supply.setImageResource(R.drawable.oxygen_ac_supply);
        }
        // 充电状态：电池充电/电池放电
        if ((mOxygenPumpHzDevice.Status & 0x04) != 0)
        {
            power_status.setText("正在充电");
        }
        else
        {
            power_status.setText("放电");
        }
    }

}
