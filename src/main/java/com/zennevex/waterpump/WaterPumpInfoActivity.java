/*
 * Shows one water pump's details and lets the user rename it, delete it, open its tidal settings
 * or, as an administrator, manage who shares it. onCreate loads the device from storage by the Uid
 * extra, and onResume refills the fields from it. Save and delete each send a server request whose
 * result comes back to mHandler as message 0. The handler closes the loading dialog, shows a toast
 * and finishes the screen on success. The local account is updated on the callback side only when
 * Result is 0.
 */
package com.zennevex.waterpump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.daltenix.WaterPump.WaterPumpDevice;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WaterPumpInfoActivity extends Activity {

    WaterPumpDevice mWaterPumpDevice;

    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;

    private EditText mEtName;
    private String mUid;
    private Button mBtnDel;

    private LoadingDialog mLoadingDialog;
    private String mPid;

    /**
     * Pid is sent as the category of the update request when the name is saved, and Uid selects
     * the stored device.
     */
    public static Intent BuildIntent(Context context, String Uid, String Pid) {
        Intent intent = new Intent(context, WaterPumpInfoActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("Pid", Pid);
        return intent;
    }

    void GetIntentData() {
        Intent intent = getIntent();
        mUid = intent.getStringExtra("Uid");
        mPid = intent.getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waterpump_info);
        GetIntentData();
        ViewInit();

        // Created after ViewInit. The listeners registered there only use it on click, by which
        // time it exists.
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

        // Must be loaded here, before onResume calls RefreshView, which reads
        // mWaterPumpDevice.Dev.
        mWaterPumpDevice = WaterPumpDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RefreshView();
    }


    private void ViewInit() {

        LinearLayout mLayoutAdmin= (LinearLayout)findViewById(R.id.Layoutadmin);
        // The admin row is always shown. If AuthorizeInfo.admin is 0, a tap opens the share
        // screen; any other value gives the row the dialog_bg background, and a tap only shows a
        // toast.
        mLayoutAdmin.setVisibility(View.VISIBLE);
        //权限管理
        if( AuthorizeInfo.admin==0)
        {
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this pump's Uid and the fixed product id "WaterPump", which
                    // WaterAdminActivity sends with its user queries and share requests.
                    startActivity(WaterAdminActivity.BuildIntent(WaterPumpInfoActivity.this, mUid, "WaterPump"));
                }
            });
        }else
        {
             mLayoutAdmin.setBackgroundResource(R.drawable.dialog_bg);
            mLayoutAdmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(WaterPumpInfoActivity.this,"您不是管理员！");

                }
            });
        }


        //返回键
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //保存
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.show();
                // Starts from the loaded device so that only the name changes and every other
                // field is sent as stored.
                DeviceProto.WaterPumpDev.Builder dev = mWaterPumpDevice.Dev.toBuilder();
                dev.setName(mEtName.getText().toString());
                final DeviceProto.WaterPumpDev Dev = dev.build();

                UserApi.DevItem devItem = new UserApi.DevItem();
                devItem.Type = Dev.getDevType().getNumber();
                devItem.Uid = Dev.getUid();
                devItem.Data = Dev.toByteArray();

                UserApi.getInstance().AddOrUpdateDev(devItem, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int Result, JSONObject devStatus) {
                        // The message is sent before the local update below, so the screen may
                        // finish while the callback is still writing.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = Result;
                        mHandler.sendMessage(msg);

                        if (Result == 0) {
                            // Replaces each account entry whose Uid matches, then saves the
                            // account.
                            for (int i = 0; i < UserInfo.getInstance().mWaterPumpDevList.size(); i++) {
                                if (UserInfo.getInstance().mWaterPumpDevList.get(i).getUid().equals(mWaterPumpDevice.Dev.getUid())) {
                                    UserInfo.getInstance().mWaterPumpDevList.set(i, Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();
                            // Reloads the stored device and swaps only its Dev, so the stored
                            // object keeps whatever else it holds.
                            WaterPumpDevice device = WaterPumpDevice.LoadDevice(mWaterPumpDevice.Dev.getUid());
                            device.Dev = Dev;
                            WaterPumpDevice.StoreDevice(mWaterPumpDevice.Dev.getUid(), device);
                        }
                    }
                });
            }
        });

        mEtName = (EditText) findViewById(R.id.EtName);

        findViewById(R.id.LayoutTidal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(TidalActivity.BuildIntent(WaterPumpInfoActivity.this, mUid));
            }
        });

        mTvType = (TextView) findViewById(R.id.type_txt);
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        mTvModel = (TextView) findViewById(R.id.TvModel);
        mBtnDel = (Button) findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion uses the Uid from the intent. Its reply shares message 0 with save, so
                // a success also shows 操作成功 and finishes.
                UserApi.getInstance().DelDev(mUid, 7, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int Result) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = Result;
                        mHandler.sendMessage(msg);

                        // The device is dropped from the local account and saved only after a
                        // successful server delete.
                        if (Result == 0) {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
    }

    /**
     * 刷新界面
     */
    void RefreshView() {
        // Vendor and model come from the first entry of waterInfoList, so an empty list
        // throws here. The type label is fixed.
        List<Map<String,String>> waterInfoList = DevInfo.getInstance().waterInfoList ;
        mTvVendor.setText(waterInfoList.get(0).get("Venodr"));
        mTvModel.setText(waterInfoList.get(0).get("Model"));
        Log.d("TAG", "mWaterPumpDevice.Dev=" + mWaterPumpDevice.Dev.toString());
        mEtName.setText(mWaterPumpDevice.Dev.getName());
        mTvType.setText("水泵");
        mTvUid.setText(mWaterPumpDevice.Dev.getUid());
    }

    /**
     * Only case 0 exists, and save and delete share it. arg1 holds the server Result, where 0
     * means success.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(WaterPumpInfoActivity.this, "操作成功");
                        finish();
                    } else {
                        ToastUtils.showToast(WaterPumpInfoActivity.this, "操作失败");
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
