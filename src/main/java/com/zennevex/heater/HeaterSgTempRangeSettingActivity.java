/*
 * Lets the user set a heater device's allowed temperature range with a two-thumb seek bar.
 * onResume reloads the stored device and places the thumbs on a 15 to 36 degree scale. Save sends
 * both thumbs, multiplied by 100, through SetParamHttp. On success the callback writes the new
 * limits into the stored device. It also posts the code to mHandler, which closes the loading
 * dialog, shows the outcome and finishes on success.
 */
package com.zennevex.heater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zennevex.ifishtank.R;
import com.zennevex.ifishtank.utils.RangeSeekBar;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Heater.HeaterSgApi;
import com.daltenix.Heater.HeaterSgDevice;

public class HeaterSgTempRangeSettingActivity extends Activity {
    private String mUid;
    HeaterSgDevice mDevice;
    RangeSeekBar mRangeSeekBar;
    // 数据加载对话框
    private LoadingDialog mLoadingDialog;
    AlertDialog mModifyDlg;

    // 跳转到该页面
    public static Intent BuildIntent(Context packageContext, String uid) {
        Intent intent = new Intent(packageContext, HeaterSgTempRangeSettingActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    // 接收上一个页面传来的设备Uid
    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_temprangesetting);

        GetIntentData();
        ViewInit();
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        RefreshView();
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadingDialog.show();
                HeaterSgApi.MsgSetParamCmd cmd = new HeaterSgApi.MsgSetParamCmd();
                // The API takes hundredths of a degree, so 28.5 is sent as 2850. The Float cast
                // matches the float range set in RefreshView.
                cmd.MaxTemp = (Float)mRangeSeekBar.getSelectedMaxValue() * 100;
                cmd.MinTemp = (Float)mRangeSeekBar.getSelectedMinValue() * 100;
                HeaterSgApi.getInstance().SetParamHttp(mUid, cmd, new HeaterSgApi.SetParamRsp() {
                    @Override
                    public void OnResult(String reason, int code) {
                        // The message is sent before the stored device is updated, and the handler
                        // does not wait for that write.
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = code;
                        mHandler.sendMessage(message);
                        if (code == 0) {
                            mDevice.TempMax = cmd.MaxTemp;
                            mDevice.TempMin = cmd.MinTemp;
                            HeaterSgDevice.StoreDevice(mUid, mDevice);
                        }
                    }
                });
            }
        });
        mRangeSeekBar = (RangeSeekBar)findViewById(R.id.RangeSeekBar);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void RefreshView() {
        mDevice = HeaterSgDevice.LoadDevice(mUid);
        mRangeSeekBar.setRangeValues(15f, 36f);
        // A stored minimum of 0 counts as never set, and the defaults are used, placed just inside
        // the 15 to 36 scale.
        if (mDevice.TempMin == 0) {
            // 默认值
            mRangeSeekBar.setSelectedMaxValue(35.9);
            mRangeSeekBar.setSelectedMinValue(15.1);
        }
        else {
            // Turns stored hundredths back into degrees, so 2850 becomes 28.5.
            mRangeSeekBar.setSelectedMaxValue(mDevice.TempMax / 100f);
            mRangeSeekBar.setSelectedMinValue(mDevice.TempMin / 100f);
        }
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // SetParamHttp 返回
                    mLoadingDialog.close();
                    if (message.arg1 == 0) {
                        ToastUtils.showToast(HeaterSgTempRangeSettingActivity.this, "操作成功");
                        finish();
                    }
                    else {
                        ToastUtils.showToast(HeaterSgTempRangeSettingActivity.this, "操作失败");
                    }
                    break;
            }
            return false;
        }
    });
}
