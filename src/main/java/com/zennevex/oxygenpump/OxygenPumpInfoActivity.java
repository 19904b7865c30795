/*
 * Shows one saved oxygen pump, found by the Uid extra, and lets the user rename it, change its
 * password or delete it. onCreate reads the extras, wires the views and loads the device record;
 * onResume then copies that record into the fields. So LoadDevice must run before the first
 * RefreshView, which the activity lifecycle guarantees. Save and delete both send a request
 * through UserApi, and their results come back as a what=0 message that closes the dialog and
 * finishes on code 0. On success, the callbacks also update UserInfo and the stored device record.
 */
package com.zennevex.oxygenpump;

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
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.OxygenPump.OxygenPumpDevice;
import com.daltenix.OxygenPump.OxygenPumpHjDevice;

import org.json.JSONObject;

public class OxygenPumpInfoActivity extends Activity {

    /**
     * Both come from BuildIntent's extras; mUid selects the device to load and delete, and mPid is
     * passed to AddOrUpdateDev and to the admin screen.
     */
    private String mUid;
    private String mPid;
    OxygenPumpHjDevice mOxygenPumpDevice;

    private LoadingDialog mLoadingDialog;

    private EditText mEtName;
    TextView mTvType;
    TextView mTvUid;
    TextView mTvModel;
    TextView mTvAddTime;
    TextView mTvVendor;
    private TextView mTvPushNumber;
    private EditText mEtPwd;
    private Button mBtnDel;
    private View mLayoutPushNumber;

    /**
     * Save and delete share message code 0, with the error in arg1, so both show the same toast
     * and finish on success.
     */
    Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0){
                        ToastUtils.showToast(OxygenPumpInfoActivity.this, "操作成功");
                        finish();
                    }
                    else{
                        ToastUtils.showToast(OxygenPumpInfoActivity.this, "操作失败");
                    }
                    break;
            }
            return false;
        }
    });

    public static Intent BuildIntent(Context context, String uid, String pid){
        Intent in = new Intent(context, OxygenPumpInfoActivity.class);
        in.putExtra("Uid", uid);
        in.putExtra("Pid", pid);
        return in;
    }

    void GetIntentData(){
        mUid = getIntent().getStringExtra("Uid");
        mPid =  getIntent().getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_info);
        GetIntentData();

        ViewInit();

        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

        // This is assigned after ViewInit, but the listeners only read it when clicked, and
        // RefreshView runs in onResume, which comes after onCreate.
        mOxygenPumpDevice = OxygenPumpHjDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fields are refilled on every resume, so edits not yet saved are replaced by the
        // loaded values when the user comes back from OxygenAdminActivity.
        RefreshView();
    }

    private void ViewInit()
    {
        LinearLayout Layoutadmin = findViewById(R.id.Layoutadmin);
        //管理员
        if(AuthorizeInfo.admin==0) {
            // Only when admin is 0 does tapping the row open OxygenAdminActivity; any other value
            // gets dialog_bg as the background and a toast.
            Layoutadmin.setVisibility(View.VISIBLE);
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OxygenAdminActivity.BuildIntent(OxygenPumpInfoActivity.this,
                            mUid,mPid));
                }
            });
        }else
        {
            Layoutadmin.setBackgroundResource(R.drawable.dialog_bg);
            Layoutadmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(OxygenPumpInfoActivity.this, "您不是管理员！");
                }
            });
        }


        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();
                // Starting from the loaded record keeps every field except the name and password
                // as it was loaded.
                DeviceProto.OxygenPumpDev.Builder devBuilder = mOxygenPumpDevice.Dev.toBuilder();
                devBuilder.setName(mEtName.getText().toString());
                devBuilder.setPwd(mEtPwd.getText().toString());
                final DeviceProto.OxygenPumpDev Dev = devBuilder.build();

                UserApi.DevItem item = new UserApi.DevItem();
                // The type comes from the enum's number here, while delete passes the literal 8.
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(item, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int error, JSONObject jo) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = error;
                        mHandler.sendMessage(msg);
                        if(error == 0)
                        {
                            // Every entry with a matching uid is replaced, not just the first one.
                            for(int i=0;i< UserInfo.getInstance().mOxygenPumpDevList.size();i++)
                            {
                                if(UserInfo.getInstance().mOxygenPumpDevList.get(i).getUid().equals(mOxygenPumpDevice.Dev.getUid()))
                                {
                                    UserInfo.getInstance().mOxygenPumpDevList.set(i,Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();


                            // Also rewrites the stored per-device record, so a later LoadDevice
                            // for this uid returns the new name and password.
                            OxygenPumpDevice device = OxygenPumpDevice.LoadDevice(mOxygenPumpDevice.Dev.getUid());
                            device.Dev = Dev;
                            OxygenPumpDevice.StoreDevice(mOxygenPumpDevice.Dev.getUid(), device);
                        }
                    }
                });
            }
        });

        mEtName = (EditText)findViewById(R.id.EtName);
        mTvType = (TextView)findViewById(R.id.type_txt);
        mTvUid = (TextView)findViewById(R.id.uid_txt);
        mTvVendor=(TextView)findViewById(R.id.changshan_txt);

        mTvModel = (TextView)findViewById(R.id.xinghao_txt);
        mTvAddTime = (TextView)findViewById(R.id.time_txt);
        mEtPwd = (EditText)findViewById(R.id.pwd_txt);
        mBtnDel = (Button)findViewById(R.id.BtnDel);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On error code 0, the device is also removed from UserInfo and the user is
                // stored, so lists built from UserInfo no longer show it.
                UserApi.getInstance().DelDev(mUid, 8, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int error) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = error;
                        mHandler.sendMessage(msg);
                        if(error == 0)
                        {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
    }
    void RefreshView()
    {

        mEtName.setText(mOxygenPumpDevice.Dev.getName());
        // The type label is fixed text and is not derived from DevType.
        mTvType.setText("增氧泵");
        mTvUid.setText( mOxygenPumpDevice.Dev.getUid());
        mTvVendor.setText(mOxygenPumpDevice.Dev.getVendor());

        mTvModel.setText(mOxygenPumpDevice.Dev.getModel());
        mEtPwd.setText(mOxygenPumpDevice.Dev.getPwd());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
