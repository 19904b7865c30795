/*
 * Shows one IP camera's stored record (name, password, uid, vendor and model) and lets the user
 * save it to the account server, delete it, or switch all-day recording. onCreate loads the record
 * by uid. It then either reuses the camera from IpCameraLiveViewActivity or opens its own
 * connection. The two session callbacks forward connection states and IO-control replies from that
 * camera into mHandler as messages. The handler turns a login into two queries whose replies fill
 * mRecAutoParam and mQuantumTime, and SetAutoVideoRec needs both before it sends anything. Save
 * and delete results share message code 0, which finishes the screen on success.
 */
package com.zennevex.ipcamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.DevInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IpCameraInfoActivity extends HiActivity implements
        ICameraIOSessionCallback {
    /**
     * The camera this screen talks to: either the live-view screen's shared instance or one
     * created in onCreate, and onDestroy disconnects it only in the second case.
     */
    MyCamera mCamera = null;
    /**
     * Filled by the 24837 reply; SetAutoVideoRec edits and resends it, so that reply must have
     * arrived first.
     */
    HiChipDefines.HI_P2P_S_REC_AUTO_PARAM mRecAutoParam;
    /**
     * Filled by the 24839 reply; holds the 7 by 48 sDayData grid that SetAutoVideoRec overwrites.
     */
    HiChipDefines.HI_P2P_QUANTUM_TIME mQuantumTime;

    /**
     * Drives the toggle icon in RefreshView; starts true, is set from the enable field of the
     * 24837 reply, then cleared if any grid slot holds 78.
     */
    boolean mIsAllDayRec = true;

    /**
     * Gates the recording toggle and the advanced-settings entry; set when login state 4 is
     * handled, including the synthetic one posted in onCreate.
     */
    boolean mIsLogined = false;
    private String mUid;
    /**
     * Closed when a save or delete result arrives as message code 0; mLoadingDialog is the
     * separate connect-wait dialog.
     */
    private LoadingDialog loadingDialog;
    private String mPid;
    IpCameraDevice mIpCameraDevice;
    EditText mEtName;
    EditText mEtPwd;
    Button mBtnDel;
    ImageView mIvAutoVideoRec;
    LoadingDialog mLoadingDialog;

    /**
     * Built on the activity's thread, so camera and server callbacks are handled on that thread,
     * whatever thread they arrive on.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -1879048191:// 连接状态变化
                    // arg1 carries the resultCode from receiveSessionState; states not listed here
                    // are ignored.
                    switch (msg.arg1) {
                        case 0:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_DISCONNECTED");
                            break;
                        case 1:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_CONNECTING");
                            break;
                        case 3:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_WRONG_PASSWORD");
                            ToastUtils.showToast(IpCameraInfoActivity.this, "密码错误, 无法连接到摄像头！");
                            break;
                        case 4:
                            Log.d("TAG", "登录成功");
                            // Null when the shared camera was reused, since the dialog is only
                            // created on the connect path in onCreate.
                            if (mLoadingDialog != null) mLoadingDialog.close();
                            mIsLogined = true;
                            // Both queries go out only after login; their replies, under the next
                            // message code, populate mRecAutoParam and mQuantumTime.
                            mCamera.sendIOCtrl(24837, new byte[0]);
                            mCamera.sendIOCtrl(24839, new byte[0]);// 查询当前远程摄像机所有时间片段
                            break;
                    }
                    break;
                case -1879048189:// 摄像头返回的 IO 控制数据

                    // arg2 is the result passed to receiveIOCtrlData; any non-zero value skips
                    // parsing and shows a failure toast instead.
                    if (msg.arg2 == 0) {

                        byte[] data = msg.getData().getByteArray("data");
                        switch (msg.arg1) {

                            case 24837:
                                mRecAutoParam = new HiChipDefines.HI_P2P_S_REC_AUTO_PARAM(
                                        data);
                                // Only an enable value of exactly 1 counts as on.
                                mIsAllDayRec = (mRecAutoParam.u32Enable == 1);
                                RefreshView();
                                break;

                            case 28946:

                                HiChipDefines.HI_P2P_S_SD_INFO sSdInfo = new HiChipDefines.HI_P2P_S_SD_INFO(
                                        data);
                                final int totalsize = sSdInfo.u32Space;
                                final int leftsize = sSdInfo.u32LeftSpace;
                                break;

                            case 24839:// 接收 查询当前远程摄像机所有时间片段
                                mQuantumTime = new HiChipDefines.HI_P2P_QUANTUM_TIME(data);
                                // Scans all 7 rows of 48 slots; the first 78 in a row clears the
                                // flag and ends that row's scan, while later rows are still
                                // checked. For example, a 78 at row 2, slot 5 leaves the flag
                                // false whatever the other slots hold. This branch only clears the
                                // flag and never sets it.
                                for (int i = 0; i < 7; i++) {
                                    for (int j = 0; j < 48; j++) {
                                        if (mQuantumTime.sDayData[i][j] == 78) {
                                            mIsAllDayRec = false;
                                            break;
                                        }
                                    }
                                }
                                RefreshView();
                                break;

                            case 24840:// 接收设置远程摄像机的时间片段回调

                                Log.d("TAG", "设置成功");
                                ToastUtils.showToast(IpCameraInfoActivity.this, "设置成功");

                                break;
                            // Runs after the password-change reply. It stores the new password on
                            // the camera object and in the local database and queues a reconnect;
                            // finish() follows, and onDestroy drops that reconnect.
                            case 28934:
                                mCamera.setPassword("12345678");
                                mCamera.updateInDatabase(IpCameraInfoActivity.this);
                                mCamera.disconnect();
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mCamera.connect();
                                    }
                                }, 1000);
                                dismissLoadingProgress();
                                // The record is rebuilt with the fixed password and sent to the
                                // server the same way Save does, but the server's reply is not
                                // acted on.
                                DeviceProto.IpCameraDev.Builder builder = mIpCameraDevice.Dev.toBuilder();
                                builder.setPwd("12345678");
                                mIpCameraDevice.Dev = builder.build();
                                UserApi.DevItem devItem = new UserApi.DevItem();
                                devItem.Type = mIpCameraDevice.Dev.getDevType().getNumber();
                                devItem.Uid = mIpCameraDevice.Dev.getUid();
                                devItem.Data = mIpCameraDevice.Dev.toByteArray();
                                UserApi.getInstance().AddOrUpdateDev(devItem,mPid,new UserApi.AddOrUpdateDevRsp() {
                                    @Override
                                    public void OnResult(int resultCode, JSONObject json) {

                                    }
                                });

                                finish();
                                Toast.makeText(
                                        IpCameraInfoActivity.this,
                                        R.string.tips_modify_security_code_ok,
                                        Toast.LENGTH_SHORT).show();
                                break;

                        }
                    } else {
                        // dismissLoadingProgress runs here as well, as in the 28934 success path.
                        ToastUtils.showToast(IpCameraInfoActivity.this, "failed");
                        dismissLoadingProgress();
                    }
                    break;

                case 0:
                    // Shared by Save and delete: resultCode 0 shows success and finishes the
                    // activity; any other code keeps the screen open with a failure toast.
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(IpCameraInfoActivity.this, "操作成功");
                        finish();
                    } else {
                        ToastUtils.showToast(IpCameraInfoActivity.this, "操作失败");
                    }
                    loadingDialog.close();
                    break;
            }


            // Returning false lets the Handler's own handleMessage run too; for this plain Handler
            // that does nothing.
            return false;
        }
    });

    /**
     * The extra keys must match those read in GetIntentData; Pid is used only when sending the
     * record to the server.
     */
    public static Intent BuildIntent(Context context, String Uid, String Pid) {
        Intent intent = new Intent(context, IpCameraInfoActivity.class);
        intent.putExtra("Uid", Uid);
        intent.putExtra("Pid", Pid);
        return intent;
    }

    void GetIntentData() {
        mUid = getIntent().getStringExtra("Uid");
        mPid = getIntent().getStringExtra("Pid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcamera_info);
        GetIntentData();
        ViewInit();
        // The record is loaded before the text fields are filled. Its user and password are what a
        // fresh connection logs in with.
        mIpCameraDevice = IpCameraDevice.LoadDevice(this, mUid);
        mEtName.setText(mIpCameraDevice.Dev.getName());
        mEtPwd.setText(mIpCameraDevice.Dev.getPwd());
        // Static field shared with the live-view screen; when it is set, that connection is reused
        // instead of opening a second one.
        mCamera = IpCameraLiveViewActivity.mCamera;



        if (mCamera == null) {
            mIsLogined = false;
            mCamera = new MyCamera(this, "", mUid, mIpCameraDevice.Dev.getUser(), mIpCameraDevice.Dev.getPwd());
            mCamera.registerIOSessionListener(this);
            mCamera.connect();
            // Stays up until login state 4 closes it; a wrong password only shows a toast and
            // leaves the dialog open.
            mLoadingDialog = new LoadingDialog(this, "正在连接摄像头，请稍候...");
            mLoadingDialog.show();
        }else {
            mIsLogined = true;
            // The reused camera logged in before this screen listened: its login step runs now.
            mHandler.obtainMessage(-1879048191, 4, 0).sendToTarget();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause means replies that arrive while another
        // screen is in front are not forwarded to this screen's handler.
        if (mCamera != null) {
            mCamera.registerIOSessionListener(this);
        }
        // Also runs before any camera reply, so the toggle first shows mIsAllDayRec's starting
        // value.
        RefreshView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.unregisterIOSessionListener(this);
        }
    }

    private void ViewInit() {
        LinearLayout lladmin = (LinearLayout) findViewById(R.id.Layoutadmin);
        lladmin.setVisibility(View.VISIBLE);
        // An admin value of 0 opens IpCameraAdminActivity; any other value restyles the row and
        // makes a tap show only a toast.
        if (AuthorizeInfo.admin == 0) {
            findViewById(R.id.Layoutadmin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IpCameraAdminActivity.BuildIntent(IpCameraInfoActivity.this, mUid));
                }
            });
        } else {
            lladmin.setBackgroundResource(R.drawable.dialog_bg);
            lladmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(IpCameraInfoActivity.this, "您不是管理员！");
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

                // A new proto is built from the current record with the edited name and password,
                // because the stored message is replaced, not changed in place.
                DeviceProto.IpCameraDev.Builder builder = mIpCameraDevice.Dev.toBuilder();
                builder.setName(mEtName.getText().toString());
                builder.setPwd(mEtPwd.getText().toString());
                mIpCameraDevice.Dev = builder.build();
                UserApi.DevItem devItem = new UserApi.DevItem();
                devItem.Type = mIpCameraDevice.Dev.getDevType().getNumber();
                devItem.Uid = mIpCameraDevice.Dev.getUid();
                devItem.Data = mIpCameraDevice.Dev.toByteArray();
                // The server answers on its own callback; the result is re-posted to mHandler so
                // the toast and finish run on the handler's thread.
                UserApi.getInstance().AddOrUpdateDev(devItem, mPid, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(int resultCode, JSONObject json) {
                        // The phone's copy is what PasswordSettingActivity rebuilds the record from.
                        if (resultCode == 0) IpCameraDevice.StoreDevice(IpCameraInfoActivity.this, mUid, mIpCameraDevice.Dev);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = resultCode;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        });
        loadingDialog = new LoadingDialog(this, "正在删除...");
        //设备名称
        mEtName = (EditText) findViewById(R.id.EtName);
        //设备类型
        mTvType = (TextView) findViewById(R.id.type_txt);
        //UUID
        mTvUid = (TextView) findViewById(R.id.uid_txt);
        //供应商
        mTvVendor = (TextView) findViewById(R.id.changshan_txt);
        //型号
        mTvModel = (TextView) findViewById(R.id.xinghao_txt);
        //添加时间
        mTvAddTime = (TextView) findViewById(R.id.time_txt);
        //密码
        mEtPwd = (EditText) findViewById(R.id.pwd_txt);
        //删除设备
        mBtnDel = (Button) findViewById(R.id.delete_device_btn);
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is posted to the handler first. On success the uid is also removed
                // from the local user record, which is then stored.
                UserApi.getInstance().DelDev(mUid, 2, new UserApi.DelDevRsp() {
                    @Override
                    public void OnResult(int resultCode) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = resultCode;
                        mHandler.sendMessage(msg);
                        if (resultCode == 0) {
                            UserInfo.getInstance().DelDev(mUid);
                            UserInfo.getInstance().StoreUser();
                        }
                    }
                });
            }
        });
        //自动录像开关
        mIvAutoVideoRec = (ImageView) findViewById(R.id.IvAutoVideoRec);
        mIvAutoVideoRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a login the two reply objects are still null, so the toggle is refused
                // here rather than flipping the icon with nothing sent.
                if (!mIsLogined) {
                    ToastUtils.showToast(IpCameraInfoActivity.this, "你的摄像头尚未开启或用户名/密码不正确, \n请先确保你能成功连上摄像头。");
                    return;
                }
                // The flag and the icon flip at once; the camera's confirmation for 24840 only
                // shows a toast.
                mIsAllDayRec = !mIsAllDayRec;
                SetAutoVideoRec(mIsAllDayRec);
                RefreshView();
            }
        });
        findViewById(R.id.LayoutAdvance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsLogined) {
                    ToastUtils.showToast(IpCameraInfoActivity.this, "你的摄像头尚未开启或用户名/密码不正确, \n请先确保你能成功连上摄像头。");
                    return;
                }
                // The live camera object is passed along, so the password screen works on the same
                // connection.
                Intent mIntent = PasswordSettingActivity.BuildIntent(IpCameraInfoActivity.this, mUid, mCamera);
                startActivity(mIntent);
            }
        });

    }

    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;
    TextView mTvAddTime;

    void RefreshView() {

        // Only the first entry of cameraInfoList is read, so the list must hold at least one map;
        // its "Venodr" and "Model" values fill the vendor and model rows.
        List<Map<String, String>> listdata = DevInfo.getInstance().cameraInfoList;
        //供应商
        mTvVendor.setText(listdata.get(0).get("Venodr"));
        //型号
        mTvModel.setText(listdata.get(0).get("Model"));
        // The device is reloaded from storage on every refresh, so the uid field reflects the
        // last stored record.
        mIpCameraDevice = IpCameraDevice.LoadDevice(this,mUid);
        //设备类型
        mTvType.setText("网络摄像头");
        //UUID
        mTvUid.setText(mIpCameraDevice.Dev.getUid());


        if (mIsAllDayRec) {
            mIvAutoVideoRec.setImageResource(R.drawable.fish_light_on);
        } else {
            mIvAutoVideoRec.setImageResource(R.drawable.fish_light_off);
        }
    }

    /**
     * 连接消息的监听
     */
    @Override
    public void receiveSessionState(HiCamera hiCamera, int resultCode) {
        // Compared by reference; callbacks for any other camera object are dropped.
        if (hiCamera != mCamera) {
            return;
        }
        // obj carries the camera, but the handler reads only what and arg1.
        Message msg = mHandler.obtainMessage();
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = hiCamera;
        mHandler.sendMessage(msg);
    }

    /**
     * 接收数据的监听
     */
    @Override
    public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int result) {
        if (hiCamera != mCamera) {
            return;
        }
        // The reply bytes travel in the message's data bundle under "data", the key the handler
        // reads back before parsing.
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        Message msg = mHandler.obtainMessage();
        msg.what = -1879048189;
        msg.obj = hiCamera;
        msg.arg1 = type;
        msg.arg2 = result;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued messages and the delayed reconnect, so none of them runs against the
        // finished screen.
        mHandler.removeCallbacksAndMessages(null);

        // The shared live-view camera stays connected for that screen; only a camera opened here
        // is disconnected.
        if (mCamera != IpCameraLiveViewActivity.mCamera) mCamera.disconnect();
    }

    void SetAutoVideoRec(boolean isAllDayRec) {
        // Both the 24837 and 24839 replies must have arrived; otherwise nothing is sent and only
        // the local flag and icon have changed.
        if (mQuantumTime == null || mRecAutoParam == null) {
            return;
        }
        if (isAllDayRec) {
            mRecAutoParam.u32Enable = 1;
        } else {
            mRecAutoParam.u32Enable = 0;
        }
        // The file length is set to 900 on every call, whatever the camera reported.
        mRecAutoParam.u32FileLen = 900;
        mCamera.sendIOCtrl(24838,
                mRecAutoParam.parseContent());
        // All 336 slots (7 × 48) get the same value: 80 when recording all day and 78 otherwise,
        // which matches the 78 test in the 24839 reply handling.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 48; j++) {
                if (isAllDayRec) {
                    mQuantumTime.sDayData[i][j] = 80;
                } else {
                    mQuantumTime.sDayData[i][j] = 78;
                }
            }
        }
        // u32QtType is set to 1 before the grid is sent with 24840; the reply to 24840 shows the
        // success toast.
        mQuantumTime.u32QtType = 1;
        mCamera.sendIOCtrl(24840,
                mQuantumTime.parseContent());
    }

}
