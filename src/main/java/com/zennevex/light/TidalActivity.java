/*
 * Lets the user edit a light device's tidal schedule and send it to the device. The schedule is a
 * list of time and level entries, shown one row per entry with a seek bar. On every resume the
 * device record is loaded from storage using the uid passed in the intent, and each row's seek bar
 * writes straight into that record's CfgTidal list. Save sends that same list through
 * LightApi.SetParam. The callback stores the record locally on success and hands the result to
 * mHandler, which closes the loading dialog and either finishes or shows an error toast.
 */
package com.zennevex.light;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Light.LightApi;
import com.daltenix.Light.LightDevice;

public class TidalActivity extends Activity {
    String mUid;
    LightDevice mLightDevice;
    ListView mListView;
    ListViewAdapter mListViewAdapter;
    LoadingDialog mLoadingDialog;
    /**
     * Builds the intent that opens this screen; the uid goes under the "Uid" extra, the same key
     * GetIntent reads, so the two must change together.
     */
    public static Intent BuildIntent(Context context, String uid) {
        Intent intent = new Intent(context, TidalActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }
    private void GetIntent() {
        mUid = getIntent().getStringExtra("Uid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tidal);
        // mUid must be set before RefreshView or any click handler runs, since all of them use it
        // to reach the device.
        GetIntent();
        ViewInit();
        mLoadingDialog = new LoadingDialog(TidalActivity.this, "正在处理，请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so mLightDevice is replaced with whatever LoadDevice returns for
        // mUid and a new adapter is bound over it, and the rows always read the record loaded
        // here.
        RefreshView();
    }
    void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();
                LightApi.MsgSetParamCmd Data = new LightApi.MsgSetParamCmd();
                // The cfg is handed over by reference, so the command carries exactly what the
                // seek bars wrote into mLightDevice.
                Data.CfgTidal = mLightDevice.CfgTidal;
                LightApi.getInstance().SetParam(mUid, Data, new LightApi.SetParamRsp() {
                    @Override
                    public void OnResult(String Uid, int Reslut) {
                        Log.d("TAG", "Reslut=" + Reslut);
                        // Only a zero result writes the record to local storage; any other code
                        // leaves the stored copy as it was while the in-memory edits stay in
                        // mLightDevice.
                        if (Reslut == 0) LightDevice.StoreDevice(Uid, mLightDevice);
                        // The result travels in arg1 through mHandler so the dialog, finish and
                        // toast run on the thread that created the handler, the main thread,
                        // because field initializers run when the activity is constructed.
                        Message ResultMsg = new Message();
                        ResultMsg.what = 0;
                        ResultMsg.arg1 = Reslut;
                        mHandler.sendMessage(ResultMsg);
                    }
                });
            }
        });
        mListView = (ListView) findViewById(R.id.ListView);
        findViewById(R.id.BtnDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLightDevice.CfgTidal.ListTimeLevel.clear();
                // Exactly 24 entries must exist before the index assignments below, which touch
                // indexes 0 to 23; each new entry's four channel levels start at -1.
                for(int i = 0; i < 24; i++) {
                    LightApi.TIME_LEVEL Level = new LightApi.TIME_LEVEL();
                    Level.Level.RLevel = -1;
                    Level.Level.GLevel = -1;
                    Level.Level.BLevel = -1;
                    Level.Level.WLevel = -1;
                    mLightDevice.CfgTidal.ListTimeLevel.add(Level);
                }
                // Default curve: one entry per hour (time in minutes), level stored as a signed byte
                LightApi.TIME_LEVEL Level = mLightDevice.CfgTidal.ListTimeLevel.get(0);
                mLightDevice.CfgTidal.ListTimeLevel.get(0).Time = 0;                                                          Level.Time = 0;                                             mLightDevice.CfgTidal.ListTimeLevel.get(0).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(1).Time = 3600 / 60;                                                  mLightDevice.CfgTidal.ListTimeLevel.get(1).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(2).Time = (3600 * 2) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(2).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(3).Time = (3600 * 3) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(3).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(4).Time = (3600 * 4) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(4).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(5).Time = (3600 * 5) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(5).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(6).Time = (3600 * 6) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(6).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(7).Time = (3600 * 7) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(7).Level.Level = 3;
                mLightDevice.CfgTidal.ListTimeLevel.get(8).Time = (3600 * 8) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(8).Level.Level = 51;
                mLightDevice.CfgTidal.ListTimeLevel.get(9).Time = (3600 * 9) / 60;                                            mLightDevice.CfgTidal.ListTimeLevel.get(9).Level.Level = 102;
                // Levels are signed bytes shown unsigned in getView: 3 shows as 1%, 51 as 20%, 102
                // as 40%, -103 (153) as 60%, -52 (204) as 80%, -77 (179) as 70%, -26 (230) as 90%
                // and -1 (255) as 100%.
                mLightDevice.CfgTidal.ListTimeLevel.get(10).Time = (3600 * 10) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(10).Level.Level = -103;
                mLightDevice.CfgTidal.ListTimeLevel.get(11).Time = (3600 * 11) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(11).Level.Level = -52;
                mLightDevice.CfgTidal.ListTimeLevel.get(12).Time = (3600 * 12) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(12).Level.Level = -1;
                mLightDevice.CfgTidal.ListTimeLevel.get(13).Time = (3600 * 13) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(13).Level.Level = -1;
                mLightDevice.CfgTidal.ListTimeLevel.get(14).Time = (3600 * 14) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(14).Level.Level = -26;
                mLightDevice.CfgTidal.ListTimeLevel.get(15).Time = (3600 * 15) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(15).Level.Level = -52;
                mLightDevice.CfgTidal.ListTimeLevel.get(16).Time = (3600 * 16) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(16).Level.Level = -103;
                mLightDevice.CfgTidal.ListTimeLevel.get(17).Time = (3600 * 17) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(17).Level.Level = -77;
                mLightDevice.CfgTidal.ListTimeLevel.get(18).Time = (3600 * 18) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(18).Level.Level = -52;
                mLightDevice.CfgTidal.ListTimeLevel.get(19).Time = (3600 * 19) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(19).Level.Level = -26;
                mLightDevice.CfgTidal.ListTimeLevel.get(20).Time = (3600 * 20) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(20).Level.Level = -1;
                mLightDevice.CfgTidal.ListTimeLevel.get(21).Time = (3600 * 21) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(21).Level.Level = -1;
                mLightDevice.CfgTidal.ListTimeLevel.get(22).Time = (3600 * 22) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(22).Level.Level = -52;
                mLightDevice.CfgTidal.ListTimeLevel.get(23).Time = (3600 * 23) / 60;                                          mLightDevice.CfgTidal.ListTimeLevel.get(23).Level.Level = 51;
                // The adapter reads the list live through mLightDevice, so notifying it redraws
                // the rows with the new curve without rebinding.
                mListViewAdapter.notifyDataSetChanged();
            }
        });
    }

    void RefreshView() {
        mLightDevice = LightDevice.LoadDevice(mUid);
        mListViewAdapter = new ListViewAdapter();
        mListView.setAdapter(mListViewAdapter);
    }

    /**
     * Holds no list of its own: count, items and rows all read mLightDevice.CfgTidal.ListTimeLevel
     * at call time, so it follows whichever record RefreshView last loaded and any change the
     * default button makes.
     */
    class ListViewAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        public ListViewAdapter() {
            mInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return mLightDevice.CfgTidal.ListTimeLevel.size();
        }

        @Override
        public Object getItem(int position) {
            return mLightDevice.CfgTidal.ListTimeLevel.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, so the listener attached below belongs to this
            // row and position only.
            View view = mInflater.inflate(R.layout.lvi_tidal, null);
            TextView Time = (TextView) view.findViewById(R.id.TvTime);
            SeekBar seekbar = (SeekBar) view.findViewById(R.id.SeekBar);
            final TextView tvlevel = (TextView) view.findViewById(R.id.TvLevel);
            // The & 0xFF mask turns the stored signed byte into 0..255, so -103 reads as 153.
            double Level = mLightDevice.CfgTidal.ListTimeLevel.get(position).Level.Level & 0xFF;
            // The label is built from the row position plus an hour suffix, not from the entry's
            // Time field.
            Time.setText(position + "时");
            // Level is a double, so the division keeps its fraction, and adding 0.5 rounds it to
            // the nearest percent. For example, 153/255*100 = 60, 94 -> 37 (from 36.86) and 3 -> 1.
            int Value = (int)((Level / 255) * 100 + 0.5);
            seekbar.setProgress(Value);
            tvlevel.setText((Value) + "%");
            // The listener is attached after setProgress above, so setting the initial position
            // does not write a level back into the entry.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Map 0..100 percent back to a rounded 0..255 byte level
                    mLightDevice.CfgTidal.ListTimeLevel.get(position).Level.Level = (byte) (((255 * i) + 50) / 100);
                    tvlevel.setText(i+"%");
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

    /**
     * Only messages with what equal to 0 are handled; arg1 carries the SetParam result, and zero
     * closes this screen while any other value keeps it open with an error toast.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0) {
                mLoadingDialog.close();
                if(msg.arg1 == 0) {
                    finish();
                }
                else {
                    ToastUtils.showToast(TidalActivity.this, "网络错误，保存失败");
                }
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });
}
