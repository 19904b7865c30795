/*
 * Shows one stored heater and lets the user rename it, change its password, delete it, or open its
 * admin, temperature-range and history screens. The device is reloaded by uid in every onResume.
 * Save and delete both send a request through UserApi and, on code 0, update the local account and
 * device stores. Both report through a single what=0 message, which closes the loading dialog and
 * finishes the screen on success.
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
import com.daltenix.Heater.HeaterSgDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HeaterSgInfoActivity extends Activity {

    /**
     * Both come from the launching intent. mUid selects the stored device, and mPid is passed as
     * the second argument of AddOrUpdateDev on save.
     */
    private String mUid, mPid;
    private LoadingDialog mLoadingDialog;
    private EditText mEtName, mEtPwd;
    private Button mBtnDel;

    TextView mTvAddTime;
    TextView mTvUid;
    TextView mTvModel;
    TextView mTvVendor;
    TextView mTvType;
    /**
     * Loaded in RefreshView; Save builds the updated record from it, so its fields other than name
     * and password carry over unchanged.
     */
    HeaterSgDevice mDevice;
    View mLayoutTempRange, mLayoutHistory;
    AlertDialog mModifyDlg;

    /**
     * Stores the heater uid and the pid under "Uid" and "Pid", which GetIntentData reads back.
     */
    public static Intent BuildIntent(Context context, String uid,String pid)
    {
        Intent intent = new Intent(context, HeaterSgInfoActivity.class);
        intent.putExtra("Uid", uid);
        intent.putExtra("Pid", pid);
        return intent;
    }
    void GetIntentData()
    {
        mUid = getIntent().getStringExtra("Uid");
        mPid = getIntent().getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heater_info);
        GetIntentData();
        ViewInit();
        // Created after ViewInit, but the save listener only reads mLoadingDialog when clicked,
        // which happens after onCreate.
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here means changes made on the admin or temperature-range screens appear when
        // the user returns.
        RefreshView();
    }

    private void ViewInit()
    {
        //管理员
        LinearLayout layout = (LinearLayout) findViewById(R.id.Layoutadmin);
        layout.setVisibility(View.VISIBLE);
        // Only when admin is 0 does the row open the admin screen; any other value gets a
        // different background and a toast.
        if(AuthorizeInfo.admin == 0){
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(HeaterAdminActivity.BuildIntent(HeaterSgInfoActivity.this, mUid, "HeaterSg"));
                }
            });
        }else{
            layout.setBackgroundResource(R.drawable.dialog_bg);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtils.showToast(HeaterSgInfoActivity.this, "您不是管理员！");
                }
            });
        }
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 保存
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadingDialog.show();
                // toBuilder copies every stored field, and only the name and password typed by the
                // user are replaced.
                DeviceProto.HeaterDev.Builder builder = mDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                DeviceProto.HeaterDev Dev = builder.build();

                // 修改加热棒信息 到服务器
                UserApi.DevItem item = new UserApi.DevItem();
                // The type sent is the number of the device's DEV_TYPE enum value, taken from the
                // record itself.
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(item, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int code, JSONObject json) {

                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = code;
                        mHandler.sendMessage(msg);

                        // On success, every entry in the account list with this uid is replaced,
                        // the account is saved, and the per-device store is rewritten with the new
                        // record.
                        if (code == 0) {
                            for (int i = 0; i < UserInfo.getInstance().mHeaterDevList.size(); i++) {
                                if (UserInfo.getInstance().mHeaterDevList.get(i).getUid().equals(mDevice.Dev.getUid())) {
                                    UserInfo.getInstance().mHeaterDevList.set(i, Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();
                            // 保存在本地
                            HeaterSgDevice device = HeaterSgDevice.LoadDevice(mDevice.Dev.getUid());
                            device.Dev = Dev;
                            HeaterSgDevice.StoreDevice(mDevice.Dev.getUid(), device);
                        }
                    }
                });
            }
        });

        mEtName = (EditText)findViewById(R.id.EtName);
        mTvType = (TextView)findViewById(R.id.type_txt);
        mTvUid = (TextView)findViewById(R.id.uid_txt);
        mTvVendor = (TextView)findViewById(R.id.changshan_txt);
        mTvModel = (TextView)findViewById(R.id.xinghao_txt);
        mTvAddTime = (TextView)findViewById(R.id.time_txt);
        mEtPwd = (EditText)findViewById(R.id.pwd_txt);

        mBtnDel = (Button)findViewById(R.id.BtnDel);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is keyed by uid with type 5; on code 0 the heater is also removed from
                // the local account, which is then saved.
                UserApi.getInstance().DelDev(mUid, 5, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int code) {

                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = code;
                        mHandler.sendMessage(msg);

                        if(code == 0)
                        {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });

        // 温度区间设置
        mLayoutTempRange = findViewById(R.id.LayoutTempRange);
        mLayoutTempRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The temperature-range screen receives only the uid.
                Intent intent = HeaterSgTempRangeSettingActivity.BuildIntent(HeaterSgInfoActivity.this, mUid);
                startActivity(intent);
            }
        });
        mLayoutHistory = findViewById(R.id.LayoutHistory);
        mLayoutHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = HeaterSgLineChartActivity.BuildIntent(HeaterSgInfoActivity.this,mUid);
                startActivity(intent);
            }
        });
    }
    /**
     * Vendor and model come from the first entry of heatersgInfoList, and only when it is
     * non-empty. The map keys must match those written there, including "Venodr". The name, uid
     * and password come from the stored device.
     */
    void RefreshView(){

        List<Map<String,String>>list = new ArrayList<>();
        list = DevInfo.getInstance().heatersgInfoList;
        if(list.size()>0){
            mTvVendor.setText(list.get(0).get("Venodr"));
            mTvModel.setText(list.get(0).get("Model"));
        }

        // Reads the stored device for this uid; its name, uid and password fill the editable
        // fields.
        mDevice = HeaterSgDevice.LoadDevice(mUid);
        mEtName.setText(mDevice.Dev.getName());
        mTvType.setText("加热棒");
        mTvUid.setText(mDevice.Dev.getUid());
        mEtPwd.setText(mDevice.Dev.getPwd());
    }

    // 消息处理
    Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            // Both save and delete report with what=0, so the same toast and finish logic covers
            // both.
            if(message.what == 0)
            {
                mLoadingDialog.close();
                if(message.arg1 == 0) {
                    ToastUtils.showToast(HeaterSgInfoActivity.this, "操作成功");
                    // Finishing after success returns to the previous screen, which no longer
                    // shows stale name or password data for this heater.
                    finish();
                } else{
                    ToastUtils.showToast(HeaterSgInfoActivity.this,"操作失败");
                }
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
