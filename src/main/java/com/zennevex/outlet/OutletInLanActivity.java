/*
 * Scans the local network for outlet devices and lets the user add one to their account. After
 * onStart, a task posted on the main-thread handler runs a scan every second, and each scan reply
 * comes back as message 1. That message is filtered to the OUTLET model, dropped if its uid is
 * already listed, and otherwise appended to the list the adapter shows. Tapping a row calls
 * AddDev, which builds a full device record, sends it to the account service and, on success,
 * stores it in the shared UserInfo list. The result comes back as message 0, which either closes
 * the screen or allows another add; onStop cancels the scan loop.
 */
package com.zennevex.outlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.daltenix.Outlet.OutletApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OutletInLanActivity extends Activity {

    /**
     * The adapter holds this same list by reference, so rows appear by appending here and calling
     * notifyDataSetChanged; row positions index into it.
     */
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();
    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * Blocks a second add request while one is pending; it is set in AddDev and cleared only when
     * the result is a failure.
     */
    private boolean mAdding = false;
    /**
     * Message 0 carries an add result in arg1, where zero means success, and message 1 carries a
     * scan reply in obj. The handler is created on the main thread, so the list and adapter are
     * only changed from that thread.
     */
    private Handler mHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // On success the activity finishes, so mAdding stays true because the screen
                    // is closing.
                    if (msg.arg1 == 0){
                        ToastUtils.showToast(OutletInLanActivity.this,"添加成功");
                        finish();
                    }
                    else{
                        mAdding = false;
                        ToastUtils.showToast(OutletInLanActivity.this,"添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp rsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    //只搜出智能插座设备
                    if (!rsp.Model.equals("OUTLET")) break;
                    mLoadingDialog.close();
                    //去重
                    for (DeviceProto.OutletDev dev : mOutletDevList) {
                        // A uid already in the list ends handling here; returning false gives the
                        // same result as the break path.
                        if (dev.getUid().equals(rsp.Uid)) return false;
                    }
                    // The list entry holds only what the scan reports plus fixed type fields;
                    // AddDev builds the full record later.
                    DeviceProto.OutletDev.Builder builder = DeviceProto.OutletDev.newBuilder();
                    builder.setUid(rsp.Uid);
                    builder.setModel(rsp.Model);
                    builder.setSubType(1);
                    builder.setDevType(DeviceProto.DEV_TYPE.OUTLET);
                    builder.setName("智能插排");
                    mOutletDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * A scan task that reposts itself; onStart posts it and onStop removes it.
     */
    private TimingRunable mRunable = new TimingRunable();

    public static Intent BuildIntent(Context context){
        Intent intent=new Intent(context,OutletInLanActivity.class);
        return  intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_in_lan);
        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan starts 100 ms after the screen becomes visible, and the runnable then
        // reposts itself every 1000 ms.
        mHandler.postDelayed(mRunable,100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This removes only the runnable, so message 1 entries already queued are still handled.
        mHandler.removeCallbacks(mRunable);
    }

    private void ViewInit() {
        //顶部标题栏返回按钮
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog is shown at creation and closed by the first outlet scan reply or by
        // onDestroy.
        mLoadingDialog = new LoadingDialog(this,"正在搜索设备...");
        mLoadingDialog.show();
        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.search_device_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter= new DeviceListAdapter(this,mOutletDevList,new OnClickDeviceItemListener());
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Returns early if an add is pending or if UserInfo already holds this uid. Otherwise it
     * builds the record with fixed name, type and login fields and sends it as a DevItem of type
     * 10 with the "Outlet" argument. The reply goes to the handler as message 0, and on success
     * the record is appended to UserInfo's list and persisted.
     */
    void AddDev(final DeviceProto.OutletDev dev){
        if (mAdding) return;

        //如果已经加过这个设备
        if (UserInfo.getInstance().GetOutletDev(dev.getUid()) != null){
            ToastUtils.showToast(this,"您已经添加过这个设备了");
            return ;
        }
        // The flag is set before the asynchronous call, so taps while waiting are ignored.
        mAdding = true;

        DeviceProto.OutletDev.Builder builder = DeviceProto.OutletDev.newBuilder();
        final String name = dev.getUid();
        builder.setName("智能插排");
        builder.setDevType(DeviceProto.DEV_TYPE.OUTLET);
        builder.setSubType(1);
        builder.setUid(dev.getUid());
        builder.setModel(dev.getModel());
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OutletDev outletDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = dev.getUid();
        item.Type = 10;
        // The serialized record is the payload the service stores for this device.
        item.Data = outletDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "Outlet", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int Errno, JSONObject Result) {
                // The result goes to the main thread through the handler before any UI work is
                // done.
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = Errno;
                mHandler.sendMessage(message);

                // The UserInfo update runs inside the callback itself, not through the handler.
                if (Errno == 0){
                    UserInfo.getInstance().mOutletDevList.add(outletDev);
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

    private void GetIntent(){

    }

    /**
     * Runs the same add flow as AddDev for a uid passed in directly, with the model fixed to
     * OUTLET and no mAdding check.
     */
    private void addTest(String uid){

        //如果已经加过这个设备
        if (UserInfo.getInstance().GetOutletDev(uid) != null){
            ToastUtils.showToast(this,"您已经添加过这个设备了");
            return ;
        }

        DeviceProto.OutletDev.Builder builder = DeviceProto.OutletDev.newBuilder();
        builder.setName("智能插排");
        builder.setDevType(DeviceProto.DEV_TYPE.OUTLET);
        builder.setSubType(1);
        builder.setUid(uid);
        builder.setModel("OUTLET");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OutletDev outletDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = uid;
        item.Type = 10;
        item.Data = outletDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "Outlet", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int Errno, JSONObject Result) {
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = Errno;
                mHandler.sendMessage(message);

                if (Errno == 0){
                    UserInfo.getInstance().mOutletDevList.add(outletDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    /**
     * Each row shows a device uid and an action label, and all rows report taps through one shared
     * listener.
     */
    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>{

        private Context context;
        private List<DeviceProto.OutletDev> mOutletDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.OutletDev> mOutletDevList, View.OnClickListener listener) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;
            this.onClickListener = listener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            DeviceHolder holder = new DeviceHolder(item);
            return holder;
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceProto.OutletDev info = mOutletDevList.get(position);
            holder.mTvName.setText(info.getUid());
            //根据本地是否已有该设备显示按钮文字
            if(UserInfo.getInstance().GetOutletDev(info.getUid())!=null){
                holder.mTvAction.setText("已添加");
            }
            else{
                holder.mTvAction.setText("添加");
            }
            // OnClickDeviceItemListener finds the device from the position stored as the row tag;
            // binding the row again refreshes it.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);

        }

        @Override
        public int getItemCount() {
            return mOutletDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder{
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

    /**
     * Reads the integer tag set in onBindViewHolder, looks up the device at that position and
     * passes it to AddDev.
     */
    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            DeviceProto.OutletDev dev = mOutletDevList.get(index);
            AddDev(dev);
        }
    }

    private class TimingRunable implements Runnable{

        @Override
        public void run() {
            // The scan call is made on the UI thread, and its reply is wrapped as message 1 so
            // that filtering and list updates also run there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OutletApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp msgScanDevRsp) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = msgScanDevRsp;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });
            // Reposting at the end keeps a one-second cycle until onStop removes it; a new scan
            // starts each cycle whether or not earlier replies have arrived.
            mHandler.postDelayed(this,1000);
        }
    }
}
