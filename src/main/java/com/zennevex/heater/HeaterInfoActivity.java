/*
 * Shows and edits one heater device, identified by the Uid and Pid passed in the intent. Each
 * resume reloads the stored HeaterDevice and fills the name, uid and password fields, with vendor
 * and model taken from the first heaterInfoList entry. Save copies the loaded proto with the
 * edited name and password and sends it through UserApi.AddOrUpdateDev. On success it replaces the
 * matching entry in UserInfo's heater list and rewrites the stored device. Delete calls DelDev and
 * then removes the device from UserInfo. Both callbacks report their result to mHandler, which
 * closes the loading dialog, shows a toast and finishes the activity on success.
 */
package com.zennevex.heater;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.daltenix.Heater.HeaterDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HeaterInfoActivity extends Activity {

    /**
     * mUid identifies the device for loading, deleting and opening child screens; mPid is only
     * passed on to AddOrUpdateDev.
     */
    private String mUid ;
    private String mPid ;
    private LoadingDialog mLoadingDialog ;
    AlertDialog mModifyDlg ;
    View mLayoutHistory ;
    View mLayoutTempRange ;

    private EditText mEtName ;
    private EditText mEtPwd ;
    private Button mBtnDel ;
    TextView mTvType  ;
    TextView mTvUid  ;
    TextView mTvVendor ;
    TextView mTvModel ;
    TextView mTvAddTime ;
    /**
     * Set by RefreshView, so Save builds its update from the proto as it was loaded on the last
     * resume.
     */
    HeaterDevice mDevice ;
    /**
     * The extras are keyed "Uid" and "Pid", the same keys GetIntentData reads back.
     */
    public static Intent BuildIntent(Context context, String Uid, String Pid){
        Intent intent = new Intent(context, HeaterInfoActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("Pid", Pid);
        return intent ;
    }
    void GetIntentData(){
        mUid = this.getIntent().getStringExtra("Uid");
        mPid = this.getIntent().getStringExtra("Pid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_info);
        GetIntentData();
        ViewInit();
        mLoadingDialog = new LoadingDialog(this,
                "正在处理，请稍候...");
    }
    protected void onResume() {
        super.onResume();
        // The fields are refilled from storage every time the screen comes back to the front, so
        // any unsaved name or password edits are overwritten.
        RefreshView();
    }
    private void ViewInit(){
        LinearLayout layout = (LinearLayout) findViewById(R.id.Layoutadmin);
        layout.setVisibility(View.VISIBLE);
        // An admin value of 0 opens the admin screen with type "Heater". Any other value gives the
        // row the dialog_bg background, and a click only shows a toast.
        if(AuthorizeInfo.admin==0) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeaterInfoActivity.this.startActivity(
                            HeaterAdminActivity.BuildIntent(HeaterInfoActivity.this, mUid, "Heater"));
                }
            });
        }else{
            layout.setBackgroundResource(R.drawable.dialog_bg);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(HeaterInfoActivity.this, "您不是管理员！");
                }
            });
        }
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadingDialog.show();
                // Only name and password are replaced; every other field keeps the value loaded by
                // the last RefreshView.
                DeviceProto.HeaterDev.Builder builder = mDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                final DeviceProto.HeaterDev Dev = builder.build();
                UserApi.DevItem item = new UserApi.DevItem();
                // The DevItem carries the numeric device type, the uid and the serialized proto
                // bytes.
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(item, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int Res, JSONObject device) {
                        // The result is posted before any local update, so the dialog closes for
                        // every Res. Local state changes only when Res is 0.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = Res ;
                        mHandler.sendMessage(msg);
                        if(Res != 0)return ;
                        // Every list entry whose uid matches the loaded device is replaced. If
                        // nothing matches, the list stays unchanged but is still stored.
                        for(int i = 0 ; i<UserInfo.getInstance().mHeaterDevList.size();i++){
                            if(UserInfo.getInstance().mHeaterDevList.get(i).getUid().equals(mDevice.Dev.getUid())){
                                UserInfo.getInstance().mHeaterDevList.set(i, Dev);
                            }
                        }
                        UserInfo.getInstance().StoreUser();
                        // The stored device is reloaded and only its Dev is swapped, so its other
                        // stored fields are kept, and it is written back under the same uid.
                        HeaterDevice device_ = HeaterDevice.LoadDevice(mDevice.Dev.getUid());
                        device_.Dev = Dev;
                        HeaterDevice.StoreDevice(mDevice.Dev.getUid(), device_);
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
        mBtnDel = (Button) findViewById(R.id.BtnDel);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the server, the device is deleted by mUid. When Res is 0, it is also removed
                // from UserInfo's lists, and the user is persisted.
                UserApi.getInstance().DelDev(mUid, 5, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int Res) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = Res ;
                        mHandler.sendMessage(msg);
                        if(Res != 0)return ;
                        UserInfo.getInstance().DelDev(mUid);
                        UserInfo.getInstance().StoreUser();
                    }
                });
            }
        });
        mLayoutTempRange = findViewById(R.id.LayoutTempRange);
        mLayoutTempRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = HeaterTempRangeSettingActivity.BuildIntent(HeaterInfoActivity.this,mUid);
                startActivity(intent);
            }
        });
        mLayoutHistory = findViewById(R.id.LayoutHistory);
        mLayoutHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = HeaterLineChartActivity.BuildIntent(HeaterInfoActivity.this,mUid);
                startActivity(intent);
            }
        });

    }
    void RefreshView()
    {
        List<Map<String, String>> devList = new ArrayList<Map<String, String>>();
        devList = DevInfo.getInstance().heaterInfoList ;
        // Only the first heaterInfoList entry is used. With an empty list, vendor and model
        // keep their layout text.
        if(devList.size()>0) {
            mTvVendor.setText(devList.get(0).get("Venodr"));
            mTvModel.setText(devList.get(0).get("Model"));
        }
        // The device is loaded by mUid on each refresh; the name, uid and password fields below
        // all read from its Dev proto.
        mDevice = HeaterDevice.LoadDevice(mUid);
        mEtName.setText(mDevice.Dev.getName());
        mTvType.setText("加热棒");
        mTvUid.setText(mDevice.Dev.getUid());
        mEtPwd.setText(mDevice.Dev.getPwd());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Save and Delete both send what=0 with the server result in arg1. A result of 0 shows success
     * and finishes the activity; anything else shows failure and leaves the screen open for
     * another try.
     */
    Handler mHandler = new Handler((new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==0){
                mLoadingDialog.close();
                if(msg.arg1 == 0){
                    ToastUtils.showToast(HeaterInfoActivity.this, "操作成功");
                    finish();
                }
                else{
                    ToastUtils.showToast(HeaterInfoActivity.this, "操作失败");
                }
            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }));

}
