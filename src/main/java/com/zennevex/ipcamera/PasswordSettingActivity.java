/*
 * Lets the user change a camera's access password: the typed current password is checked against
 * the stored device record, the new one is validated, and a set-auth IO control command is sent
 * through the camera handed over by BuildIntent. Camera callbacks arrive in receiveIOCtrlData and
 * receiveSessionState, which repackage them as Messages for a Handler running on the activity's
 * main thread. A zero-dataType reply to the password command writes the new password to the camera
 * object, its database row and the device's protobuf record, uploads that record with UserApi, and
 * then refreshes the cached device list. BuildIntent must run before launch, because the camera
 * travels in a static field, not in the Intent.
 */
package com.zennevex.ipcamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.AuthorizeInfo;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PasswordSettingActivity extends HiActivity implements ICameraIOSessionCallback {

    /**
     * Set only by BuildIntent and cleared in onDestroy when finishing; onCreate dereferences it
     * without a check, so the screen must be started through BuildIntent.
     */
    static MyCamera mCamera;
    IpCameraDevice mIpCameraDevice;
    String mUid;
    private EditText edt_current_password, edt_new_password, edt_confirm_password;
    LoadingDialog mLoadingDialog;
    /**
     * Held between UpdatePwd sending the command and the handler receiving the reply, where it is
     * written to the camera and the device record.
     */
    private String newPassword;
    /**
     * The camera object cannot go into the Intent, so it is parked in the static field here and
     * only the uid travels as the "Uid" extra.
     */
    public static Intent BuildIntent(Context context, String uid, MyCamera mCamera) {
        PasswordSettingActivity.mCamera = mCamera;
        Intent intent = new Intent(context, PasswordSettingActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    /**
     * The key must match the "Uid" used by BuildIntent; a missing extra leaves mUid null.
     */
    private void GetIntent() {
        mUid = this.getIntent().getStringExtra("Uid");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        GetIntent();
        getIntent().getStringExtra("uid");
        // This record supplies the stored password that UpdatePwd compares against, and its Dev
        // message is rebuilt with the new password after success.
        mIpCameraDevice = IpCameraDevice.LoadDevice(this, mUid);
        initView();
        // Requires mCamera to be non-null; onResume registers the listener again and onPause
        // removes it.
        mCamera.registerIOSessionListener(this);
        mLoadingDialog = new LoadingDialog(this, "请稍候...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference releases the camera once the screen is finished, so another
        // BuildIntent call is needed before the next launch. A screen that is only recreated keeps it.
        if (isFinishing()) {
            mCamera = null;
        }
    }

    private void initView() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edt_current_password = (EditText) findViewById(R.id.edt_current_password);
        edt_new_password = (EditText) findViewById(R.id.edt_new_password);
        edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);

        // Each of the three checkboxes works the same way on its own field:
        // HideReturnsTransformationMethod shows the characters and PasswordTransformationMethod
        // masks them again.
        CheckBox cbShowPwdOld = (CheckBox) findViewById(R.id.CbShowPwdOld);
        cbShowPwdOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edt_current_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示密码
                } else {
                    edt_current_password.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
                }

            }
        });

        CheckBox cbShowPwdNew = (CheckBox) findViewById(R.id.CbShowPwdNew);
        cbShowPwdNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edt_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示密码
                } else {
                    edt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
                }

            }
        });

        CheckBox cbShowPwdConfirm = (CheckBox) findViewById(R.id.CbShowPwdConfirm);
        cbShowPwdConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edt_confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示密码
                } else {
                    edt_confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
                }

            }
        });


        Button updatePasswordBtn = (Button) findViewById(R.id.update_password_btn);
        updatePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdatePwd();
            }
        });

    }


    @Override
    public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] data, int dataType) {
        // Reference comparison, so callbacks from any other camera object sharing the listener are
        // dropped.
        if (hiCamera != mCamera) {
            return;
        }
        // The payload rides in the Bundle, while arg1 carries avChannel and arg2 carries dataType,
        // which the handler reads as the success flag.
        Bundle bd = new Bundle();
        bd.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        // IO control response message
        msg.what = -1879048189;
        msg.obj = hiCamera;
        msg.arg1 = avChannel;
        msg.arg2 = dataType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveSessionState(HiCamera hiCamera, int resultCode) {
        if (hiCamera != mCamera) {
            return;
        }
        Message msg = handler.obtainMessage();
        // session state message
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = hiCamera;
        handler.sendMessage(msg);
    }

    /**
     * Built with only a Callback during construction, this Handler binds to the main thread's
     * Looper, so toasts and dialog calls in handleMessage run on the UI thread whatever thread the
     * camera callbacks use.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // session state
                case -1879048191: {
                    // Only codes 0, 1, 3 and 4 are recognised; any other state is ignored, and
                    // only code 3 produces user-visible feedback.
                    switch (msg.arg1) {
                        case 0:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_DISCONNECTED");
                            break;
                        case 1:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_CONNECTING");
                            break;
                        case 3:
                            Log.d("TAG", "CAMERA_CONNECTION_STATE_WRONG_PASSWORD");

                            ToastUtils.showToast(PasswordSettingActivity.this, "原密码错误");
                            break;
                        case 4:
                            Log.d("TAG", "登录成功");
                            break;
                    }
                    break;
                }
                // IO control response
                case -1879048189: {
                    // A zero arg2 counts as success; any non-zero value shows "failed" and closes
                    // both progress indicators.
                    if (msg.arg2 == 0) {
                        // The success branch handles only arg1 28934; any other arg1 with a zero
                        // arg2 does nothing.
                        switch (msg.arg1) {
                            case 28934: //修改设备密码
                                mLoadingDialog.close();
                                // The camera's password is updated first and persisted with
                                // updateInDatabase so later connections use the new value.
                                mCamera.setPassword(newPassword);

                                mCamera.updateInDatabase(PasswordSettingActivity.this);
                                dismissLoadingProgress();
                                // Protobuf messages are immutable, so the password is changed on a
                                // builder and the rebuilt message replaces mIpCameraDevice.Dev.
                                DeviceProto.IpCameraDev.Builder devInfoBuilder
                                        = mIpCameraDevice.Dev.toBuilder();
                                devInfoBuilder.setPwd(newPassword);

                                mIpCameraDevice.Dev = devInfoBuilder.build();
                                // The server item carries the numeric device type, the uid and the
                                // whole serialized Dev message as its data.
                                UserApi.DevItem devItem = new UserApi.DevItem();
                                devItem.Type = mIpCameraDevice.Dev.getDevType().getNumber();
                                devItem.Uid = mIpCameraDevice.Dev.getUid();
                                devItem.Data = mIpCameraDevice.Dev.toByteArray();
                                //更新设备信息
                                UserApi.getInstance().AddOrUpdateDev(devItem, "", new UserApi.AddOrUpdateDevRsp() {
                                    @Override
                                    public void OnResult(int ret, JSONObject json) {
                                       if (ret == 0) {
                                           //更新成功，更新数据
                                           UserApi.getInstance().GetDevList(new UserApi.GetDevListRsp() {
                                               @Override
                                               public void OnResult(int ret, List<UserApi.DevItem> devs, List<Map<String, Integer>> grp_relas, List<Map<String, String>> manage_u_achvs) {
                                                   if (ret == 0) {
                                                       //用UserInfo.getInstance内存数据存放设备信息
                                                       UserInfo.getInstance().StoreUser(devs);
                                                       //store to AuthorizeInfo.getInstance, for get dev's sub_usr and sub_usr's modify/delete right
                                                       AuthorizeInfo.getInstance().StoreUser(grp_relas, manage_u_achvs);
                                                   }
                                               }
                                           });
                                       } else {
                                           ToastUtils.showToast(PasswordSettingActivity.this, "网络错误，保存失败");
                                       }
                                    }
                                });
                                // Runs right after the upload is started, without waiting for its
                                // result, so the success toast shows while the server reply is
                                // still pending.
                                finish();
                                Toast.makeText(PasswordSettingActivity.this, R.string.tips_modify_security_code_ok,
                                        Toast.LENGTH_SHORT).show();

                                break;
                        }
                    }else{
                        ToastUtils.showToast(PasswordSettingActivity.this, "failed");
                        mLoadingDialog.close();
                        dismissLoadingProgress();

                    }
                    break;
                }

            }
            // Returning false lets Handler fall back to its own handleMessage, which does nothing
            // here because it is not overridden.
            return false;
        }
    });
    public void UpdatePwd(){

        // Three checks in order: the typed current password must equal the stored record's
        // password, the new password must avoid the listed characters, and it must equal the
        // confirm field. Only when all three pass is the command sent.
        String UserOldPwd = edt_current_password.getText().toString();
        newPassword = edt_new_password.getText().toString();
        String confirm = edt_confirm_password.getText().toString();
        //检查老密码是否正确
        String oldPwd=mIpCameraDevice.Dev.getPwd();
        if (!UserOldPwd.equals(oldPwd)) {
            ToastUtils.showToast(this, "老密码不对");
        }else {
            // For example "ab+c" or "my pass" is rejected here. An empty new password passes this
            // check and is sent if the confirm field is also empty.
            if (newPassword.contains("~") || newPassword.contains("=")
                    || newPassword.contains("&") || newPassword.contains("\\")
                    || newPassword.contains("\"") || newPassword.contains(" ")
                    || newPassword.contains("+")) {
                Toast.makeText(this, R.string.tips_password_wrong_contains, Toast.LENGTH_SHORT).show();
            } else if (newPassword.equals(confirm)) {
                // The old auth block is built from the camera's current password, not from the
                // typed field; both blocks use the camera's user name with the leading 0 argument.
                byte authpassold[] = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, mCamera.getUsername(), mCamera.getPassword());
                byte authpassnew[] = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, mCamera.getUsername(), newPassword);
                // The loading dialog stays up until the handler gets the reply; no timeout closes
                // it otherwise.
                mCamera.sendIOCtrl(28934, HiChipDefines.HI_P2P_SET_AUTH.parseContent(authpassnew, authpassold));
                mLoadingDialog.show();
            } else {
                Toast.makeText(this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers the case where onDestroy has already cleared the static camera.
        if (mCamera != null) {
            mCamera.registerIOSessionListener(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Unregistering while paused means replies that arrive in the background never reach
            // the handler.
            mCamera.unregisterIOSessionListener(this);
        }

    }
}
