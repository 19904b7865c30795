/*
 * Shows one fish-tank device, picked by the "Uid" extra, and lets the user edit its name and
 * password or delete it. onCreate reads the extras, wires the views and loads the device; onResume
 * then fills the fields from that device. The save and delete buttons call UserApi asynchronously.
 * Each callback posts a message with what 0 and the return code in arg1 to mHandler, which updates
 * the UI, and it also updates the cached UserInfo list and stored device records when the code is
 * 0.
 */
package com.zennevex.ifishtank;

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

import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.IFishTank.IFishTankDevice;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IFishTankInfoActivity extends Activity{

    /**
     * Loaded once in onCreate from mUid and read by RefreshView and Save; Save builds a new proto
     * from its Dev and does not change this object.
     */
    IFishTankDevice mIFishTankDevice;
    private LoadingDialog mLoadingDialog;

    private String mUid;
    private String mPid;

    private View mLayoutPushNumber;
    private TextView mTvPushNumber;

    /**
     * A Handler built with only a Callback uses the Looper of the thread that creates the
     * activity, the main thread, so UserApi results reach the dialog, toasts and finish through
     * here whatever thread they arrive on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Save and delete both post what 0, so they share this outcome: code 0 shows a toast
            // and closes the screen, and any other code shows a toast and keeps it open for
            // another try.
            if(msg.what == 0) {
                mLoadingDialog.close();
                if (msg.arg1 == 0) {
                    ToastUtils.showToast(IFishTankInfoActivity.this, "操作成功");
                    finish();
                }
                else
                {
                    ToastUtils.showToast(IFishTankInfoActivity.this, "操作失败");
                }
            }
            return false;
        }
    });
    TextView mTvUid, mTvType, mTvVendor, mTvModel, mTvAddTime;
    private EditText mEtName, mEtPwd;
    private Button mBtnDel;

    /**
     * The "Uid" and "Pid" keys must match GetIntentData; Pid is used only by the AddOrUpdateDev
     * call in Save.
     */
    public static Intent BuildIntent(Context context, String uid, String pid)
    {
        Intent intent = new Intent(context, IFishTankInfoActivity.class);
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
        setContentView(R.layout.activity_ifishtank_info);

        GetIntentData();
        ViewInit();
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
        // Must run after GetIntentData because it looks the device up by mUid; onResume runs after
        // onCreate, so RefreshView always finds it set.
        mIFishTankDevice = IFishTankDevice.LoadDevice(mUid);
    }
    @Override
    protected void onResume() {
        super.onResume();
        RefreshView();
    }
    private void ViewInit() {
        LinearLayout ll_admin = (LinearLayout) findViewById(R.id.Layoutadmin);
        ll_admin.setVisibility(View.VISIBLE);
        // Only an admin value of 0 opens the admin screen; any other value gives the row the
        // dialog_bg background and makes a tap show a refusal toast.
        if(AuthorizeInfo.admin == 0) {
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IFishAdminActivity.BuildIntent(IFishTankInfoActivity.this, mUid));
                }
            });
        }
        else
        {
            ll_admin.setBackgroundResource(R.drawable.dialog_bg);
            ll_admin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(IFishTankInfoActivity.this, "您不是管理员！");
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
                // The dialog opened here is closed only by mHandler once the save result comes
                // back.
                mLoadingDialog.show();
                // toBuilder keeps every existing field of the stored proto, so only the name and
                // password typed in change, while the uid and type are carried over.
                DeviceProto.IFishTankDev.Builder builder = mIFishTankDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                final DeviceProto.IFishTankDev Dev = builder.build();
                UserApi.DevItem devItem = new UserApi.DevItem();
                devItem.Type = Dev.getDevType().getNumber();
                devItem.Uid = Dev.getUid();
                // The request carries the device type number, the uid and the whole serialized
                // proto as bytes.
                devItem.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(devItem, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int retcode, JSONObject result) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = retcode;
                        mHandler.sendMessage(msg);
                        // This runs on the callback's thread after the message has been posted, so
                        // the toast and finish may come before these cache writes end.
                        if(retcode == 0)
                        {
                            // Replace the cached entry and persist the updated device
                            for(int i=0; i<UserInfo.getInstance().mIFishTankDevList.size(); ++i)
                            {
                                // Entries are matched by uid, and every match is replaced with the
                                // new proto.
                                if(UserInfo.getInstance().mIFishTankDevList.get(i).getUid().equals(mIFishTankDevice.Dev.getUid()))
                                {
                                    UserInfo.getInstance().mIFishTankDevList.set(i, Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();
                            // Reloads the stored record and swaps only its Dev, so other stored
                            // fields such as Time and Tel are kept as they were.
                            IFishTankDevice iFishTankDevice = IFishTankDevice.LoadDevice(mIFishTankDevice.Dev.getUid());
                            iFishTankDevice.Dev = Dev;
                            IFishTankDevice.StoreDevice(mIFishTankDevice.Dev.getUid(), iFishTankDevice);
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
        mEtPwd = (EditText)findViewById(R.id.pwd_txt);
        mBtnDel = (Button) findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by mUid, passing the constant 1. On code 0 it removes the device from
                // the UserInfo cache and persists it; the outcome message goes through the same
                // handler path as save.
                UserApi.getInstance().DelDev(mUid, 1, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int result) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = result;
                        mHandler.sendMessage(msg);
                        if(result == 0)
                        {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
        findViewById(R.id.LayoutPhProbeCal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these rows opens another screen and passes only mUid, so those screens
                // find the device by uid on their own.
                Intent intent = PhCorrectActivity.BuildIntent(IFishTankInfoActivity.this, mUid);
                startActivity(intent);
            }
        });
        findViewById(R.id.LayoutHistoryRec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IFishTankLineChartActivity.BuildIntent(IFishTankInfoActivity.this, mUid);
                startActivity(intent);
            }
        });
        mLayoutPushNumber = findViewById(R.id.LayoutPushNumber);
        mLayoutPushNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = EditPushNumActivity.BuildIntent(IFishTankInfoActivity.this, mUid);
                startActivity(intent);
            }
        });
        mTvPushNumber = (TextView) findViewById(R.id.TvPushNumber);
    }
    void RefreshView()
    {
        // Vendor and model come from the first entry of the shared DevInfo list, read under the
        // keys "Venodr" and "Model", not from this device.
        List<Map<String, String>> modelsandvendors = DevInfo.getInstance().iFishInfoList;
        mTvVendor.setText(modelsandvendors.get(0).get("Venodr"));
        mTvModel.setText(modelsandvendors.get(0).get("Model"));
        mEtName.setText(mIFishTankDevice.Dev.getName());
        // The type label is a fixed string, whatever the device's proto type is.
        mTvType.setText("智能监控系统");
        mTvUid.setText(mIFishTankDevice.Dev.getUid());
        mTvAddTime.setText(mIFishTankDevice.Time);
        // The push number is set only when Tel and its first element are non-null; otherwise the
        // TextView keeps its layout text.
        if(mIFishTankDevice.Tel != null && mIFishTankDevice.Tel[0] != null)
        {
            mTvPushNumber.setText(mIFishTankDevice.Tel[0]);
        }
        mEtPwd.setText(mIFishTankDevice.Dev.getPwd());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandler != null)
        {
            // Clears messages already queued, so a result waiting in the queue does not toast or
            // finish after destroy; a callback that arrives later still runs its cache updates.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
