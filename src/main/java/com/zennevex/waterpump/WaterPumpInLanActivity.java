/*
 * Searches the local network for water pumps about once a second while the screen is visible,
 * lists each recognised one and adds a tapped one to the user's account. Each run of TimingRunable
 * starts a scan, and every scan reply is posted to mHandler as message 1. There, replies of a
 * known model become a WaterPumpDev that is appended to mWaterPumpDevList once per Uid. A row tap
 * goes through OnClickDeviceItemListener to AddDev, whose server reply comes back as message 0 and
 * either finishes the screen or re-enables adding.
 */
package com.zennevex.waterpump;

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
import com.daltenix.LSIotApi;
import com.daltenix.WaterPump.WaterPumpApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WaterPumpInLanActivity extends Activity {

    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    private ArrayList<DeviceProto.WaterPumpDev> mWaterPumpDevList = new ArrayList<DeviceProto.WaterPumpDev>();
    /**
     * Set when an add request is sent and cleared only on failure, so further taps are ignored
     * until the server answers.
     */
    private boolean mAdding = false;

    /**
     * One instance is posted and reposted, so onStop can cancel the whole loop with a single
     * removeCallbacks.
     */
    private TimingRunable mRunable = new TimingRunable();

    /**
     * Label and sub type of the model in the scan reply being handled. They are written in message
     * 1 just before a device is built from them.
     */
    String mName;
    int mSubType;

    public static Intent BuildIntent(Context context) {
        Intent intent = new Intent(context, WaterPumpInLanActivity.class);
        return intent;
    }

    private void GetIntent() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waterpump_in_lan);
        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan runs 100 ms after the screen becomes visible, and TimingRunable then
        // reposts itself.
        mHandler.postDelayed(mRunable, 100L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the scan loop while the screen is hidden, and onStart starts it again. A scan that
        // has already started can still deliver replies to mHandler afterwards.
        mHandler.removeCallbacks(mRunable);
    }


    private void ViewInit() {
        //返回键
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        // The dialog stays until the first reply with a recognised model arrives; replies of other
        // models do not close it.
        mLoadingDialog.show();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter shares mWaterPumpDevList with the activity. One listener serves every row
        // and finds the row's device through the position stored as its tag.
        mAdapter = new DeviceListAdapter(this, mWaterPumpDevList, new OnClickDeviceItemListener());
        mRecyclerView.setAdapter(mAdapter);
    }

    void AddDev(final DeviceProto.WaterPumpDev dev) {
        // Ignores taps while a request is pending. A Uid already in the account only gets a toast.
        if (mAdding) return;
        if (UserInfo.getInstance().GetWaterPumpDev(dev.getUid()) != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        mAdding = true;
        UserApi.DevItem devItem = new UserApi.DevItem();
        devItem.Uid = dev.getUid();
        // The record sent to the server carries the type's enum number and the whole device
        // serialised as protobuf bytes, filed under the "WaterPump" category.
        devItem.Type = dev.getDevType().getNumber();
        devItem.Data = dev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(devItem, "WaterPump", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int Result, JSONObject devStatus) {
                // The result goes to the main thread as message 0 with Result in arg1, because the
                // toast, finish and mAdding reset must happen there.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = Result;
                mHandler.sendMessage(msg);
                // On success the device is also added to the local account and saved, so later
                // binds label its row 已添加 and AddDev refuses it.
                if (Result == 0) {
                    UserInfo.getInstance().mWaterPumpDevList.add(dev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(WaterPumpInLanActivity.this, "添加成功");
                        // Finishing without clearing mAdding keeps any further taps ignored while
                        // the screen closes.
                        WaterPumpInLanActivity.this.finish();
                    } else {
                        mAdding = false;
                        ToastUtils.showToast(WaterPumpInLanActivity.this, "添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp rsp = (LSIotApi.MsgScanDevRsp) msg.obj;

                    // Only two models are accepted: "WATERPUMP" becomes 潜水泵 with sub type 1, and
                    // "WATERPUMPHV" becomes 高压水泵 with sub type 2. Any other reply is logged and
                    // dropped before the dialog or list is touched.
                    if (rsp.Model.equals("WATERPUMP")) {
                        mName = "潜水泵";
                        mSubType = 1;
                    } else if (rsp.Model.equals("WATERPUMPHV")) {
                        mName = "高压水泵";
                        mSubType = 2;
                    } else {
                        Log.d("TAG", "型号:" + rsp.Model + " " + rsp.Uid);
                        break;
                    }

                    // Runs for every recognised reply, so it is called again on each later reply
                    // as well.
                    mLoadingDialog.close();
                    // Scans repeat every second and the same pump answers each time, so this Uid
                    // check keeps one row per device. Returning false here ends the message just
                    // as break would.
                    for (DeviceProto.WaterPumpDev dev : mWaterPumpDevList) {
                        if (dev.getUid().equals(rsp.Uid)) {
                            return false;
                        }
                    }

                    // Name and sub type come from the model mapping above. Device type, vendor,
                    // user and password are fixed values written into every scanned device.
                    DeviceProto.WaterPumpDev.Builder dev;
                    dev = DeviceProto.WaterPumpDev.newBuilder();
                    dev.setUid(rsp.Uid);
                    dev.setModel(rsp.Model);
                    dev.setDevType(DeviceProto.DEV_TYPE.WATER_PUMP);
                    dev.setSubType(mSubType);
                    dev.setName(mName);
                    dev.setVendor("示例水族设备公司");
                    dev.setUser("admin");
                    dev.setPwd("YOUR_DEVICE_PASSWORD");

                    // Appended in reply order. Entries are never removed, so the position stored
                    // as a row's tag keeps pointing at the same device.
                    mWaterPumpDevList.add(dev.build());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        mLoadingDialog.close();
        super.onDestroy();
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<DeviceProto.WaterPumpDev> mWaterPumpDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.WaterPumpDev> mWaterPumpDevList, View.OnClickListener onClickListener) {
            this.context = context;
            this.mWaterPumpDevList = mWaterPumpDevList;
            this.onClickListener = onClickListener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            DeviceHolder holder = new DeviceHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceProto.WaterPumpDev dev = mWaterPumpDevList.get(position);
            holder.mTvName.setText(dev.getUid());
            // Decided at bind time from the account, so the label reflects the account as of the
            // row's last redraw.
            if (UserInfo.getInstance().GetWaterPumpDev(dev.getUid()) != null) {
                holder.mTvAction.setText("已添加");
            } else {
                holder.mTvAction.setText("添加");
            }
            // OnClickDeviceItemListener reads this position back as the list index.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mWaterPumpDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            TextView mTvAction;
            View mLayout;

            public DeviceHolder(View v) {
                super(v);
                mTvName = (TextView) v.findViewById(R.id.TvName);
                mTvAction = (TextView) v.findViewById(R.id.TvAction);
                mLayout = v.findViewById(R.id.LayoutDev);
            }
        }
    }

    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag was stored as an int and comes back boxed; the cast unboxes it to index the
            // shared list.
            int pos = (int) v.getTag();
            DeviceProto.WaterPumpDev oDev = mWaterPumpDevList.get(pos);

            DeviceProto.WaterPumpDev.Builder waterPumpDev;
            waterPumpDev = oDev.toBuilder();

            // The name and sub type come from the row's own device, as set when its scan reply
            // was recognised.
            waterPumpDev.setName(oDev.getName());
            waterPumpDev.setSubType(oDev.getSubType());

            AddDev(waterPumpDev.build());
        }
    }

    /**
     * Runs on mHandler's main thread, so runOnUiThread executes the scan at once. Each scan reply
     * is wrapped in message 1 because the callback may arrive on another thread, and the task then
     * schedules itself again.
     */
    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            WaterPumpInLanActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WaterPumpApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = rsp;
                            mHandler.sendMessage(message);
                        }
                    });
                }
            });
            // Reposts every 1000 ms until onStop removes it. The interval counts from this run,
            // not from the end of the scan.
            mHandler.postDelayed(this, 1000);
        }
    }
}
