/*
 * Lets the user choose a minimum and maximum temperature for the heater whose Uid arrives in the
 * launching intent, using a range slider that spans 15 to 36. Each resume reloads the stored
 * device record and places the slider thumbs from it. Save sends the selected pair over HTTP. The
 * result callback posts the error code to a handler that closes the loading dialog, shows a toast
 * and, on success, finishes. On success the callback also writes the new values into the stored
 * record. mDevice is shared between the refresh path and that callback.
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
import com.daltenix.Heater.HeaterApi;
import com.daltenix.Heater.HeaterDevice;

public class HeaterTempRangeSettingActivity extends Activity {
    RangeSeekBar mRangeSeekBar;
    HeaterDevice mDevice;
    AlertDialog mModifyDlg;
    private LoadingDialog mLoadingDialog;
    private String mUid;
    /**
     * A message with what 0 carries the save result in arg1. Zero shows the success toast and
     * closes the screen; any other code keeps it open so the user can retry.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message Msg) {
            switch (Msg.what) {
                case 0: {
                    mLoadingDialog.close();
                    if (Msg.arg1 == 0) {
                        ToastUtils.showToast(HeaterTempRangeSettingActivity.this, "操作成功");
                        finish();
                    } else {
                        ToastUtils.showToast(HeaterTempRangeSettingActivity.this, "操作失败");
                    }
                }
            }
            return false;
        }
    });

    /**
     * The Uid goes under the "Uid" key, which is the key GetIntentData reads back.
     */
    public static Intent BuildIntent(Context Ctx, String Uid) {
        Intent Int = new Intent(Ctx, HeaterTempRangeSettingActivity.class);
        Int.putExtra("Uid", Uid);
        return Int;
    }

    void GetIntentData(){
        mUid = getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_temprangesetting);
        // mUid must be set before onResume calls RefreshView, because LoadDevice is keyed by it.
        // ViewInit must likewise run first so that mRangeSeekBar exists by then.
        GetIntentData();
        ViewInit();
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record is reloaded on every resume, so the slider reflects the last stored range
        // rather than values from an earlier visit.
        RefreshView();
    }

    private void ViewInit() {
        this.findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();
                final HeaterApi.MsgSetParamCmd Cmd = new HeaterApi.MsgSetParamCmd();
                // The casts to Float hold because RefreshView sets the slider bounds as Float
                // values (15F and 36F).
                Cmd.MaxTemp = (Float) mRangeSeekBar.getSelectedMaxValue();
                Cmd.MinTemp = (Float) mRangeSeekBar.getSelectedMinValue();
                // The handler runs the dialog and toast work on the thread it was created on. The
                // stored record is changed only when ErrCode is 0, using the exact values that
                // were sent.
                HeaterApi.getInstance().SetParamHttp(mUid, Cmd, new HeaterApi.SetParamRsp() {
                    @Override
                    public void OnResult(String Uid, int ErrCode) {
                        Message Msg = new Message();
                        Msg.what = 0;
                        Msg.arg1 = ErrCode;
                        mHandler.sendMessage(Msg);
                        if (ErrCode == 0) {
                            mDevice.MaxTemp = Cmd.MaxTemp;
                            mDevice.MinTemp = Cmd.MinTemp;
                            HeaterDevice.StoreDevice(mUid, mDevice);
                        }
                    }
                });
            }
        });
        mRangeSeekBar = (RangeSeekBar) this.findViewById(R.id.RangeSeekBar);
    }

    void RefreshView() {
        mDevice = HeaterDevice.LoadDevice(mUid);
        mRangeSeekBar.setRangeValues(15F, 36F);
        // A MinTemp of 0 is taken to mean no saved range. A fresh device therefore opens with the
        // thumbs at 15.1 and 35.9, just inside the bounds.
        if (mDevice.MinTemp == 0) {
            mRangeSeekBar.setSelectedMaxValue(35.9);
            mRangeSeekBar.setSelectedMinValue(15.1);
        } else {
            mRangeSeekBar.setSelectedMaxValue(mDevice.MaxTemp);
            mRangeSeekBar.setSelectedMinValue(mDevice.MinTemp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
