/*
 * Lists the accounts that share one device and lets the user grant or revoke each one's access.
 * The device id and product id arrive as intent extras. Each time the screen resumes, the user
 * list is fetched for them, handed to mHandler as a message and copied into userList, which the
 * adapter reads for its rows. A tap on a row's button or toggle sends a share request, and its
 * reply either triggers a fresh fetch or just rebinds the rows. userList is only written inside
 * mHandler.
 */
package com.zennevex.waterpump;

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

public class WaterAdminActivity extends Activity {

    private RecyclerView recyclerView;
    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();
    private String mDeviceId;
    private TextView tvUid;
    private String mProId;
    /**
     * Backs every row, since the adapter's item count and bindings read this list. mHandler
     * refills it in place and never reassigns it.
     */
    List<Map<String, Object>> userList = new ArrayList<>();


    /**
     * The extras are stored under "Uid" and "proId", the same keys GetIntentData reads back, so
     * both places must change together.
     */
    public static Intent BuildIntent(Context context, String Uid, String proId) {
        Intent intent = new Intent(context, WaterAdminActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("proId", proId);
        return intent;
    }

    void GetIntentData() {
        Intent intent = getIntent();
        // The "Uid" extra becomes mDeviceId, the device id sent with both the user query and every
        // share request.
        mDeviceId = intent.getStringExtra("Uid");
        mProId = intent.getStringExtra("proId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        // Must run before initView, which writes mDeviceId into the UID label.
        GetIntentData();
        initView();
    }

    private void initView() {
        // 返回键
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取uid
        tvUid = (TextView) findViewById(R.id.TvUid);
        tvUid.setText("UID： " + mDeviceId);
        tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceListAdapter(this, userList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here fills the list on first show and refreshes it each time the user returns
        // to this screen.
        getUserList(mProId);
    }

    private void devicePermission(String userName, final String producId, int status) {
        // Status 0 grants access and 1 revokes it, matching ShareStatus as shown in the rows. Only
        // a zero Result reloads the list; on failure the rows are rebound from the current list.
        UserApi.getInstance().ShareDevice(producId, mDeviceId, userName, status, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int Result, JSONObject devStatus) {
                if (Result == 0) {
                    getUserList(producId);
                } else {
                    // Rebinding matters after a toggle tap: the toggle has already flipped itself,
                    // and onBindViewHolder sets it back from the unchanged ShareStatus.
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }


    private void getUserList(final String id) {
        // A non-zero Result or null data leaves the current list untouched. The list is refilled
        // in place because the adapter reads this same list object. The refill and redraw go
        // through mHandler so both run on the main thread.
        UserApi.getInstance().GetUserByDeviceId(id, mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int Result, String userData) {
                if (Result == 0) {
                    if (userData != null) {
                        // The maps' numbers are later read as Double, as the cast of ShareStatus
                        // in onBindViewHolder shows.
                        List userList = GsonUtils.changeGsonToListMaps(userData);
                        mHandler.obtainMessage(0, userList).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Built while the activity is constructed on the main thread, so this Handler uses the main
     * looper and both cases run there. Case 0 carries a freshly parsed list in obj, and case 1
     * only redraws.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    userList.clear();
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

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<Map<String, Object>> mOutletDevList;

        public DeviceListAdapter(Context context, List<Map<String, Object>> mOutletDevList) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            DeviceHolder holder = new DeviceHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, final int position) {
            // Reads the outer userList, the same object the adapter was given.
            final Map Dev = userList.get(position);
            // A map without ShareStatus gives null here, and the comparison below then throws on
            // unboxing. A value other than 0 or 1 leaves the recycled row showing what it last
            // held.
            Double shareStatus = (Double) Dev.get("ShareStatus");
            // 显示用户账号和授权状态：ShareStatus 为 1 表示未授权，0 表示已授权
            if (shareStatus == 1) {
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：未授权");
                holder.mBtn.setText("授权");
            } else if (shareStatus == 0) {
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            // The action follows the label set above. A row with ShareStatus 1 is labelled 授权, so
            // a click sends status 0; an authorised row with ShareStatus 0 sends 1.
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.mBtn.getText().toString().equals("授权")) {
                        devicePermission(Dev.get("User") + "", mProId, 0);
                    } else {
                        devicePermission(Dev.get("User") + "", mProId, 1);
                    }

                }
            });

            // A recycled holder still carries its previous listener when setChecked runs during
            // binding, so that call can fire it. The isPressed check below ignores such
            // programmatic changes.
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // isPressed is true only while the user is touching the toggle. Checked maps
                    // to status 0 (grant) and unchecked to 1 (revoke), the same as the button.
                    if (holder.mButton.isPressed()) {
                        if (isChecked) {
                            devicePermission(Dev.get("User") + "", mProId, 0);
                        } else {
                            devicePermission(Dev.get("User") + "", mProId, 1);
                        }
                    } else {
                        return;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        /**
         * Caches the name text, toggle and button of one outlet_admin row.
         */
        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View v) {
                super(v);
                mTvName = (TextView) v.findViewById(R.id.TvName);
                mButton = (ToggleButton) v.findViewById(R.id.TbEnable);
                mBtn = (Button) v.findViewById(R.id.item_btn);
            }
        }
    }
}
