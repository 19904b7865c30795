/*
 * Shows one saved oxygen pump's details and lets the user rename it, change its password or delete
 * it from the account. onCreate reads the Uid and Pid extras, wires the views and loads the pump's
 * stored record with OxygenPumpHjDevice.LoadDevice, and onResume then fills the fields from that
 * record. Save and delete each call UserApi asynchronously, update the UserInfo cache on success,
 * and post the result code to mHandler, which closes the loading dialog and finishes the screen on
 * success. The admin row opens OxygenAdminActivity only when AuthorizeInfo.admin is 0.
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

public class OxygenPumpHjInfoActivity extends Activity
{
    private LoadingDialog mLoadingDialog;
    private EditText mEtName;
    private EditText mEtPwd;
    private String mUid;
    private String mPid;
    TextView mTvType;  //设备类型
    TextView mTvUid;   //uid
    TextView mTvVendor;   //厂商
    TextView mTvModel;//型号
    TextView mTvAddTime;  //添加时间

    /**
     * Loaded once in onCreate and read by RefreshView and by Save, which builds its update from
     * this record's Dev.
     */
    OxygenPumpHjDevice mOxygenPumpDevice;            //设备数据
    private Button mBtnDel;
    private TextView mTvPushNumber;
    private View mLayoutPushNumber;

    /**
     * Handles only message 0, the result code of either save or delete. A non-zero code keeps the
     * screen open so the user can retry.
     */
    Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    mLoadingDialog.close();
                    if (msg.arg1 == 0)
                    {
                        ToastUtils.showToast(OxygenPumpHjInfoActivity.this, "操作成功");
                        OxygenPumpHjInfoActivity.this.finish();
                    } else {
                        ToastUtils.showToast(OxygenPumpHjInfoActivity.this, "操作失败");
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Uid selects which pump record is loaded and deleted. Pid is passed to AddOrUpdateDev on
     * save.
     */
    public static Intent BuildIntent(Context context, String devid,String pid)
    {
        Intent intent = new Intent(context, OxygenPumpHjInfoActivity.class);
        intent.putExtra("Uid", devid);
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
        setContentView(R.layout.activity_oxygenpump_info);

        // The extras must be read first, because LoadDevice below and the listeners set up in
        // ViewInit all use mUid.
        GetIntentData();
        ViewInit();

        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
        // onResume runs after onCreate, so RefreshView always finds this record already loaded.
        mOxygenPumpDevice = OxygenPumpHjDevice.LoadDevice(mUid);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning from the admin screen resets the name and password
        // fields to the loaded record.
        RefreshView();
    }

    private void ViewInit()
    {
        LinearLayout layout = (LinearLayout) findViewById(R.id.Layoutadmin);
        // Only when admin equals 0 does the row become visible and open OxygenAdminActivity. Any
        // other value gives the row a different background and a not-admin toast.
        if (AuthorizeInfo.admin == 0)
        {
            layout.setVisibility(View.VISIBLE);
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    OxygenPumpHjInfoActivity.this.startActivity(OxygenAdminActivity.BuildIntent(OxygenPumpHjInfoActivity.this, mUid,"OxygenPumpHj"));
                }
            });
        } else {
            layout.setBackgroundResource(R.drawable.dialog_bg);
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ToastUtils.showToast(OxygenPumpHjInfoActivity.this, "您不是管理员！");
                }
            });
        }

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OxygenPumpHjInfoActivity.this.finish();
            }
        });

        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mLoadingDialog.show();
                // Starts from the loaded record, so Uid, type, model, vendor and user carry over
                // unchanged; only the name and password come from the edit fields.
                DeviceProto.OxygenPumpDev.Builder builder = mOxygenPumpDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                final DeviceProto.OxygenPumpDev Dev = builder.build();

                UserApi.DevItem item = new UserApi.DevItem();
                // The type is taken from the record's own DEV_TYPE number rather than a literal.
                item.Type = Dev.getDevType().getNumber();
                item.Uid = Dev.getUid();
                item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(item, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int code, JSONObject data) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = code;
                        mHandler.sendMessage(msg);

                        if (code == 0)
                        {
                            // Every cached entry with this Uid is replaced. If none matches,
                            // nothing is inserted, and the cache still lacks the device.
                            for (int i = 0; i < UserInfo.getInstance().mOxygenPumpDevList.size(); i++)
                            {
                                DeviceProto.OxygenPumpDev dev = UserInfo.getInstance().mOxygenPumpDevList.get(i);
                                if (dev.getUid().equals(mOxygenPumpDevice.Dev.getUid()))
                                {
                                    UserInfo.getInstance().mOxygenPumpDevList.set(i, Dev);
                                }
                            }
                            UserInfo.getInstance().StoreUser();

                            // The pump's own record takes the new Dev under the same Uid.
                            OxygenPumpHjDevice.StoreDevice(mOxygenPumpDevice.Dev.getUid(), Dev);
                        }
                    }
                });
            }
        });

        mEtName = (EditText) findViewById(R.id.EtName);
        mTvType = (TextView) findViewById(R.id.type_txt);
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        mTvModel=(TextView)findViewById(R.id.xinghao_txt);
        mTvAddTime = (TextView) findViewById(R.id.time_txt);
        mEtPwd = (EditText)findViewById(R.id.pwd_txt);
        mBtnDel = (Button) findViewById(R.id.BtnDel);
        mBtnDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletion identifies the pump by mUid and type 8. On success the cached entry is
                // dropped before the user is persisted, so later lookups no longer find it.
                UserApi.getInstance().DelDev(mUid, 8, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int code) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = code;
                        mHandler.sendMessage(msg);

                        if (code == 0)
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
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // The new ArrayList above is replaced right away; the fields read from the shared DevInfo
        // list.
        list = DevInfo.getInstance().oxygenhjInfoList;
        // Vendor and model come from the first entry of DevInfo.oxygenhjInfoList rather than
        // from this pump's record, so that list must not be empty.
        mTvVendor.setText(list.get(0).get("Venodr"));
        mTvModel.setText(list.get(0).get("Model"));
        // Name, Uid and password come from this pump's loaded record, so each resume overwrites
        // whatever is in the edit fields.
        mEtName.setText(mOxygenPumpDevice.Dev.getName());

        mTvType.setText("增氧泵");
        mTvUid.setText(mOxygenPumpDevice.Dev.getUid());
        mEtPwd.setText(mOxygenPumpDevice.Dev.getPwd());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
