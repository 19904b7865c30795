/*
 * Lists the accounts linked to one device and lets the admin grant or revoke each account's access
 * to it. The device id comes from the "Uid" extra. onResume fetches the accounts through UserApi
 * for the "Aquarium" domain and posts the parsed list to a main-thread Handler. That Handler
 * refills userList, which the adapter also reads. Each row's button or toggle calls
 * devicePermission, whose callback either reloads the whole list or only rebinds the rows.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennevex.utils.GsonUtils;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserApi;
import com.daltenix.DeviceProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IFishAdminActivity extends Activity {
    private TextView tvUid;
    private RecyclerView recyclerView;
    private String mDeviceId;

    // 获取intent
    public static Intent BuildIntent(Context context, String uid) {
        Intent intent = new Intent(context, IFishAdminActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    /**
     * Called in onCreate before initView, because initView builds the header text from mDeviceId.
     */
    void GetIntentData() {
        mDeviceId = getIntent().getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        GetIntentData();
        initView();
    }

    private DeviceListAdapter mAdapter;
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();
    /**
     * The handler and the adapter share this one list object, so it is refilled in place (clear,
     * then addAll) rather than reassigned; reassigning it would leave the adapter showing the old
     * list.
     */
    List<Map<String, Object>> userList = new ArrayList<>();
    private LoadingDialog mLoadingDialog;
    /**
     * Message what 0 carries a freshly parsed list in obj and replaces the rows; what 1 carries
     * nothing and only rebinds the current rows.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    userList.clear();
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
        // The adapter receives userList itself, not a copy, so refills done by the handler are
        // what it displays.
        mAdapter = new DeviceListAdapter(this, userList);
        recyclerView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, not only at creation, so returning to this screen shows the
        // current share state.
        getUserList();
    }

    /**
     * 授权或者撤销授权
     *
     * @param share 操作对象账号
     * @param op    0 授权，1撤销授权
     */
    private void devicePermission(String share, int op) {
        // op is passed straight through: 0 grants access to the account named by share, 1 revokes
        // it.
        UserApi.getInstance().ShareDevice("Aquarium", mDeviceId, share, op, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int err_id, JSONObject err_msg) {
                // 授权或者撤销更新列表
                if (err_id == 0) {
                    // After a successful change the list is reloaded so rows show the new
                    // ShareStatus. On failure the rows are rebound from the current list, so the
                    // toggle returns to its stored state.
                    getUserList();
                } else {
                    mHandler.sendEmptyMessage(1);
                }

            }
        });
    }

    /**
     * 获取用户列表
     */
    private void getUserList() {
        UserApi.getInstance().GetUserByDeviceId("Aquarium", mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int err_id, String err_msg) {
                if (err_id == 0) {
                    // A success code with a null payload leaves the current rows untouched.
                    if (err_msg != null) {
                        // Each element is a map holding at least NickName, User and ShareStatus;
                        // row binding casts ShareStatus to Double.
                        List<Map<String, Object>> list = GsonUtils.changeGsonToListMaps(err_msg);
                        // mHandler was created on the main thread with the activity, so the
                        // refill and adapter refresh run there whatever thread delivers this callback.
                        mHandler.obtainMessage(0, list).sendToTarget();
                    }
                }
            }
        });
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private Context context;
        private List<Map<String, Object>> mOutletDevList;


        public DeviceListAdapter(Context context, List<Map<String, Object>> mList) {
            this.context = context;
            this.mOutletDevList = mList;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, int position) {
            // Reads the activity's userList, the same object held in this adapter's list field.
            final Map<String, Object> Dev = userList.get(position);
            holder.mTvName.setText("NickName : " + Dev.get("NickName") + " ,  User : " + Dev.get("User"));

            // ShareStatus 1 means not authorized (toggle off, grant label) and 0 means authorized
            // (toggle on, revoke label). Any other value leaves the toggle and button as the
            // recycled holder last had them.
            Double share = (Double) Dev.get("ShareStatus");

            // 1 表示未授权
            if (share.doubleValue() == 1) {
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：未授权");
                holder.mBtn.setText("授权");
            } else if (share.doubleValue() == 0) {
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            // The button's current label picks the operation. For a row bound with ShareStatus 1
            // the label is the grant text, so a tap sends op 0; any other label sends op 1. The
            // listener is set again on each bind so it acts on this row's Dev.
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String action = holder.mBtn.getText().toString();
                    if (action.equals("授权")) {
                        //0 表示授权
                        devicePermission(Dev.get("User") + "", 0);
                    } else {
                        //1 表示撤销授权
                        devicePermission(Dev.get("User") + "", 1);
                    }
                }
            });
            // setChecked during binding runs while the holder's previous listener is still
            // attached. The isPressed check lets only a real user touch send a request, not a
            // programmatic rebind.
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (holder.mButton.isPressed()) {
                        if (isChecked) {
                            //表示授权
                            devicePermission(Dev.get("User") + "", 0);
                        } else {
                            devicePermission(Dev.get("User") + "", 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is taken from userList, the list onBindViewHolder indexes.
            return userList.size();
        }


        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View view) {
                super(view);
                mTvName = (TextView) view.findViewById(R.id.TvName);
                mButton = (ToggleButton) view.findViewById(R.id.TbEnable);
                mBtn = (Button) view.findViewById(R.id.item_btn);
            }
        }
    }
}
