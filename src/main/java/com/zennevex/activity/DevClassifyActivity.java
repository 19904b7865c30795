/*
 * Shows a two-pane picker for adding a device: the left list holds the device type names from
 * Common.types, and the right list holds the models of the chosen type. Choosing a type swaps a
 * new SameDevListAdapter into mModelRecycler and moves the highlight in DevListAdapter. When
 * opened through BuildIntent with a device type code, initSadapter preselects the matching type at
 * startup. A button leads to QR code adding instead. The activity finishes itself whenever it
 * stops, so returning to it always builds it from the start.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zennevex.Common;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.devlist.DevListAdapter;
import com.zennevex.utils.devlist.OnClickCallBack;
import com.zennevex.utils.devlist.SameDevListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备类型
 */
public class DevClassifyActivity extends Activity {

    private DevListAdapter adapter;
    private SameDevListAdapter sAdapter;
    private RecyclerView mModelRecycler;
    private int mDevType = 0;
    private ImageView scan_qr;
    /**
     * Filled in onCreate with one entry per element of Common.types, in the same order, so row
     * positions match the position numbers used in the click callback.
     */
    private List<String> tvname = new ArrayList<>();

    public static Intent BuildIntent(Context context, int DevType) {
        Intent intent = new Intent(context, DevClassifyActivity.class);
        intent.putExtra("DevType", DevType);
        return intent;
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {

                }
                break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_classify);

        for (int i = 0; i < Common.types.length; i++) {
            tvname.add(Common.types[i]);
        }

        findViewById(R.id.scan_qrcode_add_dev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DevClassifyActivity.this, AddByQRCodeActivity.class));
                // Finishing here means Back from the QR screen does not return to this picker.
                finish();
            }
        });

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The device type code is not a row position; initSadapter converts it. The default 0
        // matches no case there, so no type is preselected.
        mDevType = getIntent().getIntExtra("DevType", 0);
        mModelRecycler = (RecyclerView) findViewById(R.id.dev_num_recycler);
        mModelRecycler.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.dev_name_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //得到Adapter对象
        adapter = new DevListAdapter(this, tvname);
        //填充mRecyclerView的列表项
        mRecyclerView.setAdapter(adapter);
        //刷新mRecyclerView的列表内容
        adapter.notifyDataSetChanged();
        // Each row position from 0 to 6 picks one Common model array and passes the same number to
        // SameDevListAdapter. For example, tapping row 4 loads Common.wave with index 4 and
        // highlights row 4.
        adapter.setOnClickCallBack(new OnClickCallBack() {
            @Override
            public void callBack(int position) {
                switch (position) {
                    case 0:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.ifishtank, 0);
                        break;
                    case 1:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.camera, 1);
                        break;
                    case 2:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.heater, 2);
                        break;
                    case 3:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.water, 3);
                        break;
                    case 4:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.wave, 4);
                        break;
                    case 5:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.oxygen, 5);
                        break;
                    case 6:
                        sAdapter = new SameDevListAdapter(DevClassifyActivity.this, Common.outlet, 6);
                        break;
                }
                // The model list is replaced by a new adapter on every tap instead of updating the
                // old one.
                mModelRecycler.setAdapter(sAdapter);
                sAdapter.notifyDataSetChanged();
                // Moving the highlight needs a full refresh of the type list so the old row is
                // redrawn too.
                adapter.setThisPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        initSadapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Maps the device type from the intent to the list position it belongs to
    private void initSadapter() {
        // The codes do not run in list order. For example, code 8 loads Common.oxygen and
        // highlights row 5, while code 9 loads Common.wave at row 4. Codes not listed fall to
        // default and leave sAdapter unset.
        switch (mDevType) {
            case 1:
                sAdapter = new SameDevListAdapter(this, Common.ifishtank, 0);
                adapter.setThisPosition(0);
                break;
            case 2:
                sAdapter = new SameDevListAdapter(this, Common.camera, 1);
                adapter.setThisPosition(1);
                break;
            case 5:
                sAdapter = new SameDevListAdapter(this, Common.heater, 2);
                adapter.setThisPosition(2);
                break;
            case 7:
                sAdapter = new SameDevListAdapter(this, Common.water, 3);
                adapter.setThisPosition(3);
                break;
            case 8:
                sAdapter = new SameDevListAdapter(this, Common.oxygen, 5);
                adapter.setThisPosition(5);
                break;
            case 9:
                sAdapter = new SameDevListAdapter(this, Common.wave, 4);
                adapter.setThisPosition(4);
                break;
            case 10:
                sAdapter = new SameDevListAdapter(this, Common.outlet, 6);
                adapter.setThisPosition(6);
                break;
            default:
                break;
        }
        // Runs even when no case matched; in that case sAdapter is null, so the model list shows
        // nothing and only the type list is refreshed.
        mModelRecycler.setAdapter(sAdapter);
        if (sAdapter != null) {
            sAdapter.notifyDataSetChanged();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for any other screen, including the QR screen, closes this picker.
        finish();
    }
}
