/*
 * Scans the local network once a second and lists devices whose model is "X1", letting the user
 * add one to the account. onStart schedules TimingRunable, which calls IFishTankApi.ScanDev and
 * reposts itself until onStop removes it. Each scan reply reaches the main Handler as message 1;
 * the Handler drops duplicate uids and appends new ones to mIFishTankDevList, the list the adapter
 * shares. Tapping a row calls AddDev, which serializes an IFishTankDev into a UserApi.DevItem and
 * sends it with AddOrUpdateDev. The result returns as message 0, which closes the screen on
 * success. mAdding blocks a second add while one is pending.
 */
package com.zennevex.ifishtank;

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

import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.IFishTank.IFishTankApi;
import com.daltenix.LSIotApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通过局域网扫描，获取设备，然后添加进来
 */
public class IFishTankInLanActivity extends Activity {

    public static Intent BuildIntent(Context context) {
        return new Intent(context, IFishTankInLanActivity.class);
    }

    private DeviceListAdapter mAdapter;
    private ArrayList<DeviceProto.IFishTankDev> mIFishTankDevList = new ArrayList<>();
    private LoadingDialog mLoadingDialog;
    /**
     * Set when AddDev sends a request and cleared only on failure; on success the activity
     * finishes, so the flag is never reset there.
     */
    private boolean mAdding = false;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // arg1 holds the err_id from AddOrUpdateDev; 0 means the device was added.
                    if (message.arg1 == 0) {
                        ToastUtils.showToast(IFishTankInLanActivity.this, "添加成功");
                        finish();
                    } else {
                        mAdding = false;
                        ToastUtils.showToast(IFishTankInLanActivity.this, "添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp msgData = (LSIotApi.MsgScanDevRsp) message.obj;
                    // Replies from other models are dropped before the loading dialog is closed,
                    // so the dialog stays up until an X1 device answers or the activity is
                    // destroyed.
                    if (!msgData.Model.equals("X1"))
                        return false;
                    //关闭加载动画
                    mLoadingDialog.close();
                    //判断是否在设备列表中已经存在
                    for (DeviceProto.IFishTankDev dev : mIFishTankDevList) {
                        // The same device answers every scan, once per second. This check keeps
                        // one row per uid: a uid reported in three scans still gives one row.
                        if (dev.getUid().equals(msgData.Uid))
                            return false;
                    }
                    //不存在，就产生新的设备，记录到集合中
                    DeviceProto.IFishTankDev.Builder builder = DeviceProto.IFishTankDev.newBuilder();
                    builder.setUid(msgData.Uid);
                    builder.setModel(msgData.Model);
                    builder.setSubType(1);
                    builder.setDevType(DeviceProto.DEV_TYPE.IFISHTANK);
                    builder.setName("智能监控系统");
                    // mIFishTankDevList is the same object handed to the adapter, so
                    // notifyDataSetChanged shows the new row.
                    mIFishTankDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });
    private TimingRunable mRunable = new TimingRunable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifishtank_in_lan);
        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan starts 100 ms after the activity becomes visible.
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending runnable ends the self-reposting chain; onStart begins a new one.
        mHandler.removeCallbacks(mRunable);
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //弹出加载框
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new DeviceListAdapter(this, mIFishTankDevList, new OnClickDeviceItemListener());
        recyclerView.setAdapter(mAdapter);
    }

    private void GetIntent() {
    }

    private void AddDev(DeviceProto.IFishTankDev item) {
        if (mAdding) return;
        // 首先判断是不是你已经添加过
        DeviceProto.IFishTankDev foundItem = UserInfo.getInstance().GetIFishTankDev(item.getUid());
        if (foundItem != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        mAdding = true;

        // 生成要添加的设备数据
        DeviceProto.IFishTankDev.Builder builder = DeviceProto.IFishTankDev.newBuilder();
        item.getUid();
        builder.setName("智能监控系统");
        builder.setDevType(DeviceProto.DEV_TYPE.IFISHTANK);
        builder.setSubType(1);
        // 生成数据
        builder.setUid(item.getUid());
        builder.setModel(item.getModel());
        builder.setVendor("示例供应商");
        builder.setUser("admin");
        builder.setPwd("<DEVICE_PASSWORD>");

        final DeviceProto.IFishTankDev iFstTankDev = builder.build();
        final UserApi.DevItem devData = new UserApi.DevItem();
        devData.Uid = item.getUid();
        // Type 1 marks the entry, and Data holds the protobuf bytes of the device built above.
        devData.Type = 1;
        devData.Data = iFstTankDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(devData, "Aquarium", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int err_id, JSONObject err_msg) {
                // 通知主线程添加结果
                Message msg = mHandler.obtainMessage();
                // The result is posted to the handler before the local store is updated, because
                // this callback's thread is not shown to be the UI thread.
                msg.what = 0;
                msg.arg1 = err_id;
                mHandler.sendMessage(msg);
                // 判断是否添加成功，成功的话，就将数据添加到本地
                if (err_id != 0)
                    return;
                // On success the device is appended to UserInfo's list and saved. After that,
                // GetIFishTankDev finds it, and rebound rows show the added label.
                UserInfo.getInstance().mIFishTankDevList.add(iFstTankDev);
                UserInfo.getInstance().StoreUser();
            }
        });
    }

    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position stored by onBindViewHolder; it indexes the same list
            // the adapter displays.
            int idx = (Integer) v.getTag();
            DeviceProto.IFishTankDev item = mIFishTankDevList.get(idx);
            AddDev(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Closed here as well, because the dialog stays open when no X1 device ever replied.
        mLoadingDialog.close();
        super.onDestroy();
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<DeviceProto.IFishTankDev> mIFishTankDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.IFishTankDev> mList, View.OnClickListener listener) {
            this.context = context;
            this.mIFishTankDevList = mList;
            this.onClickListener = listener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceProto.IFishTankDev item = mIFishTankDevList.get(position);
            holder.mTvName.setText(item.getUid());
            // The label reflects whether this uid is already in the account's stored list.
            DeviceProto.IFishTankDev foundItem = UserInfo.getInstance().GetIFishTankDev(item.getUid());
            if (foundItem != null)
                holder.mTvAction.setText("已添加");
            else
                holder.mTvAction.setText("添加");
            // The position tag is reset on every bind, so a recycled view reports the row it
            // currently shows.
            holder.mLayout.setTag(Integer.valueOf(position));
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mIFishTankDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            TextView mTvAction;
            View mLayout;

            public DeviceHolder(View view) {
                super(view);
                mTvName = (TextView) view.findViewById(R.id.TvName);
                mTvAction = (TextView) view.findViewById(R.id.TvAction);
                mLayout = view.findViewById(R.id.LayoutDev);
            }
        }
    }

    /**
     * 局域网扫描设备
     */
    private class TimingRunable implements Runnable {
        @Override
        public void run() {
            // The runnable already runs on the main thread, because it is posted to mHandler, so
            // the scan request is issued from the UI thread.
            runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          IFishTankApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                              @Override
                              public void OnResult(LSIotApi.MsgScanDevRsp msgData) {
                                  // Replies are wrapped as message 1, so list changes and adapter
                                  // refreshes happen on the handler's thread.
                                  Message msg = new Message();
                                  msg.what = 1;
                                  msg.obj = msgData;
                                  mHandler.sendMessage(msg);
                              }
                          });
                      }
                  }
            );
            // Reposts itself every 1000 ms, giving one scan per second between onStart and onStop.
            mHandler.postDelayed(this, 1000);
        }
    }
}
