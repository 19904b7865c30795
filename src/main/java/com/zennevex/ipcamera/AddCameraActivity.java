/*
 * Walks the user from a camera UID to a device registered on the server, through two chains of
 * child activities started for result. The next button asks for camera permission and opens QR
 * scanning, then keeps the scanned UID in mDeviceId. After that, and only on a WiFi connection
 * with location permission, it opens the WiFi setup screen, whose OK result triggers AddIpCamera.
 * The device list button opens a camera search whose OK result sets mDeviceId and calls
 * AddIpCamera directly. AddIpCamera sends the camera to UserApi, and mHandler turns the server's
 * answer into a toast and, on success, a move to MainActivity.
 */
package com.zennevex.ipcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.hichip.tools.HiSearchSDK;
import com.zennevex.activity.MainActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.thecamhi.base.HiToast;
import com.thecamhi.bean.HiDataValue;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;
import com.thecamhi.zxing.QRCodeCaptureActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddCameraActivity extends HiActivity implements View.OnClickListener {

    /**
     * These request codes tell onActivityResult which child returned; each startActivityForResult
     * below pairs with one case there.
     */
    private static final int REQUEST_CODE_SCAN_RESULT = 0x00;
    private static final int REQUEST_SCANNIN_GREQUEST_CODE = 0x01;
    private static final int REQUEST_SEARCH_CAMERA_IN_WIFI = 0x03;
    private static final int REQUEST_WIFI_CODE = 0x02;
    private HiSearchSDK searchSDK;
    private List<HiSearchSDK.HiSearchResult> list = new ArrayList<>();
    String mName = "网络摄像头";
    /**
     * mUser and mPwd are the login written into every camera record that AddIpCamera builds.
     */
    String mUser = "admin";
    String mPwd = "admin";
    /**
     * UID of the camera being added, set from the "uid" extra of the scan or search result and
     * read by AddIpCamera, so the WiFi path depends on it staying set from the scan step until the
     * WiFi setup result arrives.
     */
    String mDeviceId;
    private MyCamera camera;
    /**
     * Built on the thread that creates the activity, which is the main thread, so the toast and
     * the navigation run there even when AddIpCamera's callback posts from elsewhere. A what == 0
     * message with err_code 0 leads to MainActivity and closes this screen; any other err_code
     * only shows the failure toast.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==0 && msg.arg1!=0) {
                ToastUtils.showToast(AddCameraActivity.this,"添加失败");
            } else if(msg.what==0) {
                ToastUtils.showToast(AddCameraActivity.this,"添加成功");
                Intent intent = new Intent(AddCameraActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
    });

    /**
     * Carries no extras, since the screen needs no input to start.
     */
    public static Intent BuildIntent(Context context) {
        Intent intent = new Intent(context, AddCameraActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);
        GetIntent();
        ViewInit();
    }

    private void GetIntent() {

    }

    private void ViewInit() {
        // Back only closes this screen; the other two buttons are routed through onClick.
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.DevList).setOnClickListener(this);
        findViewById(R.id.BtnNext).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled scan, search or WiFi setup returns
        // here and does nothing, leaving mDeviceId as it was.
        switch(resultCode)
        {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_SCAN_RESULT: {
                        break;
                    }
                    case REQUEST_SCANNIN_GREQUEST_CODE: {
                        // The scanner's result must hold a "uid" extra, trimmed of surrounding
                        // whitespace; the UID is only stored here, and the camera is added later
                        // when WiFi setup reports OK.
                        mDeviceId=data.getExtras().getString("uid").trim();
                        StartWifiCfg();
                        break;
                    }
                    case REQUEST_WIFI_CODE: {
                        // The WiFi screen's result data is not read; AddIpCamera uses the UID kept
                        // from the scan.
                        AddIpCamera();
                        break;
                    }
                    case REQUEST_SEARCH_CAMERA_IN_WIFI: {
                        // A camera picked from the search goes straight to AddIpCamera, with no
                        // WiFi setup step.
                        mDeviceId=data.getExtras().getString("uid").trim();
                        AddIpCamera();
                        break;
                    }
                }
                break;
        }
    }


    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    void StartScanQrCode() {
        // The camera permission gates the scanner: QRCodeCaptureActivity starts only in onSucceed,
        // and on denial a dialog offers to open the app's settings instead.
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.CAMERA)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        AndPermission.rationaleDialog(AddCameraActivity.this, rationale).show();
                    }
                })
                // 用户给权限了。
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        Intent intent = new Intent();
                        intent.setClass(AddCameraActivity.this, QRCodeCaptureActivity.class);
                        // With CLEAR_TOP, if a scanner is already in the task, it and the
                        // activities above it are finished, so a second scanner is never stacked
                        // on the first.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent,
                                REQUEST_SCANNIN_GREQUEST_CODE);
                    }

                    // 用户拒绝权限回调此方法。
                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 这里使用一个Dialog展示没有这些权限应用程序无法继续运行，询问用户是否去设置中授权。
                        AndPermission.defaultSettingDialog(AddCameraActivity.this, 400)
                                .setTitle("权限申请失败")
                                .setMessage("您拒绝了我们必要的一些权限，将无法正常工作，请在设置中授权！")
                                .setPositiveButton("好，去设置").show();
                    }


                })
                .start();
    }

    void StartWifiCfg()
    {
        // Without WiFi the flow stops with a toast and the scanned UID stays in mDeviceId;
        // pressing next again restarts from scanning.
        if(isWifiConnected(AddCameraActivity.this)) {
            AndPermission.with(this)
                    .requestCode(100)
                    // 这里填要申请的权限。
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    // 自定义的Rationale接口。
                    .rationale(new RationaleListener() {
                        @Override
                        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                            AndPermission.rationaleDialog(AddCameraActivity.this, rationale).show();

                        }
                    })
                    // 用户给权限了。
                    .callback(new PermissionListener() {
                        @Override
                        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                            // 这是权限申请成功回调。
                            Intent wifiConfigerIntent = new Intent(AddCameraActivity.this, WifiOneKeySettingActivity.class);
                            // Its OK result reaches the REQUEST_WIFI_CODE case in
                            // onActivityResult, which adds the camera.
                            startActivityForResult(wifiConfigerIntent, REQUEST_WIFI_CODE);
                        }

                        // 用户拒绝权限回调此方法。
                        @Override
                        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                            // 这是权限申请失败回调。
                            // 这里使用一个Dialog展示没有这些权限应用程序无法继续运行，询问用户是否去设置中授权。
                            AndPermission.defaultSettingDialog(AddCameraActivity.this, 400)
                                    .setTitle("权限申请失败")
                                    .setMessage("安卓系统要求取得位置权限后才能获取SSID，请在设置中授权！")
                                    .setPositiveButton("好，去设置").show();
                        }
                    })
                    // 这句话必须有。
                    .start();
        }
        else
        {
            HiToast.showToast(AddCameraActivity.this, getString(R.string.connect_to_WIFI_first));
            return;
        }
    }

    @Override
    public void onClick(View v) {
        // BtnNext starts the scan-then-WiFi path, and DevList starts the search path.
        switch (v.getId())
        {
            case R.id.BtnNext:
            {
                StartScanQrCode();
                break;
            }
            case R.id.DevList:{
                Intent intent = new Intent();
                intent.setClass(AddCameraActivity.this, SearchCameraActivity.class);
                startActivityForResult(intent,
                        REQUEST_SEARCH_CAMERA_IN_WIFI);
                break;
            }
        }
    }


    /**
     * Checks only the WiFi network's state from ConnectivityManager, so a phone on mobile data
     * alone counts as not connected.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    private void AddIpCamera()
    {
        // Rejects the UID if it contains any string in HiDataValue.zifu as a substring, stopping
        // the add before any server call.
        for (int i = 0; i <HiDataValue.zifu.length ; i++) {
            if (mDeviceId.contains(HiDataValue.zifu[i])){
                ToastUtils.showToast(this,"UID不合法");
                return;
            }
        }
        // Allows at most 64 cameras: a list of 63 lets one more through, a list of 64 shows the
        // limit toast, and a null list counts as empty.
        if(HiDataValue.CameraList == null || HiDataValue.CameraList.size()<64){
            // The record is a protobuf with a fixed name, vendor and model plus the mUser/mPwd
            // login; its serialized bytes become the Data of the DevItem sent to the server.
            DeviceProto.IpCameraDev.Builder mDevBuilder = DeviceProto.IpCameraDev.newBuilder();
            mDevBuilder.setUid(mDeviceId);
            mDevBuilder.setDevType(DeviceProto.DEV_TYPE.IP_CAMERA);
            mDevBuilder.setName("网络摄像头");
            mDevBuilder.setVendor("示例厂商");
            mDevBuilder.setModel("CM-01");
            mDevBuilder.setUser(mUser);
            mDevBuilder.setPwd(mPwd);
            DeviceProto.IpCameraDev dev = mDevBuilder.build();

            UserApi.DevItem mDev = new UserApi.DevItem();
            mDev.Uid = mDeviceId;
            mDev.Type = 2;
            mDev.Data = dev.toByteArray();

            // Stored under the product id "IpCameraHx", the same id IpCameraAdminActivity uses
            // when reading and sharing the device.
            UserApi.getInstance().AddOrUpdateDev(mDev,"IpCameraHx",new UserApi.AddOrUpdateDevRsp() {
                @Override
                public void OnResult(int err_code, JSONObject rspContent) {
                    //发送主线程
                    Message message = mHandler.obtainMessage();
                    // The result is posted to mHandler rather than shown here so the toast and
                    // navigation run on the main thread; arg1 carries err_code for the success
                    // check.
                    message.what = 0;
                    message.arg1 = err_code;
                    mHandler.sendMessage(message);
                    // Only a successful add is appended to the user's local camera list and
                    // persisted with StoreUser; on failure nothing local changes.
                    if(err_code == 0) {
                        UserInfo.getInstance().mIpCameraDevList.add(dev);
                        UserInfo.getInstance().StoreUser();
                    }
                }
            });
        }else {
            HiToast.showToast(this, "最多允许添加64个摄像头");
        }

    }

}
