/*
 * Shows one light's details and lets the user rename it, change its type, open the admin, tidal
 * and alarm screens, or delete it. onCreate reads Uid and Pid from the intent, wires the views in
 * ViewInit and loads the LightDevice by UID. onResume then fills the views from that device each
 * time the screen returns. Save and delete call the account API asynchronously and post message 0
 * with the result code; the handler closes the dialog and finishes on success. Successful
 * callbacks also update the shared UserInfo light list and persist it.
 */
package com.zennevex.light;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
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
import com.daltenix.Light.LightDevice;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LightInfoActivity extends Activity
{
    EditText mEtName;
    TextView mTvUid;
    TextView mTvModel;
    TextView mTvType;
    TextView mTvLightType;
    TextView mTvVendor;

    Button mBtnDel;

    /**
     * Loaded in onCreate after ViewInit. Click listeners and RefreshView, which runs in onResume
     * after onCreate, read it later.
     */
    LightDevice mLightDevice = null;
    /**
     * The working type value: set from the device in RefreshView, changed by the type dialog and
     * written by Save.
     */
    int mSubType;

    LoadingDialog mLoadingDialog;
    String mUid;
    /**
     * Passed as the second argument of AddOrUpdateDev when saving.
     */
    private String mPid;

    Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Save and delete both report through message 0, with arg1 of 0 meaning success.
            if(msg.what == 0)
            {
                mLoadingDialog.close();
                if(msg.arg1 == 0)
                {
                    ToastUtils.showToast(LightInfoActivity.this,"操作成功");
                    finish();
                }
                else
                {
                    ToastUtils.showToast(LightInfoActivity.this,"操作失败");
                }
            }
            return false;
        }
    });

    /**
     * The extra keys "Uid" and "Pid" must match those read in GetIntentData.
     */
    public static Intent BuildIntent(Context context, String Uid, String pid)
    {
        Intent intent = new Intent(context, LightInfoActivity.class);
        intent.putExtra("Uid",Uid);
        intent.putExtra("Pid", pid);
        return intent;
    }

    void GetIntentData()
    {
        mUid = getIntent().getStringExtra("Uid");
        mPid = getIntent().getStringExtra("Pid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_info);
        GetIntentData();
        ViewInit();
        // Created after ViewInit, which is fine because the Save listener only uses it when
        // clicked.
        mLoadingDialog = new LoadingDialog(this,"正在处理，请稍候...");
        // Looked up by UID; RefreshView and Save both dereference mLightDevice.Dev.
        mLightDevice = LightDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        RefreshView();
    }

    private void ViewInit()
    {
        LinearLayout layout = findViewById(R.id.Layoutadmin);
        layout.setVisibility(View.VISIBLE);
        // An admin value of 0 opens the admin screen; any other value restyles the row and only
        // shows a "not an administrator" toast.
        if(AuthorizeInfo.admin == 0)
        {
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(LightAdminActivity.BuildIntent(LightInfoActivity.this, mUid));
                }
            });
        }
        else
        {
            layout.setBackgroundResource(R.drawable.dialog_bg);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ToastUtils.showToast(LightInfoActivity.this,"您不是管理员！");
                }
            });
        }

        //返回
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //保存按钮
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();

                // Starts from the stored record so that every other field is kept; only the name
                // and subtype are replaced.
                DeviceProto.LightDev.Builder builder = mLightDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setSubType(mSubType);

                final DeviceProto.LightDev Dev = builder.build();

                UserApi.DevItem item = new UserApi.DevItem();
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();

                // The result is posted to mHandler because the callback's thread is not assumed to
                // be the main thread.
                UserApi.getInstance().AddOrUpdateDev(item,mPid, new UserApi.AddOrUpdateDevRsp()
                {
                    @Override
                    public void OnResult(int isSuccess, JSONObject dev)
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = isSuccess;
                        mHandler.sendMessage(msg);

                        if(isSuccess == 0)
                        {
                            //更新Light的共享参数
                            for(int i=0;i<UserInfo.getInstance().mLightDevList.size();i++)
                            {
                                if(UserInfo.getInstance().mLightDevList.get(i).getUid().equals(mLightDevice.Dev.getUid()))
                                    UserInfo.getInstance().mLightDevList.set(i,Dev);
                            }
                            UserInfo.getInstance().StoreUser();

                            //更新外部的根据UID加载的临时数据
                            LightDevice tmpLightDev = LightDevice.LoadDevice(mLightDevice.Dev.getUid());
                            tmpLightDev.Dev = Dev;
                            LightDevice.StoreDevice(mLightDevice.Dev.getUid(),tmpLightDev);
                        }
                    }
                });
            }
        });

        mEtName = (EditText)findViewById(R.id.EtName);
        mTvLightType = (TextView)findViewById(R.id.TvLightType);
        mTvLightType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same index-to-subtype mapping as in LightInLanActivity: 0 is 5, 1 is 4, 2 is 3.
                // RefreshView maps these back to labels.
                final String[] types = {"蓝白灯", "金龙灯", "RGB灯"};

                AlertDialog.Builder builder = new AlertDialog.Builder(LightInfoActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle("请设置您将要接入灯的类型");
                builder.setIcon(R.drawable.ic_launcher);
                builder.setItems(types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Changes only mSubType and the label; nothing is sent until Save is
                        // tapped.
                        switch (which)
                        {
                            case 0:
                                mSubType = 5;
                                mTvLightType.setText("蓝白灯");
                                break;

                            case 1:
                                mSubType = 4;
                                mTvLightType.setText("金龙灯");
                                break;

                            case 2:
                                mSubType = 3;
                                mTvLightType.setText("RGB灯");
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        //潮汐灯设置
        findViewById(R.id.LayoutTidal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(TidalActivity.BuildIntent(LightInfoActivity.this,mUid));
            }
        });

        findViewById(R.id.LayoutAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(com.zennevex.light.AlarmActivity.BuildIntent(LightInfoActivity.this,mUid));
            }
        });



        mTvType = (TextView) findViewById(R.id.type_txt);
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        mTvModel = (TextView)findViewById(R.id.TvModel);

        mBtnDel = (Button)findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the UID with type code 6; the result comes back through message 0 like a
                // save.
                UserApi.getInstance().DelDev(mUid, 6, new UserApi.DelDevRsp()
                {
                    @Override
                    public void OnResult(int isSuccess)
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = isSuccess;
                        mHandler.sendMessage(msg);

                        if(isSuccess == 0)
                        {
                            // The local account entry is removed and persisted only after the
                            // server reports success.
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
        // Product details come from the shared DevInfo list rather than from the light's own
        // record.
        List<Map<String, String>> lightInfoList = DevInfo.getInstance().lightInfoList;

        // Vendor and model come from the first product entry when there is one; the name is the
        // light's own.
        if (!lightInfoList.isEmpty()) mTvVendor.setText(lightInfoList.get(0).get("Venodr"));
        if (!lightInfoList.isEmpty()) mTvModel.setText(lightInfoList.get(0).get("Model"));
        mEtName.setText(mLightDevice.Dev.getName());
        mTvType.setText("鳞影灯");

        mTvUid.setText(mLightDevice.Dev.getUid());

        // Reloads the type from the device on every onResume, so an unsaved type or name change is
        // overwritten when the screen comes back.
        mSubType = mLightDevice.Dev.getSubType();


        // Subtypes other than 3, 4 and 5 leave the label unchanged.
        switch (mSubType)
        {
            case 3:
                mTvLightType.setText("RGB灯");
                break;
            case 4:
                mTvLightType.setText("金龙灯");
                break;

            case 5:
                mTvLightType.setText("蓝白灯");
                break;
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
