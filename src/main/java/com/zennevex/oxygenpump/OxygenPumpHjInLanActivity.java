/*
 * Polls the local network for oxygen pumps once a second while this screen is visible, lists each
 * new pump of model "OXYGENPUMPHJ", and registers a tapped pump with the user's account. A
 * self-reposting runnable on mHandler calls OxygenPumpHzApi.ScanDev, and each scan reply comes
 * back to the same handler as message 1. That handler filters by model, skips duplicate Uids and
 * appends to mOxygenPumpDevList, which is the same list the RecyclerView adapter reads. Tapping a
 * row calls AddDev, which sends a device record through UserApi.AddOrUpdateDev and reports the
 * result code as message 0; onStart starts the polling and onStop cancels it.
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

public class OxygenPumpHjInLanActivity extends Activity
{
    private LoadingDialog mLoadingDialog;
    private DeviceListAdapter mAdapter;
    /**
     * The adapter holds this same list object, so appending here and calling notifyDataSetChanged
     * is enough to show a new row, and row positions index directly into it.
     */
    private ArrayList<DeviceProto.OxygenPumpDev> mOxygenPumpDevList = new ArrayList<DeviceProto.OxygenPumpDev>();
    /**
     * Blocks a second AddDev while a request is outstanding. It is set in AddDev and cleared only
     * on a failed result, because success finishes the activity.
     */
    private boolean mAdding = false;

    /**
     * Both scan replies and add results are funnelled through this handler, so changes to the list
     * and views happen in handleMessage on the handler's thread rather than in the API callbacks.
     */
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // arg1 carries the AddOrUpdateDev result code, and 0 counts as success.
                case 0:
                {
                    if (msg.arg1 == 0)
                    {
                        ToastUtils.showToast(OxygenPumpHjInLanActivity.this, "添加成功");
                        OxygenPumpHjInLanActivity.this.finish();
                    } else {
                        mAdding = false;
                        ToastUtils.showToast(OxygenPumpHjInLanActivity.this, "添加失败");
                    }
                }
                break;

                // obj carries one scan reply, posted by TimingRunable.
                case 1:
                {
                    LSIotApi.MsgScanDevRsp rsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    if (!rsp.Model.equals("OXYGENPUMPHJ"))
                    {
                        Log.d("TAG", "型号:" + rsp.Model + " " + rsp.Uid);
                        return false;
                    }

                    // The searching dialog closes on the first reply of the right model, even when
                    // that reply turns out to be a duplicate.
                    mLoadingDialog.close();
                    // Scans repeat every second, so one pump answers many times. If pump A replies
                    // at 1 s and again at 2 s, the second reply matches an existing Uid here and
                    // adds no row.
                    for (DeviceProto.OxygenPumpDev item : mOxygenPumpDevList)
                    {
                        if (item.getUid().equals(rsp.Uid))
                            return false;
                    }

                    // The listed record carries only identity and type; AddDev adds vendor and
                    // credentials when it builds the record it sends.
                    DeviceProto.OxygenPumpDev.Builder builder = DeviceProto.OxygenPumpDev.newBuilder();
                    builder.setUid(rsp.Uid);
                    builder.setModel(rsp.Model);
                    builder.setSubType(1);
                    builder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
                    builder.setName("增氧泵");

                    mOxygenPumpDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            return false;
        }
    });

    /**
     * A single instance, so removeCallbacks in onStop can cancel exactly the runnable that was
     * posted.
     */
    private TimingRunable mRunable = new TimingRunable();

    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, OxygenPumpHjInLanActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_in_lan);

        GetIntent();
        ViewInit();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The first scan runs 100 ms after the screen becomes visible; the runnable then
        // reschedules itself.
        mHandler.postDelayed(mRunable, 100);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Without this the self-reposting scan chain would keep running while the screen is
        // hidden.
        mHandler.removeCallbacks(mRunable);
    }

    private void GetIntent()
    {

    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OxygenPumpHjInLanActivity.this.finish();
            }
        });

        // Stays up until a reply with the matching model arrives (handler case 1) or the activity
        // is destroyed.
        mLoadingDialog = new LoadingDialog(this,"正在搜索设备...");
        mLoadingDialog.show();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares mOxygenPumpDevList, and the click listener maps a row back to it
        // through the position tag.
        mAdapter = new DeviceListAdapter(this, mOxygenPumpDevList, new OnClickDeviceItemListener());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Ignores the tap while a request is pending, refuses a Uid the account already holds, and
     * otherwise builds a full record and sends it asynchronously.
     */
    void AddDev(DeviceProto.OxygenPumpDev dev)
    {
        if (mAdding)
            return;
        // Checks the account's saved devices rather than the scan list, so a pump added earlier
        // gets a toast instead of a second request.
        if (UserInfo.getInstance().GetOxygenPumpDev(dev.getUid()) != null)
        {
            ToastUtils.showToast(OxygenPumpHjInLanActivity.this, "您已经添加过这个设备了");
            return;
        }
        // Set before the asynchronous call, so further taps during the request return immediately.
        mAdding = true;
        DeviceProto.OxygenPumpDev.Builder builder = DeviceProto.OxygenPumpDev.newBuilder();
        builder.setName("增氧泵");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
        builder.setUid(dev.getUid());
        builder.setModel(dev.getModel());
        builder.setVendor("示例厂商");
        builder.setUser("admin");
        builder.setPwd("12345678");

        final DeviceProto.OxygenPumpDev oxygenPumpDev = builder.build();

        // The request item carries the record as serialized protobuf bytes, keyed by the pump's
        // Uid.
        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = dev.getUid();
        item.Type = 8;
        item.Data = oxygenPumpDev.toByteArray();
        UserApi.getInstance().AddOrUpdateDev(item, "OxygenPumpHj", new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int code, JSONObject data) {
                // The result code goes to mHandler for the toast and finish. The cache update
                // below runs directly in this callback.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = code;
                mHandler.sendMessage(msg);

                // The record is cached and persisted only on success, so later GetOxygenPumpDev
                // lookups, here and in the adapter, find it.
                if (code == 0)
                {
                    UserInfo.getInstance().mOxygenPumpDevList.add(oxygenPumpDev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Closes the dialog in case no matching reply ever arrived.
        mLoadingDialog.close();
        super.onDestroy();
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>
    {
        private List<DeviceProto.OxygenPumpDev> mOxygenPumpDevList;
        private Context context;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.OxygenPumpDev> devList, View.OnClickListener onItemClickListener)
        {
            this.context = context;
            this.mOxygenPumpDevList = devList;
            this.onClickListener = onItemClickListener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.lvi_dev, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position)
        {
            // The row label shows the Uid, because scanned records all share the same default
            // name.
            DeviceProto.OxygenPumpDev dev = mOxygenPumpDevList.get(position);
            holder.mTvName.setText(dev.getUid() + "");
            // The action label is chosen at each bind by looking up the Uid in the account's saved
            // devices.
            if (UserInfo.getInstance().GetOxygenPumpDev(dev.getUid()) != null)
            {
                holder.mTvAction.setText("已添加");
            } else {
                holder.mTvAction.setText("添加");
            }
            // One listener serves every row; the position tag is how OnClickDeviceItemListener
            // finds the tapped device.
            holder.mLayout.setTag(position);
            holder.mLayout.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount()
        {
            return mOxygenPumpDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder
        {
            TextView mTvName;
            TextView mTvAction;

            View mLayout;

            public DeviceHolder(View itemView)
            {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mTvAction = (TextView) itemView.findViewById(R.id.TvAction);
                mLayout = itemView.findViewById(R.id.LayoutDev);
            }
        }
    }

    /**
     * Each run starts one ScanDev and schedules the next run 1000 ms later. This forms a
     * one-second polling loop that lasts until onStop removes it.
     */
    private class TimingRunable implements Runnable
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The reply is only forwarded to mHandler as message 1; filtering and list
                    // changes happen in handleMessage.
                    OxygenPumpHzApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
                        @Override
                        public void OnResult(LSIotApi.MsgScanDevRsp rsp) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = rsp;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });
            mHandler.postDelayed(this, 1000);
        }
    }

    private class OnClickDeviceItemListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the adapter position set in onBindViewHolder. It stays valid because the
            // list is only ever appended to.
            int index = (int) v.getTag();
            DeviceProto.OxygenPumpDev dev = mOxygenPumpDevList.get(index);
            AddDev(dev);

        }
    }
}
