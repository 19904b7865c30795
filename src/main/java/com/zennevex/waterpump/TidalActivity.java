/*
 * Edits a water pump's tidal schedule: a list of time and power entries, each shown with a seek
 * bar. onResume first binds the list to the locally stored device record, then asks the pump for
 * its tidal config. A successful reply is stored, read back and posted to mHandler, which reveals
 * the list. Seek bar moves write straight into mWaterPumpDevice, and the default button overwrites
 * every entry with 24 new ones. Only Save sends the config to the pump, and the screen closes when
 * the pump accepts it. Every list read goes through the mWaterPumpDevice field, so replacing that
 * object redirects the adapter as well.
 */
package com.zennevex.waterpump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.WaterPump.WaterPumpApi;
import com.daltenix.WaterPump.WaterPumpDevice;

public class TidalActivity extends Activity {
    /**
     * Pump id taken from the launching intent. Every load, request and save uses it.
     */
    String mUid;

    LoadingDialog mLoadingDialog;
    /**
     * Current device record, shared by the adapter, the default filler and SaveConfig. It is
     * replaced on every successful status reply.
     */
    WaterPumpDevice mWaterPumpDevice;

    ListView mListView;
    ListViewAdapter mListViewAdapter;

    /**
     * Builds the launch intent. The Uid extra is the only input this screen reads from it.
     */
    public static Intent BuildIntent(Context context, String UID) {
        Intent intent = new Intent(context, TidalActivity.class);
        intent.putExtra("Uid", UID);
        return intent;
    }

    private void GetIntent() {
        Intent intent = getIntent();
        mUid = intent.getStringExtra("Uid");
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares view instances, so one listener serves the back, save and default buttons.
            if (v == findViewById(R.id.Back)) {
                finish();
            } else if (v == findViewById(R.id.Save)) {
                SaveConfig();
            } else if (v == findViewById(R.id.BtnDefault)) {
                // Restores the default curve locally only. Nothing reaches the pump until Save.
                initTimePowerList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tidal);
        GetIntent();
        ViewInit();
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the list to the stored record first, then asks the pump for fresh data. This
        // runs on every return to the screen.
        RefreshView();
        RequestStatus();

    }

    private Button button;

    void ViewInit() {
        // Retry button. A tap repeats the status request, and the first successful reply hides the
        // button.
        button = (Button) findViewById(R.id.btn_tidal_timeout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestStatus();
            }
        });
        findViewById(R.id.Back).setOnClickListener(mOnClickListener);
        findViewById(R.id.Save).setOnClickListener(mOnClickListener);
        mListView = (ListView) findViewById(R.id.ListView);
        findViewById(R.id.BtnDefault).setOnClickListener(mOnClickListener);
    }

    private void RequestStatus() {
        WaterPumpApi.MsgGetParamCmd msg = new WaterPumpApi.MsgGetParamCmd();
        // Asks only for the tidal part of the config.
        msg.CfgTidal = true;

        WaterPumpApi.getInstance().GetParam(mUid, msg, new WaterPumpApi.GetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result, WaterPumpApi.MsgGetParamRsp param) {
                // Failed replies are dropped, so nothing changes on screen.
                if (Result == 0) {
                    // Stores the reply under the pump id and reads it back, so later RefreshView
                    // calls start from this data.
                    WaterPumpDevice.StoreDevice(Uid, param);
                    mWaterPumpDevice = WaterPumpDevice.LoadDevice(Uid);
                    // Result is 0 here, so this always posts message 10. The handler then does the
                    // view work on its own thread instead of the callback's.
                    mHandler.sendEmptyMessage(Result + 10);
                }
            }
        });
    }

    private void initTimePowerList() {
        // Empties the list in place when it exists. The loop then appends 24 fresh entries, one
        // per hour.
        if (mWaterPumpDevice.CfgTidal.ListTimePower != null) {
            mWaterPumpDevice.CfgTidal.ListTimePower.clear();
        }
        int timeTemp = 0;
        for (int i = 0; i < 24; i++) {  //初始化所有时间点
            mWaterPumpDevice.CfgTidal.ListTimePower.add(new WaterPumpApi.TIME_POWER());
        }
        // Entry i gets time i*60, from 0 for entry 0 up to 1380 for entry 23.
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 0;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 60;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 120;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 180;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 240;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 300;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 360;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 420;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 480;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 540;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 600;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 660;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 720;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 780;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 840;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 900;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 960;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1020;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1080;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1140;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1200;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1260;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1320;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Time = 1380;

        timeTemp = 0;
        // Power curve: 30 for entries 0 to 7, rising by 10 from 40 at entry 8 to 100 at entries 14
        // to 16, then falling by 10 to 30 at entry 23.
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 40;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 50;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 60;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 70;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 80;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 90;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 100;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 100;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 100;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 90;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 80;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 70;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 60;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 50;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 40;
        mWaterPumpDevice.CfgTidal.ListTimePower.get(timeTemp++).Power = 30;
        // Redraws the rows. getView reads the entries afresh, so the new values show at once.
        mListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Built during field initialisation, so it runs messages on the looper of the thread that
     * constructed the activity. Message 0 carries a save result in arg1, and message 10 marks a
     * successful status read.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog.close();
                    // 0 means the pump accepted the config, so the screen closes. Any other result
                    // keeps the edits in place for another try.
                    if (msg.arg1 == 0) {
                        TidalActivity.this.finish();
                    } else {
                        ToastUtils.showToast(TidalActivity.this, "网络错误，保存失败");
                    }
                    break;
                case 10:
                    // Swaps the retry button for the list once data has arrived.
                    button.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListViewAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    void RefreshView() {
        // A fresh adapter each time. Its reads go through this field, so later reassignments are
        // seen without binding again.
        mWaterPumpDevice = WaterPumpDevice.LoadDevice(mUid);
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
    }

    private void SaveConfig() {
        mLoadingDialog.show();
        WaterPumpApi.MsgSetParamCmd msg = new WaterPumpApi.MsgSetParamCmd();
        // Serializes the tidal config to bytes, then to Base64 without line breaks for the message
        // field.
        msg.CfgTidal = Base64.encodeToString(mWaterPumpDevice.CfgTidal.toBytes(), Base64.NO_WRAP);
        Log.d("77cfg ", "" + msg.CfgTidal);
        WaterPumpApi.SetParamRsp rsp = new WaterPumpApi.SetParamRsp() {
            @Override
            public void OnResult(String Uid, int Result) {
                Log.d("TAG",
                        "Reslut=" + Result);
                // Posts the result instead of touching views here, leaving the dialog, the toast
                // and finish to mHandler.
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = Result;
                mHandler.sendMessage(msg);
            }
        };
        WaterPumpApi.getInstance().SetParam(mUid, msg, rsp);
    }

    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        public ListViewAdapter() {
        }

        @Override
        public int getCount() {
            return mWaterPumpDevice.CfgTidal.ListTimePower.size();
        }

        @Override
        public Object getItem(int position) {
            return mWaterPumpDevice.CfgTidal.ListTimePower.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so a row never carries
            // state from another position.
            View view = mInflater.inflate(R.layout.lvi_tidal, null);
            TextView TvTime = (TextView) view.findViewById(R.id.TvTime);
            final TextView TvPower = (TextView) view.findViewById(R.id.TvLevel);

            SeekBar seekBar = (SeekBar) view.findViewById(R.id.SeekBar);

            // The label is the row index plus the hour sign, so row 5 reads 5时 whatever its Time
            // value is.
            TvTime.setText(position + "时");
            seekBar.setProgress(mWaterPumpDevice.CfgTidal.ListTimePower.get(position).Power);
            TvPower.setText(mWaterPumpDevice.CfgTidal.ListTimePower.get(position).Power + "%");
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Writes the new value into the shared entry at once. The cast to byte keeps
                    // values up to 127 unchanged, so 80 stays 80.
                    mWaterPumpDevice.CfgTidal.ListTimePower.get(position).Power = (byte) progress;
                    TvPower.setText(progress + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            return view;
        }
    }
}
