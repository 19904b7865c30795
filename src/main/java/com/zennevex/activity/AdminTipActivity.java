/*
 * Lists the users who hold Privilege 0 on one device, identified by the product id and UID passed
 * in the intent. onCreate reads the extras, builds the RecyclerView and asks UserApi for the
 * device's users. The callback filters the parsed JSON and posts the result to mHandler, which
 * appends it to adminList and refreshes AdminAdapter. adminList is shared by the activity, the
 * handler and the adapter, which reads the field directly.
 */
package com.zennevex.activity;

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
import com.zennevex.utils.GsonUtils;
import com.daltenix.Account.UserApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdminTipActivity extends Activity {
    private String productid;
    private String uid;
    /**
     * Starts empty and is filled only through mHandler message 0, so the list shows nothing until
     * the request succeeds.
     */
    private List<Map<String,Object>> adminList = new ArrayList<>();
    private AdminAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * The keys ProductId and Uid must match the ones GetIntentData reads.
     */
    public static Intent BuildIntent(Context context,String productid,String uid){
        final Intent intent = new Intent(context,AdminTipActivity.class);
        intent.putExtra("ProductId",productid);
        intent.putExtra("Uid",uid);
        return intent;
    }

    private void GetIntentData()
    {
        final Intent intent = getIntent();
        uid = intent.getStringExtra("Uid");
        productid = intent.getStringExtra("ProductId");
        Log.d("--getintent","pr="+productid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_tip);
        GetIntentData();
        inintView();
        // Runs after inintView, so the adapter already exists when the handler receives the
        // result.
        getUserList(productid, uid);
    }

    private void inintView(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = (TextView)findViewById(R.id.text_uid);
        // A null or empty uid leaves the layout's own text in place; otherwise the UID is shown on
        // a new line.
        if (uid == null || uid.equals("")){

        }else {
            textView.setText("\nUID： "+uid);
        }
        recyclerView = (RecyclerView)findViewById(R.id.admin_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter holds the same list object the handler appends to, so notifyDataSetChanged
        // is enough to show new rows.
        adapter = new AdminAdapter(this,adminList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Message 0 adds the admins in its obj and runs the refresh on the thread that created this
     * Handler, the main thread, where the list and the adapter have to be updated.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    adminList.addAll((List) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    private void getUserList(String productid,String uid) {
        UserApi.getInstance().GetUserByDeviceId(productid, uid, new UserApi.GetUserByDeviceRsp() {
            @Override
            public void OnResult(int error_code, String string) {
                Log.d("--prstr",""+string);
                if (error_code == 0 && string != null) {
                    List<Map<String, Object>> mapList = GsonUtils.changeGsonToListMaps(string);
                    List<Map<String, Object>> admins = new ArrayList<>();
                    if (mapList.size() > 0) {
                        for (int i = 0; i < mapList.size(); i++) {
                            // The cast needs Privilege to be a double-typed number; a missing key
                            // gives null, and unboxing it throws. Only entries equal to 0 are
                            // kept: for example, values 0, 1, 0 keep the first and third entries.
                            double priv = (double) mapList.get(i).get("Privilege");
                            Log.d("--priv", "" + priv);
                            if (priv == 0) {
                                admins.add(mapList.get(i));//set admin list
                            }
                        }
                    }

                    Log.d("--priv list", "" + admins.size());
                    // Message 0 carries the filtered list, which may be empty; an empty list still
                    // triggers a refresh.
                    mHandler.obtainMessage(0, admins).sendToTarget();
                }
            }
        });
    }

    class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.DeviceHolder>{
        private Context context;
        private List<Map<String,Object>> mapList = new ArrayList<>();
        public AdminAdapter(Context context, List<Map<String, Object>> mapList){
            this.context = context;
            this.mapList = mapList;
        }
        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_admin_list,parent,false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            // Reads adminList directly, which is the same object passed in as mapList.
            Map<String,Object> map = adminList.get(position);
            if (map.size() > 0){
                map.get("User");
                map.get("NickName");
                // The row shows User alone when NickName is null or empty; otherwise it shows
                // User, five spaces and NickName. Concatenating with "" turns a missing User into
                // the text null. An empty map skips this block and leaves whatever text the
                // recycled holder had.
                if (map.get("NickName") == null || map.get("NickName").equals("")){
                    holder.mTvName.setText(""+map.get("User"));
                }else {
                    holder.mTvName.setText(""+map.get("User")+"     "+map.get("NickName"));
                }
            }
        }

        @Override
        public int getItemCount() {
            return adminList.size();
        }


        class DeviceHolder extends RecyclerView.ViewHolder{
            TextView mTvName;
            public DeviceHolder(final View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.tv_weekName);
            }
        }
    }
}
