/*
 * Searches the local network for heater devices and lets the user add one to their account. While
 * the activity is visible, a runnable on mHandler runs a scan once a second. Each scan reply
 * reaches mHandler as message 1, which drops models other than HEATER and Uids already listed,
 * then appends a HeaterDev to mHeaterDevList and refreshes the adapter. Tapping a row calls
 * AddDev, which sends a full HeaterDev record through UserApi.AddOrUpdateDev and reports the
 * result as message 0. On success the device is also added to UserInfo's list and the activity
 * finishes. mAdding blocks a second add while one is pending.
 */
package com.zennevex.heater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.Heater.HeaterApi;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HeaterInLanActivity extends Activity {
    private LoadingDialog mLoadingDialog;
    private DeviceListAdapter mAdapter;
    private ArrayList<DeviceProto.HeaterDev> mHeaterDevList = new ArrayList<>();
    /**
     * Set when an add request is sent. It is cleared only by a failure reply, because a success
     * finishes the activity.
     */
    private boolean mAdding = false;
    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is the row position set in onBindViewHolder. mHeaterDevList is only ever
            // appended to, so the position still indexes the same device.
            int i = (Integer) view.getTag();
            DeviceProto.HeaterDev dev = mHeaterDevList.get(i);
            AddDev(dev);
        }
    }

    public static Intent BuildIntent(Context context) {
        Intent intent = new Intent(context, HeaterInLanActivity.class);
        return intent;
    }
    private void GetIntent() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_in_lan);
        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan starts 100 ms after the activity becomes visible. onStop removes the
        // pending run, so scanning pauses while the activity is hidden and resumes on the next
        // onStart.
        mHandler.postDelayed(mRunable, 100);
    }
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mRunable);
    }
    private TimingRunable mRunable = new TimingRunable();
    // scans the LAN for devices once a second while the activity is visible
    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            // The runnable already runs on mHandler's main-thread looper, so runOnUiThread
            // executes this block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeaterApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp msg) {
                            // Each reply is forwarded as message 1 with the reply object in obj,
                            // so the list is updated on the main thread.
                            Message message = new Message();
                            message.what = 1;
                            message.obj = msg;
                            mHandler.sendMessage(message);
                        }
                    });
                }
            });
            // Rescheduling at the end keeps exactly one pending run, spaced 1000 ms after the
            // previous one.
            mHandler.postDelayed(this, 1000);
        }
    }
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // arg1 holds err from AddOrUpdateDev; only 0 counts as success.
                    if (message.arg1 == 0) {
                        ToastUtils.showToast(HeaterInLanActivity.this, "添加成功");
                        finish();
                    } else {
                        // Clearing the flag lets the user tap again to retry.
                        mAdding = false;
                        ToastUtils.showToast(HeaterInLanActivity.this, "添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp msg = (LSIotApi.MsgScanDevRsp) message.obj;
                    // Replies from other models are only logged, and the loading dialog stays
                    // open.
                    if (msg.Model.equals("HEATER") == false) {
                        Log.d("TAG", "型号:" + msg.Model + " " + msg.Uid);
                        break;
                    }
                    // The dialog closes on the first HEATER reply; later replies call close again.
                    mLoadingDialog.close();
                    // The same device answers every scan, so this check keeps one row per Uid.
                    // Example: a Uid seen in three scans still gives one row. Returning here
                    // leaves handleMessage without a refresh.
                    for (DeviceProto.HeaterDev item : mHeaterDevList) {
                        if (item.getUid().equals(msg.Uid)) {
                            return false;
                        }
                    }
                    // A listing record. The adapter reads only its Uid, and AddDev reads only its
                    // Uid and Model.
                    DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
                    builder.setUid(msg.Uid);
                    builder.setModel(msg.Model);
                    builder.setSubType(1);
                    builder.setDevType(DeviceProto.DEV_TYPE.HEATER);

                    builder.setName("加热板");
                    mHeaterDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });
    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Shown until the first heater reply or until onDestroy.
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
      mLoadingDialog.show();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(HeaterInLanActivity.this));
        // The adapter is given mHeaterDevList itself, so appending in the handler and calling
        // notifyDataSetChanged shows each new row.
        mAdapter = new DeviceListAdapter(HeaterInLanActivity.this, mHeaterDevList, new OnClickDeviceItemListener());
        recyclerView.setAdapter(mAdapter);
    }
    void AddDev(final DeviceProto.HeaterDev dev) {
        // Ignores taps while a request is pending. A Uid already in UserInfo gets a toast instead
        // of a second request.
        if (mAdding) return;
        DeviceProto.HeaterDev heaterDev = UserInfo.getInstance().GetHeaterDev(dev.getUid());
        if (heaterDev != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        // Set before the asynchronous call, so a repeated tap during the request is ignored.
        mAdding = true;

        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        dev.getUid();

        builder.setName("圣盾加热棒");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);

        builder.setUid(dev.getUid());
        builder.setModel(dev.getModel());
        builder.setVendor("Example Vendor Ltd.");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.HeaterDev newDev = builder.build();
        // Data carries the serialized protobuf record built just above, keyed by the same Uid.
        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = dev.getUid();
        item.Type = 5;
        item.Data = newDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "Heater", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int err, JSONObject json) {
                // The result goes to the main thread as message 0 with err in arg1. The local
                // UserInfo list is extended and StoreUser is called only when err is 0.
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = err;
                mHandler.sendMessage(message);
                if (err == 0) {
                    UserInfo.getInstance().mHeaterDevList.add(newDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy. The dialog was created in ViewInit, which onCreate always
        // runs first.
        mLoadingDialog.close();
        super.onDestroy();
    }
    /**
     * Follows the same add flow as AddDev, but for a bare uid with a fixed model and without the
     * mAdding guard. It still reports through message 0.
     */
    private void addTest(String uid) {
        if (UserInfo.getInstance().GetHeaterDev(uid) != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        builder.setName("圣盾加热棒");
        builder.setSubType(2);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);

        builder.setUid(uid);
        builder.setModel("HEATER");
        builder.setVendor("Example Vendor Ltd.");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.HeaterDev heaterDev = builder.build();
        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = uid;
        item.Type = 5;
        item.Data = heaterDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "Heater", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int err, JSONObject json) {
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = err;
                mHandler.sendMessage(message);
                if (err == 0) {
                    UserInfo.getInstance().mHeaterDevList.add(heaterDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }
    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private View.OnClickListener onClickListener;
        private List<DeviceProto.HeaterDev> mHeaterDevList;
        public DeviceListAdapter(Context ctx, List<DeviceProto.HeaterDev> dev, View.OnClickListener listener) {
            context = ctx;
            mHeaterDevList = dev;
            onClickListener = listener;
        }
        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            return new DeviceHolder(v);
        }
        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceProto.HeaterDev dev = mHeaterDevList.get(position);
            holder.mTvName.setText(dev.getUid());
            // The label is recomputed on each bind from UserInfo, so a device already in the
            // account shows the first text and any other device shows the second.
            if (UserInfo.getInstance().GetHeaterDev(dev.getUid()) != null) {
                holder.mTvAction.setText("已添加");
            } else {
                holder.mTvAction.setText("添加");
            }
            // The position tag is how OnClickDeviceItemListener finds the device; one shared
            // listener serves every row.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }
        @Override
        public int getItemCount() {
            return mHeaterDevList.size();
        }
        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            TextView mTvAction;
            View mLayout;
            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mTvAction = (TextView) itemView.findViewById(R.id.TvAction);
                mLayout = itemView.findViewById(R.id.LayoutDev);
            }
        }
    }
}
