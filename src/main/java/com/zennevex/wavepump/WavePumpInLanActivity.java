/*
 * Scans the local network for wave pumps and lets the user add one to their account. While the
 * activity is started, TimingRunable runs once a second through mHandler and calls
 * WavePumpApi.ScanDev. Each reply goes to message 1, which keeps only model "WAVEPUMP", closes the
 * loading dialog and appends a record whose Uid is not yet listed. Tapping a row sends that record
 * to AddDev, which skips devices UserInfo already holds, uploads it with UserApi.AddOrUpdateDev
 * and on success stores it in UserInfo. The result returns as message 0, which finishes the screen
 * on success or clears mAdding on failure.
 */
package com.zennevex.wavepump;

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
import com.daltenix.WavePump.WavePumpApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WavePumpInLanActivity extends Activity {
    private ArrayList<DeviceProto.WavePumpDev> mWavePumpDevList = new ArrayList<DeviceProto.WavePumpDev>();
    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * Set to true when an upload starts and back to false only on a failure reply, because success
     * finishes the activity.
     */
    private boolean mAdding = false;
    /**
     * mName and mSubType come from the last accepted scan reply. Row clicks copy them onto the
     * chosen device.
     */
    String mName;
    int mSubType;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    // arg1 carries the error code from AddOrUpdateDev, and 0 means success.
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(WavePumpInLanActivity.this, "添加成功");
                        finish();
                    } else {
                        mAdding = false;
                        ToastUtils.showToast(WavePumpInLanActivity.this, "添加失败");
                    }
                    break;
                case 1:
                    LSIotApi.MsgScanDevRsp rsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    // A reply with any other model is logged and dropped. The break leaves the
                    // switch, so the dialog stays open.
                    if (rsp.Model.equals("WAVEPUMP")) {
                        mName = "环流泵";
                        mSubType = 1;
                    } else {
                        Log.d("TAG", "型号:" + rsp.Model + " " + rsp.Uid);
                        break;
                    }

                    // The dialog closes at the first wave pump reply, even if that device is
                    // already listed.
                    mLoadingDialog.close();

                    // Duplicates are found by Uid. Returning early leaves the list untouched, so
                    // repeated replies from one pump give one row. For example, three replies for
                    // uid X give one entry.
                    for (DeviceProto.WavePumpDev child: mWavePumpDevList) {
                        if (child.getUid().equals(rsp.Uid)) {
                            return false;
                        }
                    }

                    DeviceProto.WavePumpDev.Builder pkt = DeviceProto.WavePumpDev.newBuilder();
                    pkt.setUid(rsp.Uid);
                    pkt.setModel(rsp.Model);
                    pkt.setDevType(DeviceProto.DEV_TYPE.WAVE_PUMP);
                    pkt.setSubType(mSubType);
                    pkt.setName(mName);
                    pkt.setVendor("Example Aquarium Co.");
                    pkt.setUser("admin");
                    pkt.setPwd("12345678");

                    // This is the same list object the adapter holds, so the notify call shows the
                    // new row.
                    mWavePumpDevList.add(pkt.build());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    public static Intent BuildIntent(Context context) {
        return new Intent(context, WavePumpInLanActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wavepump_in_lan);

        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first scan runs 100 ms after onStart. onStop removes the pending run, so scanning
        // pauses while the activity is stopped and resumes on the next onStart.
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mRunable);
    }

    private TimingRunable mRunable = new TimingRunable();
    private class TimingRunable implements Runnable {
        @Override
        public void run() {           // 每次需要执行的代码放到这里面。
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reply is handed to mHandler, so the list and adapter change only on the
                    // handler's thread.
                    WavePumpApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = rsp;
                            mHandler.sendMessage(msg);
                        }
                    });


            }});

            // 1000 是延时时长
            mHandler.postDelayed(this, 1000);
        }
    }

    private void GetIntent() {
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog stays up until the first wave pump reply, and onDestroy closes it as well.
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();

        RecyclerView recyclerView = findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceListAdapter(this, mWavePumpDevList, new OnClickDeviceItemListener());
        recyclerView.setAdapter(mAdapter);
    }

     void AddDev( final  DeviceProto.WavePumpDev dev) {
        // A tap while an upload is pending is ignored without feedback.
        if (mAdding) return;
        UserInfo info = UserInfo.getInstance();
        // A Uid already among the user's stored wave pumps triggers the "already added" toast and
        // nothing is sent.
        DeviceProto.WavePumpDev wavePumpDev = info.GetWavePumpDev(dev.getUid());
        if (wavePumpDev != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        mAdding = true;

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid   = dev.getUid();
        item.Type  = dev.getDevType().getNumber();
        // The server receives the serialized protobuf record and the number of its device type
        // enum.
        item.Data  = dev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "WavePump", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int error, JSONObject rsp_json) {
                // The error code goes to the handler for the UI. On success the device is also
                // appended to UserInfo's list and saved with StoreUser, so later GetWavePumpDev
                // lookups find it.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = error;
                mHandler.sendMessage(msg);
                if (error == 0) {
                    UserInfo.getInstance().mWavePumpDevList.add(dev);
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

    /**
     * Builds a fixed wave pump record for the given uid without a scan and uploads it as AddDev
     * does. Its duplicate check looks in the outlet devices, Type is the literal 9, and mAdding is
     * neither checked nor set.
     */
    private void addTest(final String uid) {
        UserInfo info = UserInfo.getInstance();
        DeviceProto.OutletDev dev = info.GetOutletDev(uid);
        if (dev != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }

        DeviceProto.WavePumpDev.Builder pkt = DeviceProto.WavePumpDev.newBuilder();
        pkt.setName("环流泵");
        pkt.setDevType(DeviceProto.DEV_TYPE.WAVE_PUMP);
        pkt.setSubType(1);
        pkt.setUid(uid);
        pkt.setModel("WAVEPUMP");
        pkt.setVendor("Example Aquarium Co.");
        pkt.setUser("admin");
        pkt.setPwd("12345678");
        final  DeviceProto.WavePumpDev wavePumpDev = pkt.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid   = uid;
        item.Type  = 9;
        item.Data  = wavePumpDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "WavePump",new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int error, JSONObject rsp_json) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = error;
                mHandler.sendMessage(msg);
                if (error == 0) {
                    UserInfo.getInstance().mWavePumpDevList.add(wavePumpDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    private class OnClickDeviceItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the row position set in onBindViewHolder and indexes the activity's list.
            int index = (int) v.getTag();
            DeviceProto.WavePumpDev.Builder pkt = mWavePumpDevList.get(index).toBuilder();
            // The name and subtype from the last accepted scan reply overwrite the record's own
            // fields before upload.
            pkt.setName(mName);
            pkt.setSubType(mSubType);
            AddDev(pkt.build());
        }
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<DeviceProto.WavePumpDev> mWavePumpDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.WavePumpDev> devList, View.OnClickListener listener) {
            this.context = context;
            this.mWavePumpDevList = devList;
            this.onClickListener = listener;
        }

        @Override
        public DeviceListAdapter.DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);

            DeviceListAdapter.DeviceHolder holder = new DeviceListAdapter.DeviceHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(final DeviceListAdapter.DeviceHolder holder, int position) {
            DeviceProto.WavePumpDev dev = mWavePumpDevList.get(position);
            holder.mTvName.setText(dev.getUid());

            UserInfo info = UserInfo.getInstance();
            // The action label shows "已添加" when UserInfo already holds this Uid and "添加"
            // otherwise. Tapping an added row still calls AddDev, which then shows the toast.
            DeviceProto.WavePumpDev wavePumpDev = info.GetWavePumpDev(dev.getUid());
            if (wavePumpDev != null) {
                holder.mTvAction.setText("已添加");
            } else {
                holder.mTvAction.setText("添加");
            }
            // One listener instance serves every row and finds its device through this position
            // tag.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mWavePumpDevList.size();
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
