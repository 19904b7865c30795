package com.zennevex.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hichip.control.HiCamera;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.ToastUtils;

/**
 * One-key Wi-Fi setup of a new camera: the phone's current network and the typed password are
 * sent to the camera waiting in setup mode. RESULT_OK tells AddCameraActivity the camera has them.
 */
public class WifiOneKeySettingActivity extends Activity {

    TextView mTvSsid;
    EditText mEtPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_one_key_setting);
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvSsid = (TextView) findViewById(R.id.TvSsid);
        mEtPwd = (EditText) findViewById(R.id.EtPwd);
        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = mTvSsid.getText().toString();
                String pwd = mEtPwd.getText().toString();
                if (ssid.isEmpty()) {
                    ToastUtils.showToast(WifiOneKeySettingActivity.this, "请先将手机连接到WIFI网络!");
                    return;
                }
                if (pwd.isEmpty()) {
                    ToastUtils.showToast(WifiOneKeySettingActivity.this, "请输入WIFI密码");
                    return;
                }
                HiCamera.setOneKeyWifi(ssid, pwd);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SSID comes quoted; "<unknown ssid>" means it can't be read (no Wi-Fi or no location permission).
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        mTvSsid.setText(ssid.equals("<unknown ssid>") ? "" : ssid);
    }
}
