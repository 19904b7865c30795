/*
 * Scans the local network for oxygen pumps of one model and lets the user add one of them to their
 * account. Starting the activity shows a loading dialog. onStart schedules a runnable that asks
 * the pump API to scan about once a second, and every scan reply reaches mHandler as message 1.
 * The handler keeps only replies of the wanted model whose uid is not yet listed, and appends them
 * to the list the adapter displays. Tapping a row calls AddDev, which sends a device record to the
 * account server and reports back as message 0: success closes the screen, and failure frees the
 * uid for another try.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class OxygenPumpHzInLanActivity extends Activity {
    private LoadingDialog mLoadingDialog;
    /**
     * The adapter holds this same list instance. Only the handler appends to it, and the click
     * listener indexes into it by position, so the entries hold unique uids in order of discovery.
     */
    private ArrayList<DeviceProto.OxygenPumpDev> mOxygenPumpDevList = new ArrayList<>();
    private OxygenPumpHzInLanActivity.DeviceListAdapter mAdapter;
    // Uids whose add request is still waiting for the server; touched only on the main thread.
    private final Set<String> mAddingUids = new HashSet<>();

    public static Intent BuildIntent(Context context) {
        return new Intent(context, OxygenPumpHzInLanActivity.class);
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
        // The first scan runs 100 ms after the screen becomes visible. After that the runnable
        // reschedules itself every 1000 ms until onStop removes it.
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending post breaks the self-rescheduling chain. Without it, scans would
        // keep running while the activity is hidden.
        mHandler.removeCallbacks(mRunable);
    }

    /**
     * Message 1 carries a MsgScanDevRsp in obj. Message 0 carries the add result code in arg1 and
     * the device uid in obj. The handler is created with no Looper argument, so it uses the thread
     * that builds the activity, and all list and set changes happen on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LSIotApi.MsgScanDevRsp msgScanDevRsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    // Replies for any other model are logged and dropped, so the loading dialog
                    // stays up until a matching pump answers.
                    if (!msgScanDevRsp.Model.equals("OXYGENPUMPHZ")) {
                        Log.d("TAG", "型号:" + msgScanDevRsp.Model + " " + msgScanDevRsp.Uid);
                        return false;
                    }

                    // The dialog closes on the first matching reply, including a reply from a
                    // device that is already listed.
                    mLoadingDialog.close();

                    // A pump answers every scan, so this uid check keeps it from being listed
                    // again each second. The early return also skips the adapter refresh.
                    for (DeviceProto.OxygenPumpDev dev : mOxygenPumpDevList) {
                        if (dev.getUid().equals(msgScanDevRsp.Uid))
                            return false;
                    }

                    // Only the uid and the model come from the reply. The display name and subtype
                    // 1 are fixed.
                    DeviceProto.OxygenPumpDev.Builder oxygenPumpBuilder = DeviceProto.OxygenPumpDev.newBuilder();
                    oxygenPumpBuilder.setUid(msgScanDevRsp.Uid);
                    oxygenPumpBuilder.setModel(msgScanDevRsp.Model);
                    oxygenPumpBuilder.setSubType(1);
                    oxygenPumpBuilder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
                    oxygenPumpBuilder.setName("增氧泵");

                    mOxygenPumpDevList.add(oxygenPumpBuilder.build());
                    mAdapter.notifyDataSetChanged();
                    break;

                case 0:
                    // A result of 0 means the add succeeded. Any other code removes the uid from
                    // mAddingUids, so the user can tap the same row again.
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(OxygenPumpHzInLanActivity.this, "添加成功");
                        finish();
                    } else {
                        mAddingUids.remove(msg.obj);
                        ToastUtils.showToast(OxygenPumpHzInLanActivity.this, "添加失败");
                    }
                    break;
            }
            return false;
        }
    });

    private void GetIntent() {

    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog is closed by the first matching scan reply, or by onDestroy if no such reply
        // arrives.
        mLoadingDialog = new LoadingDialog(this, "正在搜索设备...");
        mLoadingDialog.show();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same list instance, so notifyDataSetChanged after an append is
        // enough to show new rows.
        mAdapter = new OxygenPumpHzInLanActivity.DeviceListAdapter(this, mOxygenPumpDevList, new OxygenPumpHzInLanActivity.OnClickDeviceItemListener());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Two guards run first. If the account already holds this uid, the user gets a toast and
     * nothing is sent. If an add for this uid is still pending, Set.add returns false and the
     * method returns silently, so repeated taps send only one request. Otherwise the method builds
     * a full record with vendor, user and password fields and sends it, serialized, to the account
     * server.
     */
    void AddDev(DeviceProto.OxygenPumpDev oxygenPumpDev) {

        DeviceProto.OxygenPumpDev oxygenPumpDevOld = UserInfo.getInstance().GetOxygenPumpDev(oxygenPumpDev.getUid());
        if (oxygenPumpDevOld != null) {
            ToastUtils.showToast(this, "您已经添加过这个设备了");
            return;
        }
        if (!mAddingUids.add(oxygenPumpDev.getUid())) {
            return;
        }

        DeviceProto.OxygenPumpDev.Builder builder = DeviceProto.OxygenPumpDev.newBuilder();
        oxygenPumpDev.getUid();
        builder.setName("增氧泵");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
        builder.setUid(oxygenPumpDev.getUid());
        builder.setModel(oxygenPumpDev.getModel());
        builder.setVendor("示例厂商");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OxygenPumpDev Dev = builder.build();

        UserApi.DevItem devItem = new UserApi.DevItem();
        devItem.Uid = oxygenPumpDev.getUid();
        devItem.Type = 8;
        // The server receives the serialized record built just above, not the display record from
        // the scan.
        devItem.Data = Dev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(devItem, "OxygenPumpHz", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int Result, JSONObject AdditionInfo) {
                // Posting through mHandler moves the toast, the finish call and the mAddingUids
                // update onto the handler's thread, which keeps that set confined to one thread.
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = Result;
                message.obj = Dev.getUid();
                mHandler.sendMessage(message);

                // The message is sent before the cached list is updated. The handler may therefore
                // run, and finish the activity, before the new device is stored locally.
                if (Result == 0) {
                    UserInfo.getInstance().mOxygenPumpDevList.add(Dev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This closes the dialog that is still showing when the screen is left before any matching
        // pump answered.
        mLoadingDialog.close();
        super.onDestroy();
    }

    /**
     * Each row shows the device uid and an action label. The label is recomputed on every bind
     * from the account's stored devices, so a device added elsewhere shows as already added after
     * the next refresh.
     */
    class DeviceListAdapter extends RecyclerView.Adapter<OxygenPumpHzInLanActivity.DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<DeviceProto.OxygenPumpDev> mOxygenPumpDevList;
        private View.OnClickListener onClickListener;//页面传过来的接口对象，初始化获得

        public DeviceListAdapter(Context context, List<DeviceProto.OxygenPumpDev> oxygenPumpDevList, View.OnClickListener onClickListener) {
            this.context = context;
            this.mOxygenPumpDevList = oxygenPumpDevList;
            this.onClickListener = onClickListener;//同上
        }

        @Override
        public OxygenPumpHzInLanActivity.DeviceListAdapter.DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View lvi = LayoutInflater.from(context).inflate(R.layout.lvi_dev, parent, false);
            return new OxygenPumpHzInLanActivity.DeviceListAdapter.DeviceHolder(lvi);
        }

        @Override
        public void onBindViewHolder(OxygenPumpHzInLanActivity.DeviceListAdapter.DeviceHolder holder, int position) {
            DeviceProto.OxygenPumpDev oxygenPumpDev = mOxygenPumpDevList.get(position);
            // The uid goes into the name field, because every scanned entry carries the same fixed
            // name.
            holder.mTvName.setText(oxygenPumpDev.getUid());

            DeviceProto.OxygenPumpDev oxygenPumpDevOld = UserInfo.getInstance().GetOxygenPumpDev(oxygenPumpDev.getUid());
            if (oxygenPumpDevOld != null)
                holder.mTvAction.setText("已添加");
            else
                holder.mTvAction.setText("添加");

            // The list only grows by appending, so a position stored here still points at the same
            // device when the row is clicked.
            holder.mLayout.setTag(position);//给条目一个tag，点击时用于取得位置
            holder.mLayout.setOnClickListener(onClickListener);//监听点击事件
        }

        @Override
        public int getItemCount() {
            return mOxygenPumpDevList.size();
        }

        //每个item对应lvi_dev.xml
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

    private class OnClickDeviceItemListener implements View.OnClickListener {
        public OnClickDeviceItemListener() {
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in onBindViewHolder, and it is unboxed here to index the
            // shared list.
            int pos = (int) v.getTag();
            DeviceProto.OxygenPumpDev oxygenPumpDev = mOxygenPumpDevList.get(pos);

            AddDev(oxygenPumpDev);
        }


    }

    /**
     * Each run starts one ScanDev call and forwards every reply to mHandler as message 1, then
     * schedules the next run 1000 ms later.
     */
    private class TimingRunable implements Runnable {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OxygenPumpHzApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp msgScanDevRsp) {
                            // Wrapping the reply in a message moves the model filter and the list
                            // update onto the handler's thread, whichever thread delivers the
                            // reply.
                            Message message = new Message();
                            message.what = 1;
                            message.obj = msgScanDevRsp;
                            mHandler.sendMessage(message);
                        }
                    });

                }
            });

            mHandler.postDelayed(this, 1000);

        }
    }

    /**
     * A single instance is used so that removeCallbacks in onStop matches the runnable that
     * onStart and run() posted.
     */
    private TimingRunable mRunable = new TimingRunable();

}
