/*
 * Lists heaters of model "HTRSG" found by a repeating LAN scan and lets the user add one to their
 * account. A runnable posted to mHandler starts a scan once a second while the screen is visible.
 * Each scan reply goes back to mHandler as a what=1 message, which filters it, removes duplicates
 * and appends it to mHeaterDevList. The adapter renders that same list. Tapping a row calls
 * AddDev, which sends the device to the server; the reply comes back as a what=0 message that
 * either finishes the activity or lets the user try again.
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

public class HeaterSgInLanActivity extends Activity {

    /**
     * Scan results in arrival order; the adapter holds this same list object, so appending here
     * and calling notifyDataSetChanged is enough to show a new row.
     */
    private ArrayList<DeviceProto.HeaterDev> mHeaterDevList = new ArrayList<>();
    private DeviceListAdapter mAdapter;

    private LoadingDialog mLoadingDialog;
    /**
     * Set while an add request is in flight so a second tap does nothing; it is reset only on
     * failure, because success finishes the activity.
     */
    private boolean mAdding = false;

    /**
     * The screen takes no extras, so the intent only names this activity.
     */
    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, HeaterSgInLanActivity.class);
        return intent;
    }
    private void GetIntent()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_in_lan);
        GetIntent();
        ViewInit();
    }

    // 定时器
    private TimingRunable mRunable = new TimingRunable();
    /**
     * Drives the periodic scan: each run starts one ScanDev request and then reposts itself,
     * giving one scan per second until onStop removes it.
     */
    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            // mHandler is bound to the main looper, so this runnable already runs on the UI thread
            // and runOnUiThread executes the scan immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 局域网搜索
                    HeaterApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                            // what=1 marks a scan reply; the reply object travels in obj so the
                            // list is only touched on the handler's thread.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = rsp;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });

            // Reposting here keeps the loop going; removing mRunable from mHandler in onStop
            // breaks it.
            mHandler.postDelayed(this, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The first scan starts 100 ms after the screen becomes visible; later scans follow at the
        // 1000 ms interval set in run().
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops further scans while the screen is hidden; replies to a scan already sent can still
        // arrive and be added to the list.
        mHandler.removeCallbacks(mRunable);

    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Stays up until the first reply whose model is HTRSG; replies for other models leave it
        // showing.
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // All rows share one click listener; it finds the row through the position tag set in
        // onBindViewHolder.
        mAdapter = new DeviceListAdapter(this, mHeaterDevList, new OnClickDeviceItemListener());
        recyclerView.setAdapter(mAdapter);
    }

    private class OnClickDeviceItemListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The tag is the adapter position stored by onBindViewHolder, so it indexes
            // mHeaterDevList directly.
            int position = (int) view.getTag();
            DeviceProto.HeaterDev device = mHeaterDevList.get(position);
            AddDev(device);
        }
    }

    /**
     * Builds the full record the account stores for the heater: uid and model from the scanned
     * entry, plus fixed name, sub type 2, vendor, user and password. The record is uploaded as
     * protobuf bytes, and the result is reported to mHandler as a what=0 message with the code in
     * arg1.
     */
    void AddDev(DeviceProto.HeaterDev dev)
    {
        if(mAdding)
            return;
        // Checks the account's stored heaters by uid, so a heater that is already added is
        // rejected before any request goes out.
        if(UserInfo.getInstance().GetHeaterDev(dev.getUid()) != null)
        {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        mAdding = true;

        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        dev.getUid();
        builder.setName("圣光加热棒");
        builder.setSubType(2);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);
        builder.setUid(dev.getUid());
        builder.setModel(dev.getModel());
        builder.setVendor("示范厂商");// 默认 设备厂商
        builder.setUser("admin");
        builder.setPwd("12345678");
        DeviceProto.HeaterDev heaterDev = builder.build();

        // 添加加热棒到服务器
        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = dev.getUid();
        // Type 5 is the device category sent with the request; HeaterSgInfoActivity passes the
        // same number when it deletes one of these heaters.
        item.Type = 5;
        item.Data = heaterDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "HeaterSg", new UserApi.AddOrUpdateDevRsp(){
            @Override
            public void OnResult(int code, JSONObject json) {
                Message msg = mHandler.obtainMessage();
                // On success the local account copy is updated and saved before the handler is
                // told, so a later GetHeaterDev check finds the device.
                if(code == 0)
                {
                    UserInfo.getInstance().mHeaterDevList.add(heaterDev);
                    UserInfo.getInstance().StoreUser();
                }

                msg.what = 0;
                msg.arg1 = code;

                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created during field initialisation on the main thread, so it handles both message kinds on
     * the UI thread. what=0 is an add result and what=1 is a scan reply.
     */
    private Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0: {   // 添加结果
                    // arg1 holds the server code; 0 means success, and finishing the screen ends
                    // both the scan loop and the add flow.
                    if (message.arg1 == 0) {
                        ToastUtils.showToast(HeaterSgInLanActivity.this,"添加成功");
                        finish();
                    } else {
                        // Clearing the flag lets the user tap again to retry after a failed add.
                        mAdding = false;
                        ToastUtils.showToast(HeaterSgInLanActivity.this, "添加失败");
                    }
                } break;
                case 1: {
                    LSIotApi.MsgScanDevRsp rsp = (LSIotApi.MsgScanDevRsp)message.obj;

                    // Replies for any model other than "HTRSG" are only logged and are not listed.
                    if(!rsp.Model.equals("HTRSG"))
                    {
                        Log.d("TAG","型号:"+rsp.Model+" "+rsp.Uid);
                        return false;
                    }

                    mLoadingDialog.close();
                    // 查看有没有
                    for (DeviceProto.HeaterDev dev : mHeaterDevList)
                    {
                        // A heater answers every scan, so a uid already in the list is dropped
                        // instead of being listed again.
                        if(dev.getUid().equals(rsp.Uid))
                        {
                            return false;
                        }
                    }

                    // The list entry carries only the fields needed for display and for AddDev;
                    // vendor, user and password are added when AddDev builds the uploaded record.
                    DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
                    builder.setUid(rsp.Uid);
                    builder.setModel(rsp.Model);
                    builder.setSubType(2);
                    builder.setDevType(DeviceProto.DEV_TYPE.HEATER);
                    builder.setName("圣光加热棒");

                    mHeaterDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                } break;
            }
            return false;
        }
    });

    /**
     * Binds each scanned heater to a row that shows its uid and whether the account already has
     * it.
     */
    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {

        private Context context;
        private View.OnClickListener onClickListener;
        private List<DeviceProto.HeaterDev> mHeaterDevList;

        public DeviceListAdapter(Context context, List<DeviceProto.HeaterDev> list, View.OnClickListener onClickListener) {
            this.context = context;
            this.mHeaterDevList = list;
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
            DeviceProto.HeaterDev dev = mHeaterDevList.get(position);
            holder.mTvName.setText(dev.getUid());
            // The label is chosen again on every bind, so rows that are rebound show whether the
            // heater is in the account now.
            if(UserInfo.getInstance().GetHeaterDev(dev.getUid()) != null)
                holder.mTvAction.setText("已添加");
            else
                holder.mTvAction.setText("添加");

            // The position is stored on the row layout so the shared click listener can map a tap
            // back to a list entry.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mHeaterDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName, mTvAction;
            View mLayout;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(com.zennevex.ifishtank.R.id.TvName);
                mTvAction = (TextView) itemView.findViewById(com.zennevex.ifishtank.R.id.TvAction);
                mLayout = itemView.findViewById(com.zennevex.ifishtank.R.id.LayoutDev);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog so it is not left attached to a destroyed activity.
        mLoadingDialog.close();
        super.onDestroy();
    }


    /**
     * Adds a heater by uid alone, with model fixed to HTRSG and the same defaults as AddDev. It
     * does not check mAdding. The duplicate check goes through GetOutletDev, and the what=0
     * message is sent before the local account is updated.
     */
    private void addTest(String uid){
        if(UserInfo.getInstance().GetOutletDev(uid) != null)
        {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }

        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        builder.setName("圣光加热棒");
        builder.setSubType(2);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);
        builder.setUid(uid);
        builder.setModel("HTRSG");
        builder.setVendor("示范厂商");// 默认 设备厂商
        builder.setUser("admin");
        builder.setPwd("12345678");
        DeviceProto.HeaterDev  heaterDev = builder.build();

        // 添加加热棒到服务器
        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = uid;
        item.Type = 5;
        item.Data = heaterDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "HeaterSg", new UserApi.AddOrUpdateDevRsp(){
            @Override
            public void OnResult(int code, JSONObject json) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = code;
                mHandler.sendMessage(msg);

                if(code == 0)
                {
                    UserInfo.getInstance().mHeaterDevList.add(heaterDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });


    }

}
