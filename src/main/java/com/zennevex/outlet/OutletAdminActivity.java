/*
 * Lists the user accounts linked to one outlet device and lets each one be granted or revoked. The
 * device id arrives as the "Uid" extra. Each onResume calls GetUserByDeviceId, parses the JSON
 * reply into maps and posts them to mHandler, which refills userList and redraws the RecyclerView.
 * A row's button or toggle calls devicePermission. A zero result there reloads the whole list, and
 * any other result only redraws the rows as they were.
 */
package com.zennevex.outlet;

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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.GsonUtils;
import com.zennevex.utils.LoadingDialog;
import com.daltenix.Account.UserApi;
import com.daltenix.DeviceProto;
import com.daltenix.UtilsApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OutletAdminActivity extends Activity {

    private TextView tvUid;
    private RecyclerView recyclerView;
    private DeviceListAdapter mAdapter;
    private String mDeviceId;
    private LoadingDialog mLoadingDialog;
    public static Intent BuildIntent(Context ctx, String uid) {
        Intent dataIntent = new Intent(ctx,OutletAdminActivity.class);
        dataIntent.putExtra("Uid",uid);
        return dataIntent;
    }
    void GetIntentData()
    {
        // The device id is used for the UID label and for every API call on this screen.
        mDeviceId = getIntent().getStringExtra("Uid");
    }

    private ArrayList<DeviceProto.OutletDev> mOutletDevList = new ArrayList<>();

    /**
     * These are the row data; DeviceListAdapter holds this same instance, and only mHandler
     * changes its contents.
     */
    List<Map<String,Object>> userList = new ArrayList<>();

    /**
     * The handler is created with the activity, so adapter refreshes run on that looper whatever
     * thread the API callback used. Message 0 carries the new user list; message 1 only redraws.
     */
    private Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_admin);
        GetIntentData();
        initView();

    }
    private void initView(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        tvUid=(TextView)findViewById(R.id.TvUid);
        tvUid.setText("UID： "+mDeviceId);
        tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        recyclerView=(RecyclerView)findViewById(R.id.search_device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets userList by reference, so refilling the list and calling
        // notifyDataSetChanged is enough to update the screen.
        mAdapter=new DeviceListAdapter(OutletAdminActivity.this,userList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user list is fetched again on every resume, so the rows reflect the current sharing
        // state.
        getUserList();
    }

    /**
     * operate 0 grants and 1 revokes, as used by the adapter. Only a zero result reloads the list;
     * other results redraw the rows from the current list.
     */
    private void devicePermission(String user,int operate){
        // The device type "Outlet" is passed together with the device id, the target user's
        // account and the operate code.
        UserApi.getInstance().ShareDevice("Outlet",mDeviceId, user, operate, new UserApi.ShareDeviceRsp() {
            @Override
            public void OnResult(int result, JSONObject msg_json) {
                if (result==0){
                    getUserList();
                }else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }
    private void getQRCodeInfo(String qrCode){
        UtilsApi.getInstance().GetQrCodeInfo(qrCode, new UtilsApi.GetQrCodeInfoRsp() {
            @Override
            public void OnResult(int result, JSONObject msg_json) {
                if (result==0){
                    // Only a successful lookup is logged; failures are ignored.
                    Log.d("--qrcode",""+msg_json.toString());
                }
            }
        });
    }

    private void getUserList(){
        UserApi.getInstance().GetUserByDeviceId("Outlet", mDeviceId, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int result, String msg_str) {
                Log.d("--ostr",""+msg_str);

                // On a non-zero result or a null body, the rows already shown stay unchanged.
                if (result==0 && msg_str!=null){
                    List<Map<String,Object>> list = GsonUtils.changeGsonToListMaps(msg_str);

                    // The list is refilled in place, on the main thread, because the adapter holds
                    // this same instance.
                    mHandler.obtainMessage(0, list).sendToTarget();
                }
            }
        });
    }


    class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>{
        private Context context;
        private List<Map<String,Object>> mOutletDevList;

        public DeviceListAdapter(Context context, List<Map<String,Object>> mOutletDevList) {
            this.context = context;
            this.mOutletDevList = mOutletDevList;
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The row is inflated without being attached, because RecyclerView attaches it itself.
            View view= LayoutInflater.from(context).inflate(R.layout.outlet_admin,viewGroup,false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(final DeviceHolder holder, int i) {
            final Map<String,Object> dev = userList.get(i);
            holder.mTvName.setText("NickName : " + dev.get("NickName")+" ,  User : "+ dev.get("User"));
          // ShareStatus is cast to Double. A value of 1 shows "not authorized" with the toggle off
          // and a grant button, and 0 shows "authorized" with the toggle on and a revoke button.
          // Any other value keeps the NickName/User text set above, and the toggle and button keep
          // whatever a recycled row last held.
          Double shareStatus = (Double) dev.get("ShareStatus");

            if (shareStatus==1){
                holder.mButton.setChecked(false);
                holder.mTvName.setText("用户账号: " + dev.get("User") + "\n授权状态：未授权");
                holder.mBtn.setText("授权");
            }else if (shareStatus==0){
                holder.mButton.setChecked(true);
                holder.mTvName.setText("用户账号: " + dev.get("User") + "\n授权状态：已授权");
                holder.mBtn.setText("撤销授权");
            }
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action follows the button's current label, which the ShareStatus branch
                    // above set. A grant label sends 0, and the revoke label sends 1.
                    if (holder.mBtn.getText().toString().equals("授权")){
                        devicePermission(""+String.valueOf(dev.get("User")),0);
                    }else {
                        devicePermission(""+String.valueOf(dev.get("User")),1);
                    }
                }
            });
            holder.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // only react to user taps, not to setChecked() during binding
                    if (holder.mButton.isPressed()){
                        // Turning the toggle on grants (0) and turning it off revokes (1), which
                        // matches ShareStatus 0 showing as checked.
                        if (isChecked){
                            devicePermission(""+String.valueOf(dev.get("User")),0);
                        }else {
                            devicePermission(""+String.valueOf(dev.get("User")),1);
                        }
                    }

                }
            });


        }

        @Override
        public int getItemCount() {
            // The count comes from the same userList that onBindViewHolder indexes.
            return userList.size();
        }

        /**
         * Caches the row's name text, enable toggle and action button so binding doesn't look them
         * up again.
         */
        class DeviceHolder extends RecyclerView.ViewHolder{

            TextView mTvName;
            ToggleButton mButton;
            Button mBtn;

            public DeviceHolder(View itemView) {
                super(itemView);

                mTvName = (TextView)itemView.findViewById(R.id.TvName);
                mButton = (ToggleButton)itemView.findViewById(R.id.TbEnable);
                mBtn = (Button)itemView.findViewById(R.id.item_btn);
            }
        }
    }


}
