/*
 * Shows and edits one outlet's stored details, chosen by the uid and pid in the intent. onCreate
 * binds the views, creates the loading dialog and loads the OutletDevice record for the uid;
 * onResume fills the fields from that record and from DevInfo. Save and delete both send a request
 * to the account service and update the local UserInfo on success; save also updates the stored
 * OutletDevice. Both post message 0 with the error code, so the main thread closes the dialog,
 * shows a toast and finishes on success. Other rows open the admin, temperature range and history
 * screens for the same uid.
 */
package com.zennevex.outlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.Outlet.OutletDevice;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OutletInfoActivity extends Activity {

    private Button mBtnDel;
    private String mPid;
    private LoadingDialog mLoadingDialog;
    /**
     * Only message 0 is handled; arg1 is the error code from save or delete, and zero closes the
     * screen.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0){
                mLoadingDialog.close();
                if (msg.arg1 == 0){
                    ToastUtils.showToast(OutletInfoActivity.this,"操作成功");
                    finish();
                }
                else{
                    ToastUtils.showToast(OutletInfoActivity.this,"操作失败");
                }
            }
            return false;
        }
    });

    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;
    TextView mTvAddTime;
    private EditText mEtName;
    private EditText mEtPwd;
    private TextView mTvPushNumber;
    private View mLayoutPushNumber;
    private String mUid;
    OutletDevice mOutletDevice;
    /**
     * The uid selects the device record, and pid is passed as the second argument to
     * AddOrUpdateDev when saving.
     */
    public static Intent BuildIntent(Context context,String Uid,String pid){
        Intent intent=new Intent(context,OutletInfoActivity.class);
        intent.putExtra("Uid",Uid);
        intent.putExtra("Pid",pid);
        return intent;
    }
    void GetIntentData(){
        mUid = getIntent().getStringExtra("Uid");
        mPid = getIntent().getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlet_info);
        GetIntentData();
        ViewInit();
        // ViewInit's click handlers use the dialog only when tapped, which is after this line has
        // run.
        mLoadingDialog = new LoadingDialog(this,"正在处理，请稍候...");
        // This must load before onResume calls RefreshView, which reads mOutletDevice.Dev.
        mOutletDevice = OutletDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RefreshView();
    }

    private void ViewInit() {
        //显示管理设备布局，有管理权限时可以点击跳转
        LinearLayout LayoutAdmin = (LinearLayout) findViewById(R.id.Layoutadmin);
        LayoutAdmin.setVisibility(View.VISIBLE);
        // Access is decided once here from the static AuthorizeInfo.admin value. Zero opens the
        // admin screen on tap; any other value changes the background and shows a toast instead.
        if (AuthorizeInfo.admin == 0) {
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OutletAdminActivity.BuildIntent(OutletInfoActivity.this,mUid));
                }
            });
        }
        //不是有管理权限的用户
        else{
            LayoutAdmin.setBackgroundResource(R.drawable.dialog_bg);
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(OutletInfoActivity.this,"您不是管理员！");
                }
            });
        }



        //顶部标题栏返回按钮
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //按下保存按钮后
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();
                // Edits start from the loaded record, so fields not shown on screen are kept and
                // only the name and password change.
                final DeviceProto.OutletDev.Builder builder = mOutletDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());

                final DeviceProto.OutletDev Dev = builder.build();

                UserApi.DevItem item = new UserApi.DevItem();
                // The type comes from the record's enum number, not from a fixed value.
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(item, mPid,new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int Errno, JSONObject Result) {
                        Message message = mHandler.obtainMessage();
                        message.what = 0;
                        message.arg1 = Errno;
                        mHandler.sendMessage(message);
                        if (Errno == 0){
                            // Every UserInfo entry with this uid is replaced, and the list is then
                            // persisted.
                            for (int i = 0; i < UserInfo.getInstance().mOutletDevList.size(); i++){
                                if (UserInfo.getInstance().mOutletDevList.get(i).getUid().equals(mOutletDevice.Dev.getUid())){
                                    UserInfo.getInstance().mOutletDevList.set(i,Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();
                            // The stored device is reloaded and only its Dev field is replaced
                            // before it is stored again, so its other fields are kept.
                            OutletDevice device = OutletDevice.LoadDevice(mOutletDevice.Dev.getUid());
                            device.Dev = Dev;
                            OutletDevice.StoreDevice(mOutletDevice.Dev.getUid(),device);
                        }
                    }
                });
            }
        });

        mEtName = (EditText) findViewById(R.id.EtName);
        mTvType = (TextView) findViewById(R.id.type_txt);
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        mTvModel = (TextView) findViewById(R.id.xinghao_txt);
        mTvAddTime = (TextView) findViewById(R.id.time_txt);
        mEtPwd = (EditText) findViewById(R.id.pwd_txt);

        mBtnDel = (Button) findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete sends type 10, the same type the add flow sends. No loading dialog is
                // shown here, but the handler still calls close on it.
                UserApi.getInstance().DelDev(mUid, 10, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int errno) {
                        Message message = mHandler.obtainMessage();
                        message.what = 0;
                        message.arg1 = errno;
                        mHandler.sendMessage(message);
                        if (errno == 0){
                            // The local entry is removed only after the service reports success.
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });

        findViewById(R.id.LayoutTempRange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(OutletTempRangeSettingActivity.BuildIntent(OutletInfoActivity.this, mUid));
            }
        });
        //历史记录跳转页面
        findViewById(R.id.LayoutHistoryRec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = OutletLineChartActivity.BuildIntent(OutletInfoActivity.this,mUid);
                startActivity(intent);
            }
        });

        mTvPushNumber = (TextView) findViewById(R.id.TvPushNumber);
    }
    /**
     * Runs on every onResume, so unsaved text in the name and password fields is overwritten.
     * Vendor and model come from the first entry of DevInfo.outletInfoList, which must not
     * be empty. Uid and password come from the stored device.
     */
    void RefreshView() {

        List<Map<String, String>> mlist = DevInfo.getInstance().outletInfoList;
        mTvVendor.setText(mlist.get(0).get("Venodr"));
        mTvModel.setText(mlist.get(0).get("Model"));
        mEtName.setText(mOutletDevice.Dev.getName());
        // The type label is fixed text and is not read from the record.
        mTvType.setText("智能插排");
        mTvUid.setText(mOutletDevice.Dev.getUid());
        mEtPwd.setText(mOutletDevice.Dev.getPwd());

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
