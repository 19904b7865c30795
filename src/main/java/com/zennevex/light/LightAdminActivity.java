/*
 * Lists the users linked to one light device and lets the owner grant or revoke each user's
 * access. The device id arrives in the intent extra "Uid", which BuildIntent sets and onCreate
 * reads before the views are built. Each onResume asks UserApi for the users. The reply goes
 * through mHandler, which replaces the contents of userList, the one list the adapter reads, and
 * refreshes the rows. A row's button or toggle calls devicePermission: success triggers a fresh
 * fetch, and failure shows a toast and rebinds the rows.
 */
package com.zennevex.light;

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
import android.widget.Toast;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.GsonUtils;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserApi;
import com.daltenix.DeviceProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LightAdminActivity extends Activity{
    private String mDeviceId;

    private TextView tvUid;

    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();
    private LoadingDialog mLoadingDialog;
    private RecyclerView recyclerView;
    private DeviceListAdapter mAdapter;
    /**
     * Shared by the activity and DeviceListAdapter. The adapter is built on this same list object,
     * so the list is cleared and refilled in place rather than replaced, which keeps the adapter's
     * reference valid.
     */
    List<Map<String, Object>> userList  = new ArrayList<Map<String, Object>>();
    /**
     * Pairs with GetIntentData: the device id travels under the extra key "Uid".
     */
    public static Intent BuildIntent(Context context, String DeviceID) {
        Intent intent = new Intent(context, LightAdminActivity.class);
        intent.putExtra("Uid", DeviceID);
        return intent;
    }
    void GetIntentData() {
        mDeviceId = getIntent().getStringExtra("Uid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        GetIntentData();
        // GetIntentData must run first because initView writes mDeviceId into the UID label.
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
        mAdapter = new DeviceListAdapter(this, userList);
        recyclerView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show as well as on every return to this screen, so the list reflects
        // changes made elsewhere; onCreate itself does not fetch.
        getUserList();
    }

    /**
     * A shareStatus of 0 grants access and 1 revokes it, matching the row labels. On success the
     * list is fetched again so rows show the server's state; on a non-zero code the user is told
     * and the rows are bound again from the current list, so a flipped toggle returns to its state.
     */
    private void devicePermission(String user, int shareStatus) {
        UserApi.getInstance().ShareDevice("Light", mDeviceId, user, shareStatus, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int ErrorCode, JSONObject data) {
                if (ErrorCode == 0){
                    getUserList();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void getUserList(){
        UserApi.getInstance().GetUserByDeviceId("Light", mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int ErrorCode, String data) {
                // On an error or null data the old rows stay. mHandler was created on the main
                // thread, so the list is refilled and the adapter notified there whatever thread
                // this callback runs on.
                if (ErrorCode == 0 && data != null){
                    List<Map<String, Object>> userReturnList = GsonUtils.changeGsonToListMaps(data);
                    mHandler.obtainMessage(0, userReturnList).sendToTarget();
                }
            }
        });
    }

    /**
     * Created as a field initializer while the activity is constructed, so its messages are
     * handled on that thread's looper. A what of 0 carries the parsed user list in obj, and 1
     * signals a failed permission change. Returning false also lets Handler's own handleMessage
     * run.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    userList.clear();
                    // Raw cast: obj is the list sent from getUserList's callback.
                    userList.addAll((List) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    Toast.makeText(LightAdminActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
        private List<Map<String, Object>> mOutletDevList;
        private Context context;

        public DeviceListAdapter(Context context, List<Map<String, Object>> mOutletDevList) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.outlet_admin, parent, false);
            DeviceHolder holder = new DeviceHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, int position) {
            // Reads userList directly; it is the same object as the adapter's own field, so either
            // gives the same row.
            final Map Dev = userList.get(position);


            holder.mTvName.setText("NickName : "+ Dev.get("NickName") + " ,  User : "+ Dev.get("User") );
            // 0 用户已授权 ， 1 用户未授权
            Double shareStatus = (Double) Dev.get("ShareStatus");
            // The cast expects ShareStatus as a Double from the parse. Any value other than 1 or 0
            // keeps the NickName/User text set above and leaves the toggle and button text as the
            // holder had them.
            if (shareStatus == 1.0) {
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：未授权");
                holder.mBtn.setText("授权");
            }else if(shareStatus == 0){
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + Dev.get("User") + "\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }

            // The action follows the label set above: "授权" sends 0 to grant, and any other label
            // sends 1 to revoke. Dev is captured per bind, so the request names the user of the
            // row as bound at click time.
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.mBtn.getText().toString().equals("授权")){
                        devicePermission( "" + Dev.get("User") ,0);
                    }else {
                        devicePermission("" + Dev.get("User"),1);
                    }
                }
            });

            // isPressed is true only while the user is touching the toggle. The setChecked calls
            // above run while a recycled holder still carries the listener from its previous bind,
            // and this check keeps them from sending a request.
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (holder.mButton.isPressed()) {
                        if (isChecked) {
                            devicePermission( "" + Dev.get("User") ,0);
                        }else {
                            devicePermission("" + Dev.get("User"),1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        /**
         * Looks up the row's name label, toggle and action button once per inflated item so that
         * later binds reuse them.
         */
        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = itemView.findViewById(R.id.TvName);
                mButton = itemView.findViewById(R.id.TbEnable);
                mBtn = itemView.findViewById(R.id.item_btn);
            }
        }
    }
}
