/*
 * Scans the local network for oxygen pumps once a second and lets the user add one of the found
 * pumps to their account. From onStart, a self-reposting TimingRunable on mHandler calls ScanDev.
 * Each scan result returns as a what=1 message, is filtered by model and uid, and is appended to
 * mOxygenPumpDevList, which the RecyclerView adapter reads by reference. Tapping a row passes that
 * entry to AddDev, which sends a full device record to UserApi and, on error code 0, saves it in
 * UserInfo. The result comes back as a what=0 message that either finishes the screen or allows
 * another attempt, and onStop removes the runnable so scanning halts while hidden.
 */
package com.zennevex.oxygenpump;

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
import com.daltenix.OxygenPump.OxygenPumpHzApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OxygenPumpInLanActivity extends Activity {
    /**
     * The adapter reads this same list object, and it is only ever appended to, inside
     * handleMessage.
     */
    private ArrayList<DeviceProto.OxygenPumpDev> mOxygenPumpDevList = new ArrayList<>();

    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * Set while an add request is in flight so repeated taps send nothing; it is cleared only on
     * failure because success finishes the activity.
     */
    private boolean mAdding = false;

    /**
     * The handler is created with the activity, so it delivers on the main thread; what=0 carries
     * an add result with the error in arg1, and what=1 carries a scan result in obj.
     */
    private Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if (msg.arg1 == 0){
                        ToastUtils.showToast(OxygenPumpInLanActivity.this, "添加成功");
                        finish();
                    }
                    else{
                        mAdding = false;
                        ToastUtils.showToast(OxygenPumpInLanActivity.this, "添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp scanDev = (LSIotApi.MsgScanDevRsp)msg.obj;
                    // Results with any other model are ignored, and the loading dialog closes on
                    // the first result that matches.
                    if(scanDev.Model.equals("OXYGENPUMPHJ") || scanDev.Model.equals("OXYGENPUMPHZ")) {
                        Log.d("TAG", "型号:" + scanDev.Model + " " + scanDev.Uid);
                        mLoadingDialog.close();

                        // Returning here skips the add, so a pump reported by every one-second
                        // scan shows up only once.
                        for (DeviceProto.OxygenPumpDev existingDev : mOxygenPumpDevList) {
                            if (existingDev.getUid().equals(scanDev.Uid)) {
                                return false;
                            }
                        }

                        // This record only feeds the list row; AddDev builds a fresh record and
                        // copies just the uid and model from it.
                        DeviceProto.OxygenPumpDev.Builder Dev = DeviceProto.OxygenPumpDev.newBuilder();
                        Dev.setUid(scanDev.Uid);
                        Dev.setModel(scanDev.Model);
                        Dev.setSubType(1);
                        Dev.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
                        Dev.setName("增氧泵");
                        mOxygenPumpDevList.add(Dev.build());
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    private TimingRunable mRunable = new TimingRunable();

    public static Intent BuildIntent(Context context){
        Intent in = new Intent(context, OxygenPumpInLanActivity.class);
        return in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_in_lan);

        GetIntent();

        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan starts 100 ms after the screen becomes visible, and the runnable reposts
        // itself after that.
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending runnable breaks the repost chain; onStart starts it again.
        mHandler.removeCallbacks(mRunable);
    }

    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            // This runs on the handler's main thread, so runOnUiThread executes the scan call
            // straight away.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    OxygenPumpHzApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp(){
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp ScanDev) {
                            // The result is passed on as a message, so the list and adapter are
                            // only changed inside handleMessage.
                            Message scanMsg = new Message();
                            scanMsg.what = 1;
                            scanMsg.obj = ScanDev;
                            mHandler.sendMessage(scanMsg);
                        }
                    });
                }
            });
            // The repost does not wait for a scan to answer, so a new scan starts every 1000 ms
            // until onStop.
            mHandler.postDelayed(this, 1000);
        }
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog stays up until the first matching device arrives; onDestroy also closes it if
        // none ever does.
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();

        RecyclerView searchRecyclerView = findViewById(R.id.search_device_recycler);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceListAdapter(this, mOxygenPumpDevList, new OnClickDeviceItemListener());
        searchRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns early while another add is pending, or with a toast when UserInfo already holds this
     * uid.
     */
    void AddDev(final DeviceProto.OxygenPumpDev dev) {
        if (mAdding) return;
        if (UserInfo.getInstance().GetOxygenPumpDev(dev.getUid()) != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        mAdding = true;

        DeviceProto.OxygenPumpDev.Builder newDev = DeviceProto.OxygenPumpDev.newBuilder();
        newDev.setName("增氧泵");
        newDev.setSubType(1);
        newDev.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
        newDev.setUid(dev.getUid());
        newDev.setModel(dev.getModel());
        // Vendor, user and password get fixed values here; OxygenPumpInfoActivity later lets the
        // user edit the name and password.
        newDev.setVendor("示例设备厂商");
        newDev.setUser("admin");
        newDev.setPwd("12345678");
        final DeviceProto.OxygenPumpDev oxygenPumpDev = newDev.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = dev.getUid();
        // OxygenPumpInfoActivity uses the same type code 8 when it deletes a device.
        item.Type = 8;
        item.Data = oxygenPumpDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "OxygenPump", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int error, JSONObject jo) {
                // The UI result goes through the handler; the UserInfo update below runs in this
                // callback itself.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = error;
                mHandler.sendMessage(msg);

                if (error == 0) {
                    // Keeping the record in UserInfo makes the duplicate check above and the row
                    // label in onBindViewHolder treat this uid as added.
                    UserInfo.getInstance().mOxygenPumpDevList.add(oxygenPumpDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mLoadingDialog.close();
        super.onDestroy();
    }

    private void GetIntent() {

    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {

        private Context context;
        private View.OnClickListener onClickListener;

        private List<DeviceProto.OxygenPumpDev> mOxygenPumpDevList;

        public DeviceListAdapter(Context context, List<DeviceProto.OxygenPumpDev> deviceList, View.OnClickListener onClickListener) {
            this.context = context;
            this.mOxygenPumpDevList = deviceList;
            this.onClickListener = onClickListener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceProto.OxygenPumpDev dev = mOxygenPumpDevList.get(position);
            // The row shows the uid rather than the name.
            holder.mTvName.setText(dev.getUid());
            // The label depends only on whether UserInfo already holds the uid, and a label
            // changes only when notifyDataSetChanged rebinds the row.
            if (UserInfo.getInstance().GetOxygenPumpDev(dev.getUid()) != null) {
                holder.mTvAction.setText("已添加");
            }
            else {
                holder.mTvAction.setText("添加");
            }
            // The click listener reads this position back; because the list is only appended to, a
            // stored position keeps pointing at the same device.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mOxygenPumpDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {

            TextView mTvName;
            TextView mTvAction;
            View mLayout;

            public DeviceHolder(View view) {
                super(view);
                mTvName = view.findViewById(R.id.TvName);
                mTvAction = view.findViewById(R.id.TvAction);
                mLayout = view.findViewById(R.id.LayoutDev);
            }
        }
    }

    private class OnClickDeviceItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Unboxes the Integer position that onBindViewHolder stored as the tag.
            int pos = (int)v.getTag();
            DeviceProto.OxygenPumpDev dev = mOxygenPumpDevList.get(pos);
            AddDev(dev);
        }
    }
}
