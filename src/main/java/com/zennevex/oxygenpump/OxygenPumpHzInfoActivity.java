/*
 * Shows and edits one added oxygen pump, identified by the uid passed in the intent, and lets the
 * user save changes or delete the device. onCreate reads the Uid and Pid extras, wires the views,
 * and loads the stored device record. onResume then fills the fields from that record and from
 * DevInfo. Save sends the record to the server with the new name and password, and delete removes
 * the uid. Both report the result as message 0 to mHandler, which closes the dialog, shows a
 * toast, and finishes on success. On success their callbacks also update and persist the cached
 * user data.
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
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.OxygenPump.OxygenPumpDevice;
import com.daltenix.OxygenPump.OxygenPumpHjDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OxygenPumpHzInfoActivity extends Activity {

    private EditText mEtName;
    private EditText mEtPwd;
    private Button mBtnDel;
    private String mUid;
    private String mPid;

    private LoadingDialog mLoadingDialog;
    OxygenPumpHjDevice mOxygenPumpDevice;

    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;
    TextView mTvAddTime;

    private TextView mTvPushNumber;
    private View mLayoutPushNumber;

    /**
     * The uid selects which stored record is loaded. The Pid goes to AddOrUpdateDev and to the
     * admin screen.
     */
    public static Intent BuildIntent(Context context, String uid, String pid) {
        Intent intent = new Intent(context, OxygenPumpHzInfoActivity.class);
        intent.putExtra("Uid", uid);
        intent.putExtra("Pid", pid);
        return intent;
    }

    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
        mPid = getIntent().getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxygenpump_info);
        GetIntentData();
        // ViewInit runs before the device is loaded. This works because the listeners only read
        // mOxygenPumpDevice when clicked, and RefreshView runs later, in onResume.
        ViewInit();

        // The dialog is shown only by Save. The handler closes it for both save and delete
        // results.
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

        mOxygenPumpDevice = OxygenPumpHjDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RefreshView();
    }

    /**
     * Vendor and model come from the first DevInfo entry, the name from the device record; Uid
     * and password come from the loaded device. An empty oxygenhzInfoList makes get(0) throw.
     */
    void RefreshView() {

        // 厂商、型号和名称取自DevInfo的第一条记录
        new ArrayList<>();
        List<Map<String, String>> oxygenhzInfoList = DevInfo.getInstance().oxygenhzInfoList;

        mTvVendor.setText(oxygenhzInfoList.get(0).get("Venodr"));

        mTvModel.setText(oxygenhzInfoList.get(0).get("Model"));

        mEtName.setText(mOxygenPumpDevice.Dev.getName());

        mTvType.setText("增氧泵");
        // The uid is display-only. Save reads only the name and password fields back.
        mTvUid.setText(mOxygenPumpDevice.Dev.getUid());

        mEtPwd.setText(mOxygenPumpDevice.Dev.getPwd());


    }

    private void ViewInit() {

        LinearLayout Layoutadmin = (LinearLayout) findViewById(R.id.Layoutadmin);
        // An admin value of 0 opens the permission screen for the same uid and Pid. Any other
        // value dims the row and only shows a toast.
        if (AuthorizeInfo.admin == 0) {
            Layoutadmin.setVisibility(View.VISIBLE);
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OxygenAdminActivity.BuildIntent(OxygenPumpHzInfoActivity.this, mUid, mPid));
                    //进入权限界面
                }
            });
        } else {
            Layoutadmin.setBackgroundResource(R.drawable.dialog_bg);
            Layoutadmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(OxygenPumpHzInfoActivity.this, "您不是管理员！");
                    return;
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

                // toBuilder copies every field of the loaded record, so the saved record differs
                // only in name and password, and the uid stays the same.
                DeviceProto.OxygenPumpDev.Builder builder = mOxygenPumpDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                final DeviceProto.OxygenPumpDev Dev = builder.build();

                UserApi.DevItem devItem = new UserApi.DevItem();
                // The type number comes from the record's own enum rather than a fixed value.
                devItem.Type = Dev.getDevType().getNumber();
                devItem.Uid = Dev.getUid();
                devItem.Data = Dev.toByteArray();

                UserApi.getInstance().AddOrUpdateDev(devItem, mPid,
                        new UserApi.AddOrUpdateDevRsp() {
                            @Override
                            public void OnResult(int Result, JSONObject AdditionInfo) {
                                Message message = mHandler.obtainMessage();
                                message.what = 0;
                                message.arg1 = Result;
                                mHandler.sendMessage(message);

                                if (Result == 0) {
                                    // The loop does not break, so every cached entry with this uid
                                    // is replaced. The user data is then persisted, and the record
                                    // is stored under its uid.
                                    for (int i = 0; i < UserInfo.getInstance().mOxygenPumpDevList.size(); i++) {
                                        if (UserInfo.getInstance().mOxygenPumpDevList.get(i).getUid().equals(mOxygenPumpDevice.Dev.getUid())) {
                                            UserInfo.getInstance().mOxygenPumpDevList.set(i, Dev);
                                        }
                                    }
                                    UserInfo.getInstance().StoreUser();

                                    com.daltenix.OxygenPump.OxygenPumpHzDevice.StoreDevice(mOxygenPumpDevice.Dev.getUid(), Dev);
                                }
                            }
                        });
            }
        });

        // The views are looked up after the click listeners are set. This is enough because
        // RefreshView and the listeners only use them later.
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
            public void onClick(View v) {

                // On success the device is removed from the cached user and the change is
                // persisted. The result goes through the same message 0 as save, so both show the
                // same toasts.
                UserApi.getInstance().DelDev(mUid, 8, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int Result) {
                        Message message = mHandler.obtainMessage();
                        message.what = 0;
                        message.arg1 = Result;
                        mHandler.sendMessage(message);

                        if (Result == 0) {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Save and delete share this handler. A result of 0 shows the success toast and closes the
     * screen, and any other code keeps the screen open for a retry.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(OxygenPumpHzInfoActivity.this, "操作成功");
                        finish();
                    } else {
                        ToastUtils.showToast(OxygenPumpHzInfoActivity.this, "操作失败");
                    }
                    break;
            }
            return false;
        }
    });
}
