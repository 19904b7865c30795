/*
 * Shows the accounts a device is shared with and lets the owner grant or revoke each one's access.
 * The device id and product id come from the starting intent, and each onResume fetches the user
 * list through UserApi.GetUserByDeviceId. The callback posts the parsed list to mHandler, which
 * refills userList in place and refreshes the adapter. Each row's button or toggle calls
 * devicePermission; on success that fetches the list again, and on failure it only rebinds the
 * rows. The activity and the adapter share userList, and the adapter reads the outer field
 * directly for both binding and counting.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class HeaterAdminActivity extends Activity {
    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<DeviceProto.OutletDev>();
    private String mDeviceId;
    List<Map<String, Object>> userList = new ArrayList<>();
    private TextView tvUid;
    private RecyclerView recyclerView;
    private String productid;
    /**
     * The extra keys "Uid" and "pid" must match the ones GetIntentData reads. Uid becomes
     * mDeviceId and pid becomes productid, and both are passed to every UserApi call here.
     */
    public static Intent BuildIntent(Context context, String Uid, String pid) {
        Intent intent = new Intent(context, HeaterAdminActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("pid", pid);
        return intent;
    }
    void GetIntentData() {
        mDeviceId = getIntent().getStringExtra("Uid");
        productid = getIntent().getStringExtra("pid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        // Must run before initView, which prints mDeviceId, and before the first getUserList in
        // onResume.
        GetIntentData();
                initView();
    }
    /**
     * Built during construction on the main thread, so its callback runs there. Message 0 carries
     * a freshly parsed list to copy into userList; message 1 carries nothing and only rebinds the
     * current rows.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    userList.clear();
                    // Raw cast: the elements are the maps GsonUtils builds from the response body.
                    userList.addAll((List) message.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    private void initView() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvUid = (TextView) findViewById(R.id.TvUid);
        tvUid.setText("UID： "+mDeviceId);
        tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(HeaterAdminActivity.this));
        // The adapter is handed userList itself, so the handler's clear/addAll followed by
        // notifyDataSetChanged is enough to show new data.
        mAdapter = new DeviceListAdapter(HeaterAdminActivity.this, userList);
        recyclerView.setAdapter(mAdapter);
    }

    //查询授权用户
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the list reflects grants changed while the
        // screen was away.
        getUserList();

    }

    /**
     * Permission 0 grants and 1 revokes, the same values as ShareStatus in the list. The list is
     * reloaded only on success; on a nonzero err the rows are bound again from the current list,
     * so a toggle the user already flipped returns to its state.
     */
    private  void devicePermission(String user,int permission){
        UserApi.getInstance().ShareDevice(productid, mDeviceId, user,permission, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int err, JSONObject json) {
                if (err == 0) {
                    //查询授权用户
                    getUserList();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void getUserList() {
        UserApi.getInstance().GetUserByDeviceId(productid, mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int err, String body) {
                // On an error or a null body nothing is posted and the rows already shown stay as
                // they are.
                if (err == 0&&body!=null) {
                    List miList = GsonUtils.changeGsonToListMaps(body);
                    // Cleared and refilled in place, in the handler on the main thread, because the
                    // adapter holds this same list object; assigning a new list would leave the
                    // adapter showing the old one.
                    mHandler.obtainMessage(0, miList).sendToTarget();
                }
            }
        });
    }


    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<Map<String, Object>> mOutletDevList;

        public DeviceListAdapter(Context ctx, List<Map<String, Object>> dev) {
            context = ctx;
            mOutletDevList = dev;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            return new DeviceHolder(v);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, int position) {
            final Map<String, Object> Dev = userList.get(position);
            // The cast expects the parsed number to be a Double; the comparisons below unbox it. A
            // value other than 0 or 1 changes neither the toggle nor the texts.
            Double shareStatus = (Double) Dev.get("ShareStatus");
            if (shareStatus == 1) {
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: "+Dev.get("User")+"\n授权状态：未授权");
                holder.mBtn.setText("授权");
            } else if (shareStatus == 0) {
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: "+Dev.get("User")+"\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            // Reassigned on every bind so the click captures this row's Dev. The permission is
            // chosen from the button's current label: the label set for ShareStatus 1 sends 0
            // (grant), and any other label sends 1 (revoke).
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.mBtn.getText().toString().equals("授权")) {
                        devicePermission(Dev.get("User")+"",0);
                    } else {
                        devicePermission(Dev.get("User")+"",1);
                    }
                }
            });
            // The setChecked calls above run while the listener from the holder's previous bind is
            // still attached, which is why the isPressed check is needed. Example: the user turns
            // the toggle on, so isChecked is true and permission 0 is sent.
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // only react to changes made by the user, not to setChecked while binding
                    if (holder.mButton.isPressed()) {
                        if (isChecked) {
                            devicePermission(Dev.get("User")+"",0);
                        } else {
                            devicePermission(Dev.get("User")+"",1);
                        }
                    } else {
                        return;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts userList, the same list the handler refills, so the count and the bound rows
            // always agree.
            return userList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mButton = (ToggleButton) itemView.findViewById(R.id.TbEnable);
                mBtn = (Button) itemView.findViewById(R.id.item_btn);
            }
        }
    }
}
