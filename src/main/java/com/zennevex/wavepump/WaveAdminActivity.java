/*
 * Shows the users a device is shared with and lets the owner grant or revoke each user's access.
 * onCreate reads the device id from the "Uid" extra. onResume calls getUserList, whose callback
 * parses the JSON reply into maps and posts message 0 to mHandler, which refills userList for the
 * adapter. Each row's button or toggle calls devicePermission with 0 to grant or 1 to revoke. A
 * successful change fetches the list again and a failed one posts message 1. initView builds
 * mAdapter in onCreate, before onResume starts any request whose reply the handler passes to the
 * adapter.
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

public class WaveAdminActivity extends Activity {
    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();
    private TextView tvUid;
    private String mDeviceId;
    private DeviceListAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    private RecyclerView recyclerView;
    /**
     * Rows from the server, each a map read under the keys "User", "NickName" and "ShareStatus".
     * The adapter holds this same object, so it is only changed in place and never replaced.
     */
    List<Map<String, Object>> userList = new ArrayList<>();

    /**
     * Runs on the looper of the thread that built the activity. Message 0 refills userList from
     * the list getUserList passed in obj and redraws it.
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
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // in a plain Handler.
            return false;
        }
    });

    /**
     * The device id travels under the key "Uid", which GetIntentData reads back into mDeviceId.
     */
    public static Intent BuildIntent(Context context, String uid) {
        Intent intent = new Intent(context, WaveAdminActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    void GetIntentData() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and the label would then read
        // "UID： null".
        mDeviceId = intent.getStringExtra("Uid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);

        // mDeviceId must be set before initView, which prints it in the UID label.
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

        tvUid = ((TextView) (findViewById(R.id.TvUid)));
        tvUid.setText("UID： " +mDeviceId);

        recyclerView = findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same list object that message 0 refills.
        mAdapter = new DeviceListAdapter(this, userList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume reloads the list each time the screen comes back to the front.
        getUserList();
    }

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
        public void onBindViewHolder(final DeviceHolder holder, int position) {
             final Map<String, Object>  dev =userList.get(position);
            holder.mTvName .setText("NickName : " +dev.get( "NickName")+" ,  User : "+dev.get("User"));
            // The cast requires ShareStatus to arrive as a Double. 1 is shown as not authorized
            // and 0 as authorized. Any other value keeps the NickName/User text, and the toggle
            // and button keep whatever a recycled holder last showed.
            Double shareStatus= (Double) dev.get("ShareStatus");

            if(shareStatus==1){
                holder.mButton.setChecked(false);
                holder.mTvName .setText("用户账号: " +dev.get("User")+"\n授权状态：未授权");
                holder.mBtn.setText("授权");
            }else  if(shareStatus==0 ){
                holder.mButton.setChecked(true);
                holder.mTvName .setText("用户账号: " +dev.get("User")+"\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's current label picks the action. The grant label "授权" sends 0,
                    // and any other text sends 1. For example, a row with ShareStatus 1 shows
                    // "授权", so a click requests 0.
                    if(holder.mBtn.getText().toString().equals("授权")){
                        devicePermission(""+ dev.get("User"), 0);
                    }else {
                        devicePermission(""+ dev.get("User"), 1);
                    }
                }
            });
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed is true only while the user touches the toggle. setChecked during
                    // a later bind still fires this holder's old listener, and this check keeps
                    // that from sending a request.
                    if (holder.mButton.isPressed()) {
                        // Checked means grant (0), matching the bind, where status 0 shows the
                        // toggle checked.
                        if (isChecked) {
                            devicePermission(""+ dev.get("User"), 0);
                        } else {
                            devicePermission(""+ dev.get("User"), 1);
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count comes from the activity's userList, the same object passed in as
            // mOutletDevList.
            return userList.size();
        }

        class DeviceHolder extends RecyclerView.ViewHolder {
            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.TvName);
                mButton = itemView.findViewById(R.id.TbEnable);
                mBtn = itemView.findViewById(R.id.item_btn);
            }
        }
    }

    /**
     * 设置设备分享权限
     */
    private void devicePermission(String userName, int shareStatus) {
        // Only success reloads the list. On failure the rows are rebound from the current list, so
        // the toggle returns to its stored state.
        UserApi.getInstance().ShareDevice("WavePump",mDeviceId, userName, shareStatus, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int error, JSONObject rsp_json) {
                if (error == 0) {
                    getUserList();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * 获取设备授权状态列表
     */
    private void getUserList() {
        // Refills userList in place (clear then addAll, in the handler on the main thread), so the
        // adapter's reference stays valid. An error or a null response leaves the old rows.
        UserApi.getInstance().GetUserByDeviceId("WavePump",mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int error, String rsp) {
                if (error == 0) {
                if (rsp != null) {
                    List list = GsonUtils.changeGsonToListMaps(rsp);
                    mHandler.obtainMessage(0, list).sendToTarget();
                }
            }}
        });
    }


}
