/*
 * Lists the users linked to one device and lets an admin grant or revoke each user's share. The
 * device id and product id are read from the launching intent. onResume fetches the users through
 * UserApi.GetUserByDeviceId, and the callback posts message 0 to mHandler, which replaces the
 * contents of userList and refreshes the adapter. A row's button or toggle calls devicePermission.
 * On success it fetches the list again, and otherwise it posts message 1 to redraw the rows from
 * the current data. userList is the one list that both the handler and the adapter read.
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

public class OxygenAdminActivity extends Activity {
    private TextView tvUid;
    private RecyclerView recyclerView;
    private DeviceListAdapter mAdapter;
    private String mDeviceId;
    private String mProId;
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();

    // 获取后台用户列表
    private List<Map<String, Object>> userList = new ArrayList<>();
    private LoadingDialog mLoadingDialog;

    // UI更新
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                userList.clear();
                userList.addAll((List) msg.obj);
                mAdapter.notifyDataSetChanged(); // 更新适配器数据
            } else if (msg.what == 1) {
                mAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    /**
     * tunedId goes under "Uid" and becomes mDeviceId. proId goes under "proId" and becomes mProId.
     * Both are needed by every UserApi call on this screen.
     */
    public static Intent BuildIntent(Context context, String tunedId, String proId) {
        Intent intent = new Intent(context, OxygenAdminActivity.class);
        intent.putExtra("Uid", tunedId);
        intent.putExtra("proId", proId);
        return intent;
    }

    void GetIntentData() {
        mDeviceId = getIntent().getStringExtra("Uid");
        mProId = getIntent().getStringExtra("proId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        GetIntentData();
        initView();
    }

    private void initView() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {    // 返回键
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvUid = (TextView) findViewById(R.id.TvUid);
        // If the "Uid" extra was missing, string concatenation shows the text "null" here.
        tvUid.setText("UID： " + mDeviceId);
        tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.search_device_recycler);    // 滚动框
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same userList instance that the handler clears and refills, so
        // notifyDataSetChanged alone is enough to show new data.
        mAdapter = new DeviceListAdapter(this, userList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again each time the screen comes back to the foreground, so changes
        // to shares made elsewhere show up.
        getUserList(mProId);
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        /**
         * Holds the list passed in by the activity. onBindViewHolder and getItemCount read the
         * activity's userList, which is this same instance here.
         */
        private List<Map<String, Object>> mOutletDevList;

        public DeviceListAdapter(Context context, List<Map<String, Object>> mOutletDevList) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, final int position) {
            final Map<String, Object> Dev = userList.get(position);    // position--第几个item
            holder.mTvName.setText("NickName : " + Dev.get("NickName") + " ,  User : " + Dev.get("User"));
            // The cast expects the parsed ShareStatus number as a Double. Values 1 and 0 pick the
            // texts below, and any other value keeps the NickName/User text set on the line above.
            Double d = (Double) Dev.get("ShareStatus");
            if (d == 1) {
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：未授权");
                holder.mBtn.setText("授权");
            } else if (d == 0) {  // 0-授权
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is chosen by the button's own label, which bind set from
                    // ShareStatus. The label "授权" sends 0 to grant, and any other label sends 1 to
                    // revoke.
                    if (holder.mBtn.getText().toString().equals("授权")) {
                        String userName = Dev.get("User") + "";
                        devicePermission(userName, mProId, 0);    // 0为授权
                    } else {
                        String userName = Dev.get("User") + "";
                        devicePermission(userName, mProId, 1);    // 1为撤销授权
                    }
                }
            });
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // 只处理用户手动切换，忽略setChecked引起的回调
                    if (holder.mButton.isPressed()) {
                        // Checked maps to 0 (grant) and unchecked to 1 (revoke), matching the bind
                        // where ShareStatus 0 sets the toggle checked.
                        if (isChecked) {
                            String userName = Dev.get("User") + "";
                            devicePermission(userName, mProId, 0);
                        } else {
                            String userName = Dev.get("User") + "";
                            devicePermission(userName, mProId, 1);
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Row count follows userList, so it changes only after the handler has refilled that
            // list.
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

    //操作授权
    private void devicePermission(String userName, final String producId, int permission) {
        // permission 0 grants and 1 revokes. Only result 0 triggers a reload; any other code
        // rebinds the rows from the current list, so a toggled switch returns to its state.
        UserApi.getInstance().ShareDevice(producId, mDeviceId, userName, permission, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int i, JSONObject jsonObject) {    // 0-正常获取到
                if (i == 0) {
                    // Reloads with the same product id so the rows show the server's state after
                    // the change.
                    getUserList(producId);
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }

        });
    }

    // 获取终端用户列表，ShareStatus：1为未授权，0为已授权
    private void getUserList(String proId) {
        UserApi.getInstance().GetUserByDeviceId(proId, mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int i, String s) {
                // Only result 0 with a non-null body updates the screen. Any other result sends no
                // message and leaves the current rows as they are.
                if (i == 0 && null != s) {
                    // Each map is one user row, read by the adapter through the keys "User",
                    // "NickName" and "ShareStatus".
                    List<Map<String, Object>> list = GsonUtils.changeGsonToListMaps(s);

                    // The refill and refresh go through mHandler so they run on the looper the
                    // activity was created on, whichever thread delivers this callback. Clearing and
                    // refilling keeps the same list instance the adapter reads from.
                    mHandler.obtainMessage(0, list).sendToTarget();
                }
            }
        });
    }


}
