/*
 * Searches the local network for cameras with HiSearchSDK for SEARCH_TIME ms. Each result is
 * posted to mHandler as what=0 and listed once per uid. A delayed what=1 stops the search and
 * reports when nothing was found. mUidList and mAdapter are appended together, so a tapped row's
 * position indexes its uid, which is returned with RESULT_OK.
 */
package com.zennevex.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hichip.tools.HiSearchSDK;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the LAN for cameras for a few seconds and lists them. Tapping one returns RESULT_OK
 * with its uid in the "uid" extra (AddCameraActivity then adds it).
 */
public class SearchCameraActivity extends Activity {

    /**
     * Search length in milliseconds.
     */
    private static final int SEARCH_TIME = 5000;
    private HiSearchSDK mSearchSDK;
    /**
     * Kept parallel to mAdapter's rows, with one uid per row at the same index.
     */
    private List<String> mUidList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private LoadingDialog mLoadingDialog;

    /**
     * what=0 carries a search result in obj; what=1 ends the search.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    HiSearchSDK.HiSearchResult result = (HiSearchSDK.HiSearchResult) msg.obj;
                    // The dialog closes on the first result, and later results keep filling the
                    // list until the stop.
                    mLoadingDialog.close();
                    // The same camera may be reported more than once, so rows are de-duplicated by
                    // uid.
                    if (!mUidList.contains(result.uid)) {
                        mUidList.add(result.uid);
                        mAdapter.add(result.uid + "    " + result.ip);
                    }
                    break;
                }
                case 1: {
                    mSearchSDK.stop();
                    mLoadingDialog.close();
                    // Empty only if no result arrived before the stop.
                    if (mUidList.isEmpty()) {
                        ToastUtils.showToast(SearchCameraActivity.this, "没有搜索到摄像头");
                    }
                    break;
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_camera);
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvCamera = (ListView) findViewById(R.id.LvCamera);
        lvCamera.setAdapter(mAdapter);
        lvCamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Both lists are appended together only in case 0, so the position indexes the
                // uid.
                intent.putExtra("uid", mUidList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mLoadingDialog = new LoadingDialog(this, "正在搜索摄像头...");
        mSearchSDK = new HiSearchSDK(new HiSearchSDK.ISearchResult() {
            @Override
            public void onReceiveSearchResult(HiSearchSDK.HiSearchResult result) {
                // Moves the result from whatever thread the SDK calls back on to mHandler's
                // thread.
                mHandler.obtainMessage(0, result).sendToTarget();
            }
        });
        mLoadingDialog.show();
        mSearchSDK.search();
        // Schedules the what=1 stop.
        mHandler.sendEmptyMessageDelayed(1, SEARCH_TIME);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending stop and stops the search directly instead.
        mHandler.removeMessages(1);
        mSearchSDK.stop();
        mLoadingDialog.close();
        super.onDestroy();
    }
}
