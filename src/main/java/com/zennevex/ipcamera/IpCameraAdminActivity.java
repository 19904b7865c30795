/*
 * Keeps the camera's sharing list on screen in step with the server. onResume calls getUserList,
 * which parses the JSON reply into a list of maps and posts it to mHandler. The handler swaps the
 * contents of userList, the same list the adapter was given, and refreshes the rows. Flipping a
 * row's toggle calls devicePermission, whose reply leads either to another getUserList or to a
 * plain refresh. userList is changed only inside mHandler, on the main thread.
 */
package com.zennevex.ipcamera;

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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.GsonUtils;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserApi;
import com.daltenix.DeviceProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the accounts a camera is shared with and lets each one be authorized or revoked. Both
 * server calls use the product id "IpCameraHx" and the UID passed in the "Uid" extra.
 */
public class IpCameraAdminActivity extends Activity {
    private TextView tvUid;
    private RecyclerView recyclerView;
    private DeviceListAdapter mAdapter;
    private String mDeviceId;
    private ArrayList<DeviceProto.IpCameraDev> ipCameraDevs=new ArrayList<>();
    List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
    private LoadingDialog mLoadingDialog;

    public static Intent BuildIntent(Context ctx, String Uid) {
        Intent intent = new Intent(ctx, IpCameraAdminActivity.class);
        intent.putExtra("Uid", Uid);
        return intent;
    }

    void GetIntentData() {
        // The UID comes from the "Uid" extra set by BuildIntent and is used in the header and in
        // both server calls.
        mDeviceId = getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        GetIntentData();
        initView();
    }

    private void initView() {

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvUid = (TextView) findViewById(R.id.TvUid);
        tvUid.setText("UID： " + mDeviceId);
        tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives userList itself, not a copy, so the handler's clear and addAll are
        // what change the rows.
        mAdapter = new IpCameraAdminActivity.DeviceListAdapter(IpCameraAdminActivity.this, userList);
        recyclerView.setAdapter(mAdapter);
    }


    /**
     * Runs on the main thread, so message 0 replaces userList with the list getUserList passed
     * and refreshes the adapter there; message 1 only refreshes it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    userList.clear();
                    // msg.obj is the list built in getUserList; clearing first keeps rows from
                    // repeating when the list is reloaded after each resume or toggle.
                    userList.addAll((List) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means returning to this screen shows the server's current
        // list.
        getUserList();
    }


    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private List<Map<String, Object>> mOutletDevList;
        private Context context;


        public DeviceListAdapter(Context context, List<Map<String, Object>> mOutletDevList) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;

        }

        @Override
        public DeviceListAdapter.DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Passing false lets RecyclerView attach the row itself while the parent still
            // supplies layout parameters.
            View view = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            return new DeviceListAdapter.DeviceHolder(view);
        }


        @Override
        public void onBindViewHolder(final DeviceListAdapter.DeviceHolder holder, final int position) {
            // Reads userList directly, which is the same list the constructor stored in
            // mOutletDevList.
            final Map<String,Object> Dev = userList.get(position);
            // The cast requires ShareStatus to have been parsed as a Double; 1 shows the toggle
            // off and unauthorized, 0 shows it on and authorized.
            Double shareStatus = (Double) Dev.get("ShareStatus");
            if(shareStatus==1){
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + Dev.get("User")+"\n授权状态：未授权");
            }else if(shareStatus==0){
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + Dev.get("User")+"\n授权状态：已授权");
            }
            // The listener is replaced on each bind so it acts for this row's user.
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed filters out programmatic changes, such as setChecked during
                    // binding, which would otherwise fire a recycled holder's previous listener
                    // and send a share request; only a user's tap gets through.
                    if (holder.mButton.isPressed()) {
                        // Checked sends status 0 and unchecked sends 1, the same codes the binding
                        // reads back from ShareStatus, so after the reload the toggle matches what
                        // was sent.
                        if(isChecked){
                            devicePermission(Dev.get("User")+"",0);
                        }else {
                            devicePermission(Dev.get("User")+"",1);
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mButton = (ToggleButton) itemView.findViewById(R.id.TbEnable);
                // The shared row's 授权 button does nothing here: the toggle grants and revokes.
                itemView.findViewById(R.id.item_btn).setVisibility(View.GONE);
            }
        }


    }

    /**
     * On success the list is reloaded so each toggle shows the state the server stored. On failure
     * the rows are rebound from the current list so each toggle shows its stored state again.
     */
    private void devicePermission(final String user, final int status) {
        UserApi.getInstance().ShareDevice("IpCameraHx", mDeviceId,user, status,new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int err_code, JSONObject rspContent) {
                if (err_code == 0) {
                    getUserList();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void getUserList() {
        UserApi.getInstance().GetUserByDeviceId("IpCameraHx", mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int err_code, String rspContent) {
                // A failed call or null reply posts nothing, so the rows keep their previous
                // contents.
                if (err_code == 0&&rspContent!=null) {
                    List<Map<String, Object>> list = GsonUtils.changeGsonToListMaps(rspContent);
                    mHandler.obtainMessage(0, list).sendToTarget();
                }
            }
        });
    }


}
