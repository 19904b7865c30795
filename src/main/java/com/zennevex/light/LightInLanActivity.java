/*
 * Scans the local network for lights about once a second and lets the user add one to their
 * account. While the activity is started, TimingRunable reposts itself every 1000 ms and calls
 * ScanDev, and each scan response reaches mHandler as message 1. The handler drops models other
 * than "LIGHT" and UIDs already listed, then appends a LightDev with default fields to
 * mLightDevList, which the adapter displays. Tapping a row asks for the light type, then AddDev
 * uploads the device; its result returns as message 0, which finishes the activity on success or
 * re-allows adding on failure.
 */
package com.zennevex.light;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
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
import com.daltenix.Light.LightApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LightInLanActivity extends Activity
{
    /**
     * Shown from ViewInit while searching and closed by the first "LIGHT" scan response, or in
     * onDestroy if none arrives.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * The same list instance is handed to DeviceListAdapter, so appending here and calling
     * notifyDataSetChanged updates the rows. The duplicate check in the handler keeps each UID in
     * it at most once.
     */
    private ArrayList<DeviceProto.LightDev> mLightDevList = new ArrayList<>();
    private DeviceListAdapter mAdapter;
    /**
     * True from the start of an upload until a failure result comes back. On success the activity
     * finishes, so the flag is not reset there.
     */
    private boolean mAdding = false;

    /**
     * Built during activity construction on the main thread, so messages sent here from callbacks
     * are handled on the main thread, where toasts, finish and adapter updates are allowed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message 0 carries an add result; arg1 of 0 means success.
                case 0:
                    if(msg.arg1 == 0)
                    {
                        ToastUtils.showToast(LightInLanActivity.this,"添加成功");
                        LightInLanActivity.this.finish();
                    }
                    else
                    {
                        // Cleared so the user can tap a row and try again.
                        mAdding = false;
                        ToastUtils.showToast(LightInLanActivity.this,"添加失败");
                    }
                    break;
                // Message 1 carries one scan response in obj.
                case 1:
                    LSIotApi.MsgScanDevRsp msgScanDevRsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    if(!msgScanDevRsp.Model.equals("LIGHT"))
                    {
                        Log.d("TAG","型号:"+ msgScanDevRsp.Model + " " + msgScanDevRsp.Uid);
                        return false;
                    }

                    // The first LIGHT response ends the searching indicator; later responses call
                    // close again.
                    mLoadingDialog.close();
                    //重复的设备去掉
                    for(DeviceProto.LightDev dev : mLightDevList)
                    {
                        if(dev.getUid().equals(msgScanDevRsp.Uid))
                            return false;
                    }

                    DeviceProto.LightDev.Builder builder = DeviceProto.LightDev.newBuilder();
                    builder.setUid(msgScanDevRsp.Uid);
                    builder.setModel(msgScanDevRsp.Model);
                    builder.setDevType(DeviceProto.DEV_TYPE.LIGHT);
                    // Subtype 3 matches the "RGB" choice in the type dialog; the user's choice
                    // replaces it before upload.
                    builder.setSubType(3);      //默认为RGB灯
                    builder.setName("鳞影灯");
                    builder.setVendor("示例灯具厂");
                    builder.setUser("admin");
                    builder.setPwd("12345678");

                    mLightDevList.add(builder.build());
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    /**
     * The scan loop, started in onStart and cancelled in onStop.
     */
    private TimingRunable  mRunable = new TimingRunable();
    /**
     * No extras are put on the intent, matching the empty GetIntent.
     */
    public static Intent BuildIntent(Context context)
    {
        return new Intent(context, LightInLanActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_in_lan);
        GetIntent();
        ViewInit();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The first scan runs 100 ms after the activity becomes visible. Because onStop removes
        // the callback, scanning pauses off screen and restarts on the next onStart.
        mHandler.postDelayed(mRunable,100);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // This removes only the pending repost; a ScanDev response already in flight can still
        // deliver message 1.
        mHandler.removeCallbacks(mRunable);
    }

    private void ViewInit()
    {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoadingDialog = new LoadingDialog(this,"正在搜索设备...");


        mLoadingDialog.show();
        RecyclerView mDeviceRecycler = (RecyclerView)findViewById(R.id.search_device_recycler);
        mDeviceRecycler.setLayoutManager(new LinearLayoutManager(this));
        // One listener serves every row; the row's position comes back through the view tag set in
        // onBindViewHolder.
        mAdapter = new DeviceListAdapter(this,mLightDevList,new OnClickDeviceItemListener());
        mDeviceRecycler.setAdapter(mAdapter);
    }

    /**
     * Returns at once while another upload is pending or when the account already holds this UID;
     * otherwise it sends the serialized device and waits for the callback.
     */
    void AddDev(final DeviceProto.LightDev Dev)
    {
        if(mAdding)
            return;
        // The click listener makes the same check, but it is repeated here so that AddDev works on
        // its own.
        if(UserInfo.getInstance().GetLightDev(Dev.getUid()) != null)
        {
            ToastUtils.showToast(this,"您已经添加过这个设备了");
            return;
        }
        mAdding = true;

        UserApi.DevItem item = new UserApi.DevItem();
        item.Uid = Dev.getUid();
        item.Type = Dev.getDevType().getNumber();

        // The full LightDev, including the chosen name and subtype, travels as protobuf bytes.
        item.Data = Dev.toByteArray();

        // The second argument is the fixed string "Light" here, while LightInfoActivity passes the
        // pid from its intent.
        UserApi.getInstance().AddOrUpdateDev(item, "Light", new UserApi.AddOrUpdateDevRsp()
        {
            @Override
            public void OnResult(int isSuccess, JSONObject dev)
            {
                // The result is routed through mHandler so the toast and finish happen on the main
                // thread.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.arg1 = isSuccess;
                mHandler.sendMessage(msg);

                // The local account list changes only after the server reports success, and
                // StoreUser then persists it.
                if(isSuccess == 0)
                {
                    UserInfo.getInstance().mLightDevList.add(Dev);
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Closed here too, in case no device ever answered and the dialog is still open.
        mLoadingDialog.close();
        super.onDestroy();
    }

    private void GetIntent()
    {

    }

    /**
     * Binds each scanned LightDev to a row showing its UID and an add or already-added label.
     */
    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>
    {
        private Context context;
        private List<DeviceProto.LightDev> mLightDevList;
        private View.OnClickListener onClickListener;

        public DeviceListAdapter(Context context, List<DeviceProto.LightDev> mLightDevList, View.OnClickListener onClickListener) {
            this.context = context;
            this.mLightDevList = mLightDevList;
            this.onClickListener = onClickListener;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.lvi_dev, viewGroup, false);

            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder viewHolder, int i)
        {
            DeviceProto.LightDev device = mLightDevList.get(i);

            // The row shows the UID, because scanned devices all get the same default name.
            viewHolder.mTvName.setText(device.getUid());
            // The label is chosen when the row is bound, by looking the UID up in the account's
            // light list.
            if(UserInfo.getInstance().GetLightDev(device.getUid()) != null)
            {
                viewHolder.mTvAction.setText("已添加");
            }
            else
            {
                viewHolder.mTvAction.setText("添加");
            }

            // The adapter position stored here is read back as an Integer in
            // OnClickDeviceItemListener.
            viewHolder.mLayout.setTag(i);
            viewHolder.mLayout.setOnClickListener(this.onClickListener);
        }

        @Override
        public int getItemCount()
        {
            return mLightDevList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder
        {
            TextView mTvName;
            TextView mTvAction;
            View mLayout;

            public DeviceHolder(final View viewItem)
            {
                super(viewItem);

                mTvName = viewItem.findViewById(R.id.TvName);
                mTvAction = viewItem.findViewById(R.id.TvAction);
                mLayout = viewItem.findViewById(R.id.LayoutDev);
            }
        }
    }

    private class OnClickDeviceItemListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Unboxes the Integer tag set in onBindViewHolder to get the index into mLightDevList.
            int index = (int)v.getTag();

            final DeviceProto.LightDev Dev = mLightDevList.get(index);

            if(UserInfo.getInstance().GetLightDev(Dev.getUid()) != null)
            {
                ToastUtils.showToast(LightInLanActivity.this,"您已经添加过这个设备了");
                return;
            }


            // Index order maps to subtypes below: 0 is 5, 1 is 4, 2 is 3. LightInfoActivity uses
            // the same mapping.
            final String[] types = {"蓝白灯", "金龙灯", "RGB灯"};

            AlertDialog.Builder builder = new AlertDialog.Builder(LightInLanActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle("请设置您将要接入灯的类型");
            builder.setIcon(R.drawable.ic_launcher);
            builder.setItems(types, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    // toBuilder starts from a copy of the scanned record, so the entry in
                    // mLightDevList keeps its defaults; only the name and subtype are replaced.
                    // For example, choosing index 1 gives subtype 4.
                    DeviceProto.LightDev.Builder DevBuilder = Dev.toBuilder();
                    switch (which)
                    {
                        case 0:
                            DevBuilder.setName("蓝白灯");
                            DevBuilder.setSubType(5);
                            break;

                        case 1:
                            DevBuilder.setName("金龙灯");
                            DevBuilder.setSubType(4);
                            break;

                        case 2:
                            DevBuilder.setName("RGB灯");
                            DevBuilder.setSubType(3);
                            break;
                    }

                    AddDev(DevBuilder.build());
                }
            });
            builder.create().show();
        }
    }

    private class TimingRunable implements Runnable
    {
        @Override
        public void run()
        {
            // run is posted to mHandler on the main looper, so runOnUiThread executes this body
            // immediately rather than queueing it.
            LightInLanActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each response is forwarded as message 1, so filtering and list changes
                    // happen on the handler's thread.
                    LightApi.getInstance().ScanDev(null, new LSIotApi.ScanDevRsp() {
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
            // Reschedules itself every 1000 ms whether or not anything answered; only
            // removeCallbacks in onStop breaks the chain.
            mHandler.postDelayed(this,1000);
        }
    }
}
