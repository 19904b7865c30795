package com.zennevex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.zennevex.ifishtank.R;
import com.zennevex.utils.ToastUtils;
import com.daltenix.LSIotApi;
import com.daltenix.LSmartLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmartLink (ESPTouch) provisioning. The phone sends the router's SSID and password to the device
 * in SmartLink mode; once it has them, a LAN scan finds the device's Uid and Model, and the rest is
 * ApLinkActivity's: wait until the cloud sees it online, add it to the account, final dialog.
 * The optional "ProductId" extra tells the two oxygen pumps (both DevType 8) apart.
 */
public class SmartLinkActivity extends ApLinkActivity {

    static final int SCAN_TIME = 30;    // 秒
    int mScanLeft = -1;    // 剩余的搜索次数，-1 表示没有在搜索
    LSIotApi.MsgScanDevRsp mFoundDev;
    // LSIotApi hands scan answers only to its instances: with none made yet (no device screen opened
    // since the start), the scan below would hear nothing.
    static final LSIotApi mScanApi = new LSIotApi();

    public static Intent BuildIntent(Context context, int DevType) {
        Intent ItRet = new Intent(context, SmartLinkActivity.class);
        ItRet.putExtra("DevType", DevType);
        return ItRet;
    }

    public static Intent BuildIntent(Context context, int DevType, String ProductId) {
        Intent ItRet = BuildIntent(context, DevType);
        ItRet.putExtra("ProductId", ProductId);
        return ItRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No AP search (step 0): the SSID and password (step 1) show at once, and BtnNext goes
        // to ConnectToAp, which here is the SmartLink.
        mLayoutStep1.setVisibility(View.VISIBLE);
        mStep = 1;
    }

    // ApLinkActivity.onCreate sets its layout and binds the views: this screen's layout has the
    // same ids, with its own title and the AP-link-only views hidden.
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_smartlink);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mScanRunable);
        if (mScanLeft >= 0) {
            LSIotApi.StopScanDev();
        }
        mLSmartLink.StopLSmartLink();
        mDevCheckOnlineRun = false;
        super.onDestroy();
    }

    @Override
    void ConnectToAp() {
        String Ssid = ((EditText) findViewById(R.id.EtSsid)).getText().toString();
        if (Ssid.isEmpty()) {
            ToastUtils.showToast(this, "请输入WIFI名称");
            return;
        }
        mLayoutStep1.setVisibility(View.GONE);
        mLayoutStep2.setVisibility(View.VISIBLE);
        mProgress0.setVisibility(View.VISIBLE);
        mTv0.setVisibility(View.VISIBLE);
        mTv0.setText("手机正在向设备发送WIFI信息,请稍候...");
        mBtnNext.setVisibility(View.INVISIBLE);
        mLSmartLink.SetInterface(new LSmartLink.LSmartLinkInterface() {
            @Override
            public void LSmartLinkResult(boolean IsSuc) {
                mHandler.obtainMessage(0, IsSuc ? 1 : 0, 0).sendToTarget();
            }
        });
        mLSmartLink.StartLSmartLink(Ssid, mEtPwd.getText().toString(), true);
    }

    // 局域网搜索，每秒一次，直到找到还没添加过的设备或超时
    private Runnable mScanRunable = new Runnable() {
        @Override
        public void run() {
            if (mScanLeft == 0) {
                ScanDone();
                return;
            }
            mScanLeft--;
            LSIotApi.ScanDev(null, new LSIotApi.ScanDevRsp() {
                @Override
                public void OnResult(LSIotApi.MsgScanDevRsp Rsp) {
                    mHandler.obtainMessage(1, Rsp).sendToTarget();
                }
            });
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * what=0: SmartLink result in arg1 (1 = the device got the Wi-Fi settings).
     * what=1: a LAN scan answer in obj.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    mProgress0.setVisibility(View.GONE);
                    mIv0.setVisibility(View.VISIBLE);
                    if (1 == msg.arg1) {
                        mTv0.setText("设备接收WIFI信息成功!");
                        mProgress1.setVisibility(View.VISIBLE);
                        mTv1.setVisibility(View.VISIBLE);
                        mTv1.setText("正在局域网中搜索设备...");
                        mScanLeft = SCAN_TIME;
                        mHandler.post(mScanRunable);
                    } else {
                        mIv0.setImageResource(R.drawable.cb_fail);
                        mTv0.setText("设备接收WIFI信息失败，请重试!");
                    }
                    break;
                }
                case 1: {
                    LSIotApi.MsgScanDevRsp Rsp = (LSIotApi.MsgScanDevRsp) msg.obj;
                    if (mScanLeft < 0 || !IsDevModel(Rsp.Model)) {
                        break;
                    }
                    // 已添加过的设备先记下，超时前没有新设备时就用它（最后提示已经添加过）
                    if (mFoundDev == null || !HasAddDev(Rsp.Uid)) {
                        mFoundDev = Rsp;
                    }
                    if (!HasAddDev(Rsp.Uid)) {
                        ScanDone();
                    }
                    break;
                }
            }
            return false;
        }
    });

    // The models the *InLanActivity screens accept for each device type.
    boolean IsDevModel(String Model) {
        String ProductId = getIntent().getStringExtra("ProductId");
        switch (mDevType) {
            case 1: return Model.equals("X1");
            case 5: return Model.equals("HEATER");
            case 7: return Model.equals("WATERPUMP") || Model.equals("WATERPUMPHV");
            case 8: return ProductId == null ? Model.equals("OXYGENPUMPHJ") || Model.equals("OXYGENPUMPHZ")
                    : Model.equalsIgnoreCase(ProductId);
            case 9: return Model.equals("WAVEPUMP");
            case 10: return Model.equals("OUTLET");
            case 22: return Model.equals("HTRSG");
        }
        return false;
    }

    void ScanDone() {
        mHandler.removeCallbacks(mScanRunable);
        mScanLeft = -1;
        LSIotApi.StopScanDev();
        mProgress1.setVisibility(View.GONE);
        mIv1.setVisibility(View.VISIBLE);
        if (mFoundDev == null) {
            mIv1.setImageResource(R.drawable.cb_fail);
            mTv1.setText("局域网中没有找到设备，请重试!");
            return;
        }
        mTv1.setText("找到设备:" + mFoundDev.Uid);
        if (mDevType == 8) {
            mProductId = mFoundDev.Model.equals("OXYGENPUMPHJ") ? "OxygenPumpHj" : "OxygenPumpHz";
        }
        try {
            mJsonDevInfo = new JSONObject().put("Uid", mFoundDev.Uid).put("Model", mFoundDev.Model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DevCheckOnline();
    }
}
