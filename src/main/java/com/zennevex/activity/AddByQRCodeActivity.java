/*
 * Scans a device QR code, turns it into product and device ids through UtilsApi, and registers
 * that device with the current account; it can also draw the text typed in the edit box as a QR
 * code. onResume launches the scanner, and onActivityResult passes the scanned text to
 * getQRCodeInfo. A CommType of 1 goes through an online check first, while other types go straight
 * to addDevByQrCodeInfo, which picks one add method per product id. Each add method builds a
 * protobuf record, sends it with UserApi.AddOrUpdateDev and, on success, puts it into the matching
 * UserInfo list and stores the user. Asynchronous results reach the UI only as message codes
 * posted to mHandler, and the static status field decides what onResume does when the user returns
 * from the scanner.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevex.ifishtank.R;
import com.zennevex.light.LightInLanActivity;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DevIsOnlineApi;
import com.daltenix.DeviceProto;
import com.daltenix.Utils.OnLineTip;
import com.daltenix.UtilsApi;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.encode.CodeCreator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描获取设备信息后添加
 */
public class AddByQRCodeActivity extends Activity {
    /**
     * Request code for the scanner activity; onActivityResult treats a result as a scan only when
     * it comes back with this code.
     */
    private int REQUEST_CODE_SCAN = 111;
    /**
     * Being static, the value is shared by every instance of this activity; onCreate resets it to
     * 0 so a new instance opens the camera on its first resume.
     */
    private static int status;// 全局相机打开状态(0 未打开 1已打开 2关闭相机 3添加失败)

    TextView textView;
    EditText editText;
    ImageView imageView;
    private Button button;// 重新扫描按钮
    /**
     * productid and deveceid hold the ids from the last QR lookup; getQRCodeInfo writes them and
     * mHandler's message 33 reads them after the online check, so they are set before checkOnline
     * runs.
     */
    private String productid;
    /**
     * CommType from the lookup; 1 routes through the online check, any other value adds directly.
     */
    private int comtype;
    private String deveceid;
    private LoadingDialog mLoadingDialog;
    private List<DeviceProto.OxygenPumpDev> mOxygenDevList = new ArrayList<>();
    /**
     * Online answer written by the OnLineTip callback just before it posts message 33, which
     * branches on it.
     */
    private boolean iOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_qrcode);
        // Reset here rather than in onResume so that coming back from the scanner does not reopen
        // it.
        status = 0;
        textView = (TextView) findViewById(R.id.resut);
        // The result label starts hidden; onActivityResult writes the scan text into it without
        // changing its visibility.
        textView.setVisibility(View.GONE);
        editText = (EditText) findViewById(R.id.edit_edit);
        imageView=(ImageView)findViewById(R.id.logo_icon);

        // Draws the typed text as a QR code, passing the decoded launcher icon as the bitmap
        // argument.
        findViewById(R.id.btn_clogo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap mBitmap= BitmapFactory.decodeResource(
                        getResources(), R.drawable.ic_launcher);
                CreateQRCode(mBitmap);
            }
        });

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Same drawing, with a null bitmap argument.
        findViewById(R.id.btn_clogo_null).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CreateQRCode(null);
            }
        });
        // Retry button: launches the scanner again without touching status, and is made visible
        // only after a failed lookup or a failed add.
        button = (Button) findViewById(R.id.test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The retry button is hidden on every resume and shown again here only when status is 3.
        button.setVisibility(View.GONE);
        // When returning from the scanner, onActivityResult runs before onResume, so status
        // already reflects the result. Example: first resume with status 0 opens the camera and
        // sets 1; back with a good scan, status stays 1 and nothing happens here while the lookup
        // runs; back after a cancel, status is 2 and the activity closes.
        if (status == 0) {
            openCamera();
            status = 1;
        } else if (status == 1) {

        } else if (status == 2) {
            // Status 2 means the scanner returned without a usable result, so the activity closes
            // instead of reopening the camera.
            finish();
        } else if (status == 3) {
            // Status 3 is set when the QR lookup fails, so any later resume still offers the retry
            // button.
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the listener registered in checkOnline so the DevIsOnlineApi singleton no longer
        // holds a callback into this finished activity.
        DevIsOnlineApi.getInstance().setOnLineTip(null);
        super.onDestroy();
    }

    /**
     * Starts the scanner, or, on Android 6.0 and later without camera permission, asks for it
     * instead; the grant then arrives in onRequestPermissionsResult, which starts the scanner
     * itself.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上需要动态申请权限
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
            } else {
                // Permission already granted: the scan comes back through onActivityResult with
                // REQUEST_CODE_SCAN.
                startActivityForResult(new Intent(AddByQRCodeActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
            }
        } else {
            // Below Android 6.0 the camera permission is granted at install time, so the scanner
            // starts directly.
            startActivityForResult(new Intent(AddByQRCodeActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫描二维码/条码回传
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            // With RESULT_OK but no Intent, nothing is done and status keeps its value.
            if (data != null) {

                // The scanner library returns the decoded text under this extra key.
                String content = data.getStringExtra("codedContent");
                textView.setText("扫描结果为：" + content);
                // The lookup is asynchronous; status stays 1, so the onResume that follows does
                // nothing while it is pending.
                getQRCodeInfo(content);
            }
        } else {
            // Any result that is not a successful scan with this request code, including a
            // cancelled scan, sets status 2 so the following onResume finishes the activity.
            status = 2;
        }
    }


    /**
     * Draws the trimmed edit-box text as a 400 by 400 pixel QR code into imageView, passing bitmap
     * to CodeCreator as the logo argument, which may be null. Empty or whitespace-only text only
     * shows a toast.
     */
    public void CreateQRCode(Bitmap bitmap) {
        String contentEtString = editText.getText().toString().trim();
        if (TextUtils.isEmpty(contentEtString)) {
            ToastUtils.showToast(this, "contentEtString不能为空");
            return;
        }
        Bitmap logoBitmap= BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_launcher);
       Bitmap QRCodeBitmap = CodeCreator.createQRCode(contentEtString,400, 400,bitmap);
       imageView.setImageBitmap(QRCodeBitmap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, sent by openCamera, is handled; other codes fall through the
        // switch.
        switch (requestCode) {
            case 1:
                //如果取消授权，则grantResults是空的
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The scanner starts here because openCamera returned right after requesting
                    // the permission.
                    startActivityForResult(new Intent(AddByQRCodeActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                } else {
                    // On denial the activity stays open without a scanner and status is left
                    // unchanged.
                    ToastUtils.showToast(this, "授权才能使用");
                }
                break;
        }
    }

    // 获取二维码信息
    private void getQRCodeInfo(String qrContent) {
        // Sends the raw scanned text to UtilsApi, whose reply is a result code and a JSON object
        // whose Data member carries CommType, ProductId and DeviceId.
        UtilsApi.getInstance().GetQrCodeInfo(qrContent, new UtilsApi.GetQrCodeInfoRsp() {

            @Override
            public void OnResult(int resultCode, JSONObject data) {
                // A non-zero code is a failed lookup: it posts message 3, which shows the retry
                // button and a failure toast, and sets status 3 for later resumes.
                if (resultCode == 0) {
                    Log.d("--qrcode", "" + data.toString());
                    try {
                        // getJSONObject, getInt and getString throw JSONException when a key is
                        // missing or has the wrong type; the catch only prints the trace, so no
                        // message is posted and nothing is added.
                        JSONObject msg = data.getJSONObject("Data");
                        if (msg != null) {
                            // These values are kept in fields because the online path reads them
                            // again later in mHandler.
                            comtype = msg.getInt("CommType");
                            productid = msg.getString("ProductId");
                            deveceid = msg.getString("DeviceId");
                            // Example: CommType 1 with ProductId "Heater" first checks whether the
                            // device is online; message 33 with iOnline true reaches addheater,
                            // and with false it opens a setup screen instead.
                            if (comtype == 1) {
                                checkOnline(productid, deveceid);
                            } else {
                                // Other comm types skip the online check and add the device at
                                // once.
                                addDevByQrCodeInfo(productid, deveceid);
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mHandler.sendEmptyMessage(3);
                    status = 3;
                }
            }
        });
    }

    /**
     * Maps the ProductId string to the matching add method. A Java switch on a null String throws
     * NullPointerException, so productid must be set; an id with no case, such as IpCameraHx, adds
     * nothing and posts no message, leaving the screen as it is.
     */
    public void addDevByQrCodeInfo(String productid, String deviceid) {
        switch (productid) {
            //增氧泵 Hz
            case "OxygenPumpHz":
                addOxygenHz(productid, deviceid);
                break;
            //增氧泵 Hj
            case "OxygenPumpHj":
                addOxygenHj(productid, deviceid);
                break;
            //云加热棒
            case "Heater":
                addheater(productid, deviceid);
                break;
            //圣光加热棒
            case "HeaterSg":
                addheaterSg(productid, deviceid);
                break;
            //鳞影灯
            case "Light":
                addLight(productid, deviceid);
                break;
            //黑匣子
            case "Aquarium":
                addIFishtank(productid, deviceid);
                break;
            //环流泵
            case "WavePump":
                addWavepump(productid, deviceid);
                break;
            //潜水泵
            case "WaterPump":
                addWaterpump(productid, deviceid);
                break;
            //智能插排
            case "Outlet":
                addOutlet(productid, deviceid);
                break;
        }
    }

    /**
     * Registers the listener before starting the check so the answer has a receiver; the listener
     * stores it in iOnline and posts message 33, where mHandler chooses between adding and opening
     * a setup screen.
     */
    private void checkOnline(String productid, String deviceid) {
        DevIsOnlineApi.getInstance().setOnLineTip(new OnLineTip() {
            @Override
            public void getResult (boolean online) {
                iOnline = online;
                // Posting instead of acting here moves the decision onto mHandler's thread, the
                // one that constructed the activity.
                mHandler.sendEmptyMessage(33);
            }
        });
        // The answer arrives later through the listener, not as a return value.
        DevIsOnlineApi.getInstance().checkIsOnline(productid, deviceid);
    }


    // 增氧泵 Hz
    private void addOxygenHz(String productid, final String DeviceId) {
        // The duplicate check runs against the locally cached list: a known uid posts message 11,
        // which shows an already-added toast and closes the activity without calling the server.
        if (UserInfo.getInstance().GetOxygenPumpDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        // The record gets a fixed display name, sub type 2, the oxygen pump device type, the
        // scanned id as uid, a model string, and fixed vendor, user and password fields.
        DeviceProto.OxygenPumpDev.Builder builder = DeviceProto.OxygenPumpDev.newBuilder();
        builder.setName("增氧泵");
        builder.setSubType(2);
        builder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
        builder.setUid(DeviceId);
        builder.setModel("OXYGENPUMPHZ");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OxygenPumpDev newDev = builder.build();

        // DevItem is what AddOrUpdateDev sends: the numeric device type, the uid and the whole
        // record serialized with toByteArray.
        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        // productid is passed alongside the item; OxygenPumpHz and OxygenPumpHj share one device
        // type and differ only in sub type and model inside Data.
        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                // The result code goes out as arg1 of message 0 before the cache is touched;
                // mHandler shows success and closes on 0, and otherwise shows the retry button and
                // a failure toast.
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    // Only a result code of 0 updates the cache. i stays 1 while no cached device
                    // has this uid; checking again at response time keeps a uid present by then
                    // from being added a second time.
                    int i = 1;
                    for (DeviceProto.OxygenPumpDev dev : UserInfo.getInstance().mOxygenPumpDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mOxygenPumpDevList.add(newDev);
                    }
                    // StoreUser runs on every successful response, whether or not the device was
                    // newly appended.
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    // 增氧泵 Hj
    private void addOxygenHj(String productid, final String DeviceId) {
        // Same flow as addOxygenHz; only sub type 3 and the model string differ, and the record
        // goes into the same oxygen pump list.
        if (UserInfo.getInstance().GetOxygenPumpDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.OxygenPumpDev.Builder builder = DeviceProto.OxygenPumpDev.newBuilder();
        builder.setName("增氧泵");
        builder.setSubType(3);
        builder.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
        builder.setUid(DeviceId);
        builder.setModel("OXYGENPUMPHJ");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OxygenPumpDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.OxygenPumpDev dev : UserInfo.getInstance().mOxygenPumpDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mOxygenPumpDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }


    //黑匣子
    private void addIFishtank(String productid, final String DeviceId) {
        // Same flow as the oxygen pump methods, using the IFishTankDev record, sub type 1 and
        // mIFishTankDevList.
        if (UserInfo.getInstance().GetIFishTankDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.IFishTankDev.Builder builder = DeviceProto.IFishTankDev.newBuilder();
        builder.setName("黑匣子");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.IFISHTANK);
        builder.setUid(DeviceId);
        builder.setModel("IFISHTANK");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.IFishTankDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.IFishTankDev dev : UserInfo.getInstance().mIFishTankDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mIFishTankDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //智能插排
    private void addOutlet(String productid, final String DeviceId) {
        // Outlet variant of the same flow, checked against and stored in mOutletDevList.
        if (UserInfo.getInstance().GetOutletDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.OutletDev.Builder builder = DeviceProto.OutletDev.newBuilder();
        builder.setName("智能插排");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.OUTLET);
        builder.setUid(DeviceId);
        builder.setModel("OUTLET");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.OutletDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.OutletDev dev : UserInfo.getInstance().mOutletDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mOutletDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //云加热棒
    private void addheater(String productid, final String DeviceId) {
        // Both heater products use HeaterDev and mHeaterDevList, so this check rejects a uid
        // already stored by either addheater or addheaterSg.
        if (UserInfo.getInstance().GetHeaterDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        builder.setName("圣盾加热棒");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);
        builder.setUid(DeviceId);
        builder.setModel("HEATER");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.HeaterDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.HeaterDev dev : UserInfo.getInstance().mHeaterDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mHeaterDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //圣光加热棒
    private void addheaterSg(String productid, final String DeviceId) {
        if (UserInfo.getInstance().GetHeaterDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.HeaterDev.Builder builder = DeviceProto.HeaterDev.newBuilder();
        builder.setName("圣光加热棒");
        // Sub type 1 as in addheater; the two heater records differ only in display name and model
        // string.
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.HEATER);
        builder.setUid(DeviceId);
        builder.setModel("HTRSG");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.HeaterDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.HeaterDev dev : UserInfo.getInstance().mHeaterDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mHeaterDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //鳞影灯
    private void addLight(String productid, final String DeviceId) {
        // Light variant with sub type 3, checked against and stored in mLightDevList.
        if (UserInfo.getInstance().GetLightDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.LightDev.Builder builder = DeviceProto.LightDev.newBuilder();
        builder.setName("鳞影灯");
        builder.setSubType(3);
        builder.setDevType(DeviceProto.DEV_TYPE.LIGHT);
        builder.setUid(DeviceId);
        builder.setModel("LIGHT");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.LightDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.LightDev dev : UserInfo.getInstance().mLightDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mLightDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //环流泵
    private void addWavepump(String productid, final String DeviceId) {
        // Wave pump variant with sub type 1, using mWavePumpDevList.
        if (UserInfo.getInstance().GetWavePumpDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.WavePumpDev.Builder builder = DeviceProto.WavePumpDev.newBuilder();
        builder.setName("环流泵");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.WAVE_PUMP);
        builder.setUid(DeviceId);
        builder.setModel("WAVEPUMP");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.WavePumpDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.WavePumpDev dev : UserInfo.getInstance().mWavePumpDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mWavePumpDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    //潜水泵
    private void addWaterpump(String productid, final String DeviceId) {
        // Water pump variant with sub type 1, using mWaterPumpDevList.
        if (UserInfo.getInstance().GetWaterPumpDev(DeviceId) != null) {
            mHandler.sendEmptyMessage(11);
            return;
        }
        DeviceProto.WaterPumpDev.Builder builder = DeviceProto.WaterPumpDev.newBuilder();
        builder.setName("潜水泵");
        builder.setSubType(1);
        builder.setDevType(DeviceProto.DEV_TYPE.WATER_PUMP);
        builder.setUid(DeviceId);
        builder.setModel("WATERPUMP");
        builder.setVendor("Example Vendor");
        builder.setUser("admin");
        builder.setPwd("12345678");
        final DeviceProto.WaterPumpDev newDev = builder.build();

        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = newDev.getDevType().getNumber();
        item.Uid = newDev.getUid();
        item.Data = newDev.toByteArray();

        UserApi.getInstance().AddOrUpdateDev(item, productid, new UserApi.AddOrUpdateDevRsp() {
            @Override
            public void OnResult(int resultCode, JSONObject data) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
                if (resultCode == 0) {
                    int i = 1;
                    for (DeviceProto.WaterPumpDev dev : UserInfo.getInstance().mWaterPumpDevList) {
                        if (dev.getUid().equals(DeviceId)) {
                            i = 0;
                            break;
                        }
                    }
                    if (i == 1) {
                        UserInfo.getInstance().mWaterPumpDevList.add(newDev);
                    }
                    UserInfo.getInstance().StoreUser();
                }
            }
        });
    }

    /**
     * Moves every asynchronous result onto the thread that created the activity, so toasts, the
     * retry button and finish run there. Codes: 0 carries an add result in arg1, 3 is a failed QR
     * lookup, 11 is an already-added device, 33 is a finished online check.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {

                    // arg1 is the resultCode from AddOrUpdateDev; 0 means the device was
                    // registered.
                    if (msg.arg1 == 0) {
                        ToastUtils.showToast(AddByQRCodeActivity.this, "添加成功");
                        finish();
                    } else {
                        // On failure the activity stays open and the retry button lets the user
                        // scan again.
                        button.setVisibility(View.VISIBLE);
                        ToastUtils.showToast(AddByQRCodeActivity.this, "添加失败");
                    }
                    break;
                }
                case 3: {
                    // 添加失败
                    button.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(AddByQRCodeActivity.this, "添加失败");
                    break;
                }
                // Sent before any server call when the uid is already cached.
                case 11: {
                    ToastUtils.showToast(AddByQRCodeActivity.this, "您已经添加过这个设备了");
                    finish();
                    break;
                }
                // Runs after checkOnline's listener has stored the answer in iOnline; productid
                // and deveceid still hold the ids from the lookup.
                case 33:
                    if (iOnline) {
                        addDevByQrCodeInfo(productid, deveceid);
                    } else {
                        ToastUtils.showToast(AddByQRCodeActivity.this, "设备不在线，请配置!");
                        // An offline device is sent to a setup screen chosen by product id: each
                        // branch passes its own number to AddDeviceActivity.BuildIntent, except
                        // Light, which opens LightInLanActivity. An id with no case only shows the
                        // toast, and the activity stays open.
                        switch (productid) {
                            //其他摄像头 IpCameraHx
                            case "IpCameraHx":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 1));
                                finish();
                                break;
                            //增氧泵 OxygenPumpHz
                            case "OxygenPumpHz":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 55));
                                finish();
                                break;
                            //增氧泵 OxygenPumpHj
                            case "OxygenPumpHj":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 5));
                                finish();
                                break;
                            //云加热棒
                            case "Heater":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 2));
                                finish();
                                break;
                            //圣光加热棒
                            case "HeaterSg":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 22));
                                finish();
                                break;
                            //鳞影灯
                            case "Light":
                                startActivity(LightInLanActivity.BuildIntent(AddByQRCodeActivity.this));
                                finish();
                                break;
                            //黑匣子
                            case "Aquarium":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 0));
                                finish();
                                break;
                            //环流泵
                            case "WavePump":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 4));
                                finish();
                                break;
                            //潜水泵
                            case "WaterPump":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity.this, 3));
                                finish();
                                break;
                            //智能插排
                            case "Outlet":
                                startActivity(AddDeviceActivity.BuildIntent(AddByQRCodeActivity
                                        .this,6));
                                finish();
                                break;
                        }
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // on a plain Handler.
            return false;
        }
    });
}
