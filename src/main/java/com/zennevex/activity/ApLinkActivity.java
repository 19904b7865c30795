/*
 * Walks the user through putting a device onto the home Wi-Fi by way of the device's own access
 * point, then registers the device on the user's account. The device type code from the intent is
 * handled in onCreate, which sets the access point prefix, product id, display name and
 * instruction picture. The first Next press scans (DevScan), and CheckCurrentSsid then shows the
 * router form. The second Next press starts a callback chain: ConnectToAp, DevGetInfo,
 * DevApConnect, then DevCheckOnline on a worker thread, then DevAddToAccount. Each async result
 * goes back through runOnUiThread before views are touched, and fields such as mJsonDevInfo,
 * mListAp24G, mStep and mDevCheckOnlineRun carry state between the steps.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.protobuf.GeneratedMessage;
import com.zennevex.heater.HeaterInLanActivity;
import com.zennevex.heater.HeaterSgInLanActivity;
import com.zennevex.ifishtank.IFishTankInLanActivity;
import com.zennevex.light.LightInLanActivity;
import com.zennevex.outlet.OutletInLanActivity;
import com.zennevex.oxygenpump.OxygenPumpHjInLanActivity;
import com.zennevex.waterpump.WaterPumpInLanActivity;
import com.zennevex.wavepump.WavePumpInLanActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.utils.LoadingDialog;
import com.zennevex.utils.MyAndroidPermission;
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.ToastUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.ApLink;
import com.daltenix.DeviceApi;
import com.daltenix.DeviceProto;
import com.daltenix.LSmartLink;
import com.daltenix.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApLinkActivity extends Activity {

    /**
     * Device type code from the intent, 1 when the extra is absent. It selects the prefix, names,
     * help image, LAN list screen, account lookup and the record built in DevAddToAccount; 22 is
     * stored on the account as the heater type number.
     */
    int mDevType;
    /**
     * Product id set by the switch in onCreate and passed to DeviceApi.Get while polling; it stays
     * null for a type code that the switch does not list.
     */
    String mProductId;
    ApLink mApLink;
    LSmartLink mLSmartLink;
    /**
     * Device access points from the last DevScan result; an index chosen in the device chooser
     * maps straight into this list.
     */
    List<ScanResult> mListDev;
    /**
     * Router list from the last DevScan result, read by ShowDlgSelAp and CheckCurrentSsid; it is
     * null until a scan has returned.
     */
    List<ScanResult> mListAp24G;
    /**
     * -1 means the first-resume setup in onResume has not run yet; that setup replaces it with
     * ApLink.GetNormalNetworkId, so the block is skipped on later resumes.
     */
    int mNormalNetworkId = -1; //普通网络
    /**
     * SSID the phone reported when the screen first resumed; onResume turns a null into "" so
     * string calls on it cannot throw.
     */
    String mCurrSsid;
    /**
     * SSID of the device access point picked after scanning; ConnectToAp joins it with an empty
     * password.
     */
    String mDevSsidToConnect;
    /**
     * Device info JSON kept by DevGetInfo; its Uid and Model values feed polling, the duplicate
     * check and the account record.
     */
    JSONObject mJsonDevInfo;
    /**
     * Loop flag for the polling thread: set when the thread starts, cleared when the device shows
     * online and in onDestroy.
     */
    boolean mDevCheckOnlineRun;

    TextView mTvCfgTips;
    ImageView mIvImg;

    /**
     * Router SSID field: prefilled in onResume, set by the router picker, read by DevApConnect and
     * used as the key suffix when the password is saved.
     */
    private EditText mEtSsid;
    /**
     * Router password field: prefilled from saved preferences in onResume and sent to the device
     * in DevApConnect.
     */
    EditText mEtPwd;
    Button mBtnNext;
    /**
     * Tip shown only when the SSID reads as unknown; tapping it opens system Settings.
     */
    TextView mTvTips;

    View mLayoutStep0;
    View mLayoutStep1;
    View mLayoutStep2;
    /**
     * Wizard step read by OnClickNextStep: 0 runs the scan, 1 connects to the device; only
     * CheckCurrentSsid moves it from 0 to 1.
     */
    int mStep;
    /**
     * Rows 0 to 2 of the progress layout track joining the device access point, reading info and
     * sending Wi-Fi details, and waiting for the device to come online; the row 3 views are only
     * hidden in onCreate.
     */
    ProgressBar mProgress0;
    ProgressBar mProgress1;
    ProgressBar mProgress2;
    ProgressBar mProgress3;
    ImageView mIv0;
    ImageView mIv1;
    ImageView mIv2;
    ImageView mIv3;
    TextView mTv0;
    TextView mTv1;
    TextView mTv2;
    TextView mTv3;
    /**
     * Seconds left in the online check. The worker thread counts it down from 100, and the UI
     * thread reads it for the countdown text and the timeout test.
     */
    int WaitTime = 100;

    /**
     * Created in onCreate; shown while DevScan runs and closed in its callback.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * h5页面的展示
     */
    private WebView webView;
    /**
     * Base address from the h5url extra; onCreate appends the help page path to it.
     */
    String url; //加载的 url 地址
    String mName;

    /**
     * Builds the wizard intent with only the type code, so GetIntent leaves url null.
     */
    public static Intent BuildIntent(Context context, int DevType) {
        Intent ItRet = new Intent(context, ApLinkActivity.class);
        ItRet.putExtra("DevType", DevType);
        return ItRet;
    }

    /**
     * Same as the other builder, plus section stored as the h5url extra that onCreate uses as the
     * help page base address.
     */
    public static Intent BuildIntent(Context context, int DevType, String section) {
        Intent ItRet = new Intent(context, ApLinkActivity.class);
        ItRet.putExtra("DevType", DevType);
        ItRet.putExtra("h5url", section);
        return ItRet;
    }

    /**
     * Reads the extras; it must run before the type switch in onCreate, which depends on mDevType.
     */
    private void GetIntent() {
        mDevType = getIntent().getIntExtra("DevType", 1);
        url = getIntent().getStringExtra("h5url");
        Log.d("--url", "" + url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aplink);
        // The order matters: GetIntent fills mDevType, and ViewInit binds webView, mTvCfgTips and
        // mIvImg, which initWebView and the switch below then use.
        GetIntent();
        ViewInit();
        initWebView();
        //定期清空网页缓存
        longTimeQuest();
        MyAndroidPermission.ReqPositionPermission(this); //获取位置信息权限
        // Stays empty for type 2 and for any code the switch does not list, and is handed to
        // ApLink as is.
        String ApPrefix = "";
        // Each case sets the product id for polling and the display name, and most set the
        // instruction text and an animated GIF; DiskCacheStrategy.SOURCE makes Glide keep the
        // original GIF data on disk.
        switch (mDevType) {
            case 1: {
                ApPrefix = "IFT-X1-";
                mProductId = "Aquarium";
                mName = "智能监控系统";
                mTvCfgTips.setText("请重新上电，再长按中间LOGO按钮，直到灯快闪，然后再按一下，确保灯处于如图所示的双闪状态。");
                Glide.with(this)
                        .load(R.drawable.ifishtank_x1_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
            case 2: {
                mProductId = "IpCamera";
                mName = "网络摄像头";
                break;
            }
            case 3: {
                ApPrefix = "IFT-DOORLOCK-";
                mProductId = "DoorLock";
                mName = "智能锁网关";
                break;
            }
            case 5: {
                ApPrefix = "IFT-HEATER-";
                mProductId = "Heater";
                mName = "圣盾加热棒";
                mTvCfgTips.setText("长按设备中间按钮，直到WIFI图标闪烁，然后再快速按4下，确保WIFI图标处于如图所示的闪动的状态。");
                Glide.with(this)
                        .load(R.drawable.heater_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
            case 6: {
                ApPrefix = "IFT-LIGHT-";
                mProductId = "Light";
                mName = "鳞影灯";
                mTvCfgTips.setText("请重新上电，再长按中间LOGO按钮，直到灯快闪，然后再按一下，确保灯处于如图所示的双闪状态。");
                break;
            }
            case 7: {
                ApPrefix = "IFT-WATERPUMP-";
                mProductId = "WaterPump";
                mName = "潜水泵";
                mTvCfgTips.setText("请重新上电，再长按中间LOGO按钮，直到灯快闪，然后再按一下，确保灯处于如图所示的双闪状态。");
                Glide.with(this)
                        .load(R.drawable.waterpump_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
            case 8: {
                ApPrefix = "IFT-OXYGENPUMPHJ-";
                mProductId = "OxygenPumpHj";

                Glide.with(this)
                        .load(R.drawable.oxygenpumphj_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);

                mName = "增氧泵";
                mTvCfgTips.setText("请重新上电，然后长按左上角按钮，直到LOGO灯快闪，然后再按一下，确保灯处于双闪的状态，如图所示：");
                break;
            }
            case 9: {
                ApPrefix = "IFT-WAVEPUMP-";
                mProductId = "WavePump";
                mName = "造浪泵";
                mTvCfgTips.setText("请重新上电，然后长按左上角按钮，直到LOGO灯快闪，然后再按一下，确保灯处于双闪的状态，如图所示：");
                Glide.with(this)
                        .load(R.drawable.wavepump_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
            case 10: {
                ApPrefix = "IFT-OUTLET-";
                mProductId = "Outlet";
                mName = "智能插座";
                Glide.with(this)
                        .load(R.drawable.outlet_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
            // Shares the heater instructions and GIF with type 5, but has its own prefix and
            // product id.
            case 22: {
                ApPrefix = "IFT-HTRSG-";
                mProductId = "HeaterSg";
                mName = "圣光加热棒";
                mTvCfgTips.setText("长按设备中间按钮，直到WIFI图标闪烁，然后再快速按4下，确保WIFI图标处于如图所示的闪动的状态。");
                Glide.with(this)
                        .load(R.drawable.heater_aplink)
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mIvImg);
                break;
            }
        }

        // The page path is joined to the base by plain string concatenation, so the base has to
        // end with its own separator.
        webView.loadUrl(url + "wificonfig/aplink/android/index.html");
        // ApLink gets the prefix chosen above; in this class LSmartLink is used only to read the
        // current SSID.
        mApLink = new ApLink(this, ApPrefix);
        mLSmartLink = new LSmartLink(this);
        mLoadingDialog = new LoadingDialog(this, "请稍候...");

        // Every step layout and every progress row starts hidden and the step starts at 0; each
        // later step reveals only the rows it drives.
        mLayoutStep0.setVisibility(View.GONE);
        mLayoutStep1.setVisibility(View.GONE);
        mLayoutStep2.setVisibility(View.GONE);
        mStep = 0;

        mProgress0.setVisibility(View.GONE);
        mProgress1.setVisibility(View.GONE);
        mProgress2.setVisibility(View.GONE);
        mProgress3.setVisibility(View.GONE);

        mIv0.setVisibility(View.GONE);
        mIv1.setVisibility(View.GONE);
        mIv2.setVisibility(View.GONE);
        mIv3.setVisibility(View.GONE);

        mTv0.setVisibility(View.GONE);
        mTv1.setVisibility(View.GONE);
        mTv2.setVisibility(View.GONE);
        mTv3.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The setup block runs only while mNormalNetworkId is -1, so coming back from the router
        // picker or Settings does not overwrite SSID or password text the user has already
        // changed.
        if (-1 == mNormalNetworkId) {
            // Without Wi-Fi the wizard cannot start: it shows a toast, opens the system Wi-Fi
            // picker through the PICK_WIFI_NETWORK action, and finishes.
            if (!NetWorkUtils.isWifiConnected(this)) {
                ToastUtils.showToast(this, "请先将手机连接到WIFI网络!");
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                finish();
                return;
            }

            // Read here, before any switch to a device access point takes place later in the
            // wizard.
            mNormalNetworkId = mApLink.GetNormalNetworkId();
            mCurrSsid = mLSmartLink.GetCurrentSsid();
            // Normalised to "" so the contains test below cannot throw on null.
            if (null == mCurrSsid) {
                mCurrSsid = "";
            }
            // Fills the field only when it is empty, which keeps the user's own input.
            if (mEtSsid.getText().toString().isEmpty()) {
                mEtSsid.setText(mCurrSsid);
            }
            if (mCurrSsid != null && mCurrSsid.length() > 0) {
                // Passwords are saved under "SSID_" plus the network name once a device comes
                // online; for example, network "Home" looks up the key "SSID_Home", and an empty
                // result leaves the field alone.
                String pwd = SharedPreferencesUtil.getString(IFishTankApp.mContext, "SSID_" + mLSmartLink.GetCurrentSsid());
                if (mEtPwd.getText().toString().isEmpty()) {
                    if (!TextUtils.isEmpty(pwd)) {
                        mEtPwd.setText(pwd);
                    }
                }
            }
            // An SSID containing "unknown" is treated as unreadable; the tip view is shown so the
            // user can open Settings and fix access.
            if (mCurrSsid.contains("unknown")) {
                mTvTips.setVisibility(View.VISIBLE);
            } else {
                mTvTips.setVisibility(View.INVISIBLE);
            }
        }
        // Location permission is requested again on every resume, as well as once in onCreate.
        MyAndroidPermission.ReqPositionPermission(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop and returns the phone to its normal network, even when the wizard
        // is left midway or finished from a result dialog.
        mDevCheckOnlineRun = false;
        mApLink.RestoreNetwork();
        super.onDestroy();
    }

    private void ViewInit() {
        webView = findViewById(R.id.add_dev_h5);
        // JavaScript is turned on here, and again in initWebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Setting a WebChromeClient lets the page's JavaScript alert dialogs appear; the override
        // keeps the default handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // A plain WebViewClient keeps navigation inside this WebView instead of passing links to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApLinkActivity.this.finish();
            }
        });
        findViewById(R.id.DevList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the LAN device list for the type: 5, 22, 6, 7, 8, 9 and 10 have their own
                // screens, and any other code, including 1, 2 and 3, opens the fish tank list. The
                // wizard finishes afterwards.
                Class<?> InLan = mDevType == 5 ? HeaterInLanActivity.class : mDevType == 22 ? HeaterSgInLanActivity.class
                        : mDevType == 6 ? LightInLanActivity.class : mDevType == 7 ? WaterPumpInLanActivity.class
                        : mDevType == 8 ? OxygenPumpHjInLanActivity.class : mDevType == 9 ? WavePumpInLanActivity.class
                        : mDevType == 10 ? OutletInLanActivity.class : IFishTankInLanActivity.class;
                Intent it = new Intent(ApLinkActivity.this, InLan);
                startActivity(it);
                ApLinkActivity.this.finish();
            }
        });

        mTvCfgTips = (TextView) findViewById(R.id.TvCfgTips);
        mIvImg = (ImageView) findViewById(R.id.IvImg);

        mLayoutStep0 = findViewById(R.id.LayoutStep0);
        mLayoutStep1 = findViewById(R.id.LayoutStep1);
        mLayoutStep2 = findViewById(R.id.LayoutStep2);

        mProgress0 = (ProgressBar) findViewById(R.id.Progress0);
        mProgress1 = (ProgressBar) findViewById(R.id.Progress1);
        mProgress2 = (ProgressBar) findViewById(R.id.Progress2);
        mProgress3 = (ProgressBar) findViewById(R.id.Progress3);

        mIv0 = (ImageView) findViewById(R.id.Iv0);
        mIv1 = (ImageView) findViewById(R.id.Iv1);
        mIv2 = (ImageView) findViewById(R.id.Iv2);
        mIv3 = (ImageView) findViewById(R.id.Iv3);

        mTv0 = (TextView) findViewById(R.id.Tv0);
        mTv1 = (TextView) findViewById(R.id.Tv1);
        mTv2 = (TextView) findViewById(R.id.Tv2);
        mTv3 = (TextView) findViewById(R.id.Tv3);

        mEtSsid = (EditText) findViewById(R.id.EtSsid);
        mEtPwd = (EditText) findViewById(R.id.EtPwd);
        // The watcher attached here leaves all fields and views unchanged; see
        // OnWifiPwdChangeListener.
        mEtPwd.addTextChangedListener(new OnWifiPwdChangeListener());

        // Lets the user pick a router from the scan's router list; it needs a finished scan, as
        // ShowDlgSelAp notes.
        findViewById(R.id.BtnSelAp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDlgSelAp();
            }
        });

        ((CheckBox) findViewById(R.id.CbShowPwd))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checked shows the password as plain text; unchecked masks it again.
                        if (isChecked) {
                            mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });

        mBtnNext = (Button) findViewById(R.id.BtnNext);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickNextStep();
            }
        });

        mTvTips = (TextView) findViewById(R.id.TvTips);
        mTvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
    }

    void OnClickNextStep() {
        // Step 0 scans for device access points, and step 1 starts the connect chain; any other
        // value is ignored. ConnectToAp hides the button, so it cannot be pressed again while the
        // chain runs.
        switch (mStep) {
            case 0: {
                DevScan();
                break;
            }
            case 1: {
                ConnectToAp();
                break;
            }
            default:
                break;
        }
    }

    void ShowDlgSelAp() {
        // Copies the SSIDs of mListAp24G into a dialog list. This needs a DevScan result first,
        // because mListAp24G is null before one arrives.
        final String[] Items = new String[mListAp24G.size()];
        for (int i = 0; i < mListAp24G.size(); i++) {
            Items[i] = mListAp24G.get(i).SSID;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setIcon(R.drawable.ic_launcher)
                .setTitle("请选择您要连接的路由器")
                .setSingleChoiceItems(Items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mEtSsid.setText(Items[which]);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    void DevScan() {
        // A loading dialog covers the form while ApLink scans; the result is handled on the UI
        // thread because every branch touches views.
        mLoadingDialog.show("正在搜索设备，请稍候...");
        mApLink.DevScan(new ApLink.DevScanRsp() {
            @Override
            public void OnResult(List<ScanResult> ListDev, List<ScanResult> ListAp24G) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closed before the lists are stored, so any follow-up dialog appears over
                        // the form.
                        mLoadingDialog.close();
                        mListDev = ListDev;
                        mListAp24G = ListAp24G;
                        // No device found: an info dialog appears and the wizard stays at step 0,
                        // so Next scans again.
                        if (mListDev == null || mListDev.size() == 0) {
                            AlertDialog.Builder Dlg = new AlertDialog.Builder(ApLinkActivity.this, AlertDialog.THEME_HOLO_DARK);
                            Dlg.setIcon(R.drawable.ic_launcher);
                            Dlg.setTitle("提示：");
                            Dlg.setMessage("没有搜索到设备，请确认您已经按照上述步骤正确操作了。");
                            Dlg.setPositiveButton("确定", null);
                            Dlg.show();
                        } else if (1 == mListDev.size()) {
                            mDevSsidToConnect = mListDev.get(0).SSID;
                            CheckCurrentSsid();
                        } else {
                            // With several devices, the chosen index maps into mListDev; for
                            // example, tapping the second entry selects mListDev.get(1).
                            String[] ss = new String[mListDev.size()];
                            for (int i = 0; i < mListDev.size(); i++) {
                                ss[i] = mListDev.get(i).SSID;
                            }
                            AlertDialog.Builder Builder = new AlertDialog.Builder(ApLinkActivity.this, AlertDialog.THEME_HOLO_DARK);
                            Builder.setIcon(R.drawable.ic_launcher);
                            Builder.setTitle("搜索到多个符合的设备，请选择:");
                            Builder.setSingleChoiceItems(ss, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    mDevSsidToConnect = mListDev.get(i).SSID;
                                    CheckCurrentSsid();
                                    di.cancel();
                                }
                            });
                            Builder.show();
                        }
                    }
                });
            }
        });
    }

    void CheckCurrentSsid() {
        // Moves to step 1 by hiding the scan layout and help page and showing the router form,
        // before the SSID check below.
        mLayoutStep0.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        mLayoutStep1.setVisibility(View.VISIBLE);
        mStep = 1;

        // Keeps the phone's current SSID when it exactly matches a router in the list; otherwise
        // the picker opens. For example, a phone on a network that is missing from the list must
        // choose another router.
        for (ScanResult Ap : mListAp24G) {
            if (Ap.SSID.equals(mCurrSsid)) {
                return;
            }
        }
        ShowDlgSelAp();
    }

    void ConnectToAp() {
        // Row 0: Next is hidden, then ApLink joins the device access point with an empty password
        // and OPEN security.
        mLayoutStep0.setVisibility(View.GONE);
        mLayoutStep1.setVisibility(View.GONE);
        mLayoutStep2.setVisibility(View.VISIBLE);
        mProgress0.setVisibility(View.VISIBLE);
        mIv0.setVisibility(View.GONE);
        mTv0.setVisibility(View.VISIBLE);
        mTv0.setText("手机正在连接设备,请稍候...");
        mBtnNext.setVisibility(View.INVISIBLE);
        mApLink.ConnectToAp(mDevSsidToConnect, "", ApLink.WifiEncType.OPEN, new ApLink.ConnectToApRsp() {
            @Override
            public void OnResult(final int Result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Result 0 means the phone joined and leads to DevGetInfo; any other value
                        // marks row 0 failed, and the chain stops there.
                        if (0 == Result) {
                            mProgress0.setVisibility(View.GONE);
                            mIv0.setVisibility(View.VISIBLE);
                            mTv0.setText("手机连接设备成功!");
                            DevGetInfo();
                        } else {
                            mProgress0.setVisibility(View.GONE);
                            mIv0.setVisibility(View.VISIBLE);
                            // Only the failure path replaces the icon; on success the layout's own
                            // image is shown.
                            mIv0.setImageResource(R.drawable.cb_fail);
                            mTv0.setText("手机连接设备失败!");
                        }
                    }
                });
            }
        });
    }

    void DevGetInfo() {
        // Row 1: reads device info while the phone is on the device access point.
        mLayoutStep1.setVisibility(View.GONE);
        mLayoutStep1.setVisibility(View.GONE);
        mLayoutStep2.setVisibility(View.VISIBLE);
        mProgress1.setVisibility(View.VISIBLE);
        mIv1.setVisibility(View.GONE);
        mTv1.setVisibility(View.VISIBLE);
        mTv1.setText("正在读取设备信息...");
        mApLink.DevGetInfo(new ApLink.DevGetInfoRsp() {
            @Override
            public void OnResult(final int Result, final JSONObject Json) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both Result 0 and a non-null JSON are needed to go on; the JSON is kept
                        // for DevApConnect, DevCheckOnline and DevAddToAccount.
                        if (0 == Result && Json != null) {
                            mJsonDevInfo = Json;
                            mProgress1.setVisibility(View.GONE);
                            mIv1.setVisibility(View.VISIBLE);
                            mTv1.setText("设备信息读取成功!");
                            DevApConnect();
                        } else {
                            mProgress1.setVisibility(View.GONE);
                            mIv1.setVisibility(View.VISIBLE);
                            mIv1.setImageResource(R.drawable.cb_fail);
                            mTv1.setText("设备信息读取失败，请重试!");
                        }
                    }
                });
            }
        });
    }

    void DevApConnect() {
        // Reuses row 1 to send the SSID and password from the form to the device; the field text
        // is read at call time, so later edits change nothing here.
        mProgress1.setVisibility(View.VISIBLE);
        mIv1.setVisibility(View.GONE);
        mTv1.setVisibility(View.VISIBLE);
        mTv1.setText("手机正在向设备传输信息...");
        mApLink.DevApConnect(mEtSsid.getText().toString(), mEtPwd.getText().toString(), new ApLink.DevApConnectRsp() {
            @Override
            public void OnResult(final int Result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (0 == Result) {
                            mProgress1.setVisibility(View.GONE);
                            mIv1.setVisibility(View.VISIBLE);
                            mTv1.setText("手机向设备传输信息成功!");
                            // RestoreNetwork runs before DevCheckOnline, so the DeviceApi polling
                            // that follows is done from the phone's usual network.
                            mApLink.RestoreNetwork();
                            DevCheckOnline();
                        } else {
                            mProgress1.setVisibility(View.GONE);
                            mIv1.setVisibility(View.VISIBLE);
                            mIv1.setImageResource(R.drawable.cb_fail);
                            mTv1.setText("手机向设备传输信息失败，请重试!");
                        }
                    }
                });
            }
        });
    }

    void DevCheckOnline() {
        // Row 2: the device's online state is polled on a new thread for about 100 seconds.
        mProgress2.setVisibility(View.VISIBLE);
        mIv2.setVisibility(View.GONE);
        mTv2.setVisibility(View.VISIBLE);
        mTv2.setText("设备正在连接网络,请稍候...");
        final List<String> ListUid = new ArrayList<>();
        // A one-element uid list; optString yields "" when Uid is missing.
        ListUid.add(mJsonDevInfo.optString("Uid"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDevCheckOnlineRun = true;
                WaitTime = 100;
                // Each pass sleeps one second and decrements WaitTime; the loop ends when it
                // reaches 0 or when the flag is cleared.
                while (mDevCheckOnlineRun && WaitTime > 0) {
                    // Queries only when WaitTime is 85, 80 and so on down to 5: the first query
                    // comes about 15 seconds in, then one every 5 seconds, 17 queries in all.
                    if (WaitTime < 90 && 0 == (WaitTime % 5)) {
                        DeviceApi.getInstance().Get(mProductId, ListUid, new DeviceApi.GetRsp() {
                            @Override
                            public void OnResult(int response, JSONObject Json) {
                                // A non-zero response, a null JSON or an empty Data array is
                                // ignored, and the next scheduled query tries again.
                                if (0 != response) {
                                    return;
                                }
                                if (null == Json) {
                                    return;
                                }
                                JSONArray JsonArray = Json.optJSONArray("Data");
                                if (JsonArray == null || JsonArray.length() == 0) {
                                    return;
                                }
                                // Only the first Data entry is read, matching the single uid that
                                // was sent.
                                if (JsonArray.optJSONObject(0).optBoolean("IsOnline")) {
                                    Log.d("--ap alive", ":: true");
                                    // Clearing the flag ends the loop after its current pass, so
                                    // no further queries are scheduled.
                                    mDevCheckOnlineRun = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgress2.setVisibility(View.GONE);
                                            mIv2.setVisibility(View.VISIBLE);
                                            mTv2.setText("设备连接网络成功");
                                            DevAddToAccount();
                                            // Saves the password under "SSID_" plus the SSID
                                            // field; onResume reads it on a later run to prefill
                                            // the field.
                                            SharedPreferencesUtil.putString(IFishTankApp.mContext, "SSID_" + mEtSsid.getText().toString(), mEtPwd.getText().toString());
                                        }
                                    });
                                }
                            }
                        });
                    }
                    // An interrupt is printed and the countdown carries on.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WaitTime--;
                    // Posts the countdown text; once WaitTime is 0 the row is marked failed. For
                    // example, after the 100th pass WaitTime is 0, and the failure text replaces
                    // the countdown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTv2.setText(String.format("设备正在连接网络,请稍候(%d)...", WaitTime));
                            if (WaitTime <= 0) {
                                mProgress2.setVisibility(View.GONE);
                                mIv2.setVisibility(View.VISIBLE);
                                mIv2.setImageResource(R.drawable.cb_fail);
                                mTv2.setText("设备连接网络失败，请重试!");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    //判断设备是否已经添加过了
    boolean HasAddDev(String uid) {
        // Looks up the uid in UserInfo by type; 22 shares the heater lookup with 5, and a code not
        // listed leaves null, which returns false.
        GeneratedMessage GMGetDev = null;
        switch (mDevType) {
            case 1: {
                GMGetDev = UserInfo.getInstance().GetIFishTankDev(uid);
                break;
            }
            case 2: {
                GMGetDev = UserInfo.getInstance().GetIpCameraDev(uid);
                break;
            }
            case 3: {
                GMGetDev = UserInfo.getInstance().GetGwDlDev(uid);
                break;
            }
            case 5: {
                GMGetDev = UserInfo.getInstance().GetHeaterDev(uid);
                break;
            }
            case 6: {
                GMGetDev = UserInfo.getInstance().GetLightDev(uid);
                break;
            }
            case 7: {
                GMGetDev = UserInfo.getInstance().GetWaterPumpDev(uid);
                break;
            }
            case 8: {
                GMGetDev = UserInfo.getInstance().GetOxygenPumpDev(uid);
                break;
            }
            case 9: {
                GMGetDev = UserInfo.getInstance().GetWavePumpDev(uid);
                break;
            }
            case 10: {
                GMGetDev = UserInfo.getInstance().GetOutletDev(uid);
                break;
            }
            case 22: {
                GMGetDev = UserInfo.getInstance().GetHeaterDev(uid);
                break;
            }
        }
        return null != GMGetDev;
    }

    void DevAddToAccount() {
        // An already known uid ends the wizard with a dialog and no server call.
        if (HasAddDev(mJsonDevInfo.optString("Uid"))) {
            ShowDlgAndFinish("提示", "配置成功!您已经添加过这个设备了!");
            return;
        }
        UserApi.DevItem Item = new UserApi.DevItem();
        Item.Uid = mJsonDevInfo.optString("Uid");
        // Type 22 is sent as the heater type number, and every other code is sent as mDevType
        // unchanged.
        Item.Type = mDevType == 22 ? DeviceProto.DEV_TYPE.HEATER.getNumber() : mDevType;

        // Each case builds its protobuf record with a fixed name and subtype, the uid and model
        // from the device info, and fixed vendor and login fields, serialises it into Item.Data
        // and sends it with a product id. On Result 0 the record is appended to the cached
        // UserInfo list and stored. A code with no case sends nothing.
        switch (mDevType) {
            case 1: {
                DeviceProto.IFishTankDev.Builder IFishTankDev = DeviceProto.IFishTankDev.newBuilder();
                IFishTankDev.setName("智能监控系统");
                IFishTankDev.setDevType(DeviceProto.DEV_TYPE.IFISHTANK);
                IFishTankDev.setSubType(1);
                IFishTankDev.setUid(mJsonDevInfo.optString("Uid"));
                IFishTankDev.setModel(mJsonDevInfo.optString("Model"));
                IFishTankDev.setVendor("示例厂商");
                IFishTankDev.setUser("admin");
                IFishTankDev.setPwd("12345678");
                final DeviceProto.IFishTankDev Dev = IFishTankDev.build();
                Item.Data = Dev.toByteArray();
                // The product id is "Aquarium", the same value mProductId holds for type 1.
                UserApi.getInstance().AddOrUpdateDev(Item, "Aquarium", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    // ShowDlgAndFinish only shows the dialog, so the list add and
                                    // StoreUser run right after it, and finish waits for the
                                    // button.
                                    ShowDlgAndFinish("提示", "设备配置及添加成功");
                                    UserInfo.getInstance().mIFishTankDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 2: {
                // Type 2 only logs; no dialog is shown and the wizard stays open.
                Log.d("TAG", "添加摄像头不能用这个方法");
                break;
            }
            case 3: {
                DeviceProto.GwDlDev.Builder DlDev = DeviceProto.GwDlDev.newBuilder();
                DlDev.setName("智能锁网关");
                DlDev.setDevType(DeviceProto.DEV_TYPE.GW_DL);
                DlDev.setSubType(1);
                DlDev.setUid(mJsonDevInfo.optString("Uid"));
                DlDev.setModel(mJsonDevInfo.optString("Model"));
                DlDev.setVendor("示例厂商");
                DlDev.setUser("admin");
                DlDev.setPwd("12345678");
                final DeviceProto.GwDlDev Dev = DlDev.build();
                Item.Data = Dev.toByteArray();
                // This record is sent with the product id "Door" and stored in the gateway lock
                // list.
                UserApi.getInstance().AddOrUpdateDev(Item, "Door", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mGwDlDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 5: {
                DeviceProto.HeaterDev.Builder HDev = DeviceProto.HeaterDev.newBuilder();
                HDev.setName("圣盾加热棒");
                HDev.setDevType(DeviceProto.DEV_TYPE.HEATER);
                HDev.setSubType(1);
                HDev.setUid(mJsonDevInfo.optString("Uid"));
                HDev.setModel(mJsonDevInfo.optString("Model"));
                HDev.setVendor("示例厂商");
                HDev.setUser("admin");
                HDev.setPwd("12345678");
                final DeviceProto.HeaterDev Dev = HDev.build();
                Item.Data = Dev.toByteArray();
                // Type 5 heaters use subtype 1 and the product id "Heater".
                UserApi.getInstance().AddOrUpdateDev(Item, "Heater", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mHeaterDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 22: {
                DeviceProto.HeaterDev.Builder HDev = DeviceProto.HeaterDev.newBuilder();
                HDev.setName("圣光加热棒");
                HDev.setDevType(DeviceProto.DEV_TYPE.HEATER);
                // Subtype 2 and the product id "HeaterSg" set this heater apart from type 5,
                // though both go into the same heater list.
                HDev.setSubType(2);
                HDev.setUid(mJsonDevInfo.optString("Uid"));
                HDev.setModel(mJsonDevInfo.optString("Model"));
                HDev.setVendor("示例厂商");
                HDev.setUser("admin");
                HDev.setPwd("12345678");
                final DeviceProto.HeaterDev Dev = HDev.build();
                Item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(Item, "HeaterSg", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mHeaterDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 6: {
                DeviceProto.LightDev.Builder LightDev = DeviceProto.LightDev.newBuilder();
                LightDev.setName("鳞影灯");
                LightDev.setDevType(DeviceProto.DEV_TYPE.LIGHT);
                LightDev.setSubType(3);      //默认为RGB灯
                LightDev.setUid(mJsonDevInfo.optString("Uid"));
                LightDev.setModel(mJsonDevInfo.optString("Model"));
                LightDev.setVendor("示例厂商");
                LightDev.setUser("admin");
                LightDev.setPwd("12345678");
                final DeviceProto.LightDev Dev = LightDev.build();
                Item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(Item, "Light", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mLightDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 7: {
                DeviceProto.WaterPumpDev.Builder WaterPumpDev = DeviceProto.WaterPumpDev.newBuilder();
                // A model of exactly WATERPUMPHV selects the high-pressure name and subtype 2; any
                // other model, an empty one included, gets the default name and subtype 1.
                boolean Hv = mJsonDevInfo.optString("Model").equals("WATERPUMPHV");
                WaterPumpDev.setName(Hv ? "高压水泵" : "潜水泵");
                WaterPumpDev.setDevType(DeviceProto.DEV_TYPE.WATER_PUMP);
                WaterPumpDev.setSubType(Hv ? 2 : 1);
                WaterPumpDev.setUid(mJsonDevInfo.optString("Uid"));
                WaterPumpDev.setModel(mJsonDevInfo.optString("Model"));
                WaterPumpDev.setVendor("示例厂商");
                WaterPumpDev.setUser("admin");
                WaterPumpDev.setPwd("12345678");
                final DeviceProto.WaterPumpDev Dev = WaterPumpDev.build();
                Item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(Item, "WaterPump", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mWaterPumpDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 8: {
                DeviceProto.OxygenPumpDev.Builder OxygenPumpDev = DeviceProto.OxygenPumpDev.newBuilder();
                OxygenPumpDev.setName("增氧泵");
                OxygenPumpDev.setDevType(DeviceProto.DEV_TYPE.OXYGEN_PUMP);
                OxygenPumpDev.setSubType(1);
                OxygenPumpDev.setUid(mJsonDevInfo.optString("Uid"));
                OxygenPumpDev.setModel(mJsonDevInfo.optString("Model"));
                OxygenPumpDev.setVendor("示例厂商");
                OxygenPumpDev.setUser("admin");
                OxygenPumpDev.setPwd("12345678");
                final DeviceProto.OxygenPumpDev Dev = OxygenPumpDev.build();
                Item.Data = Dev.toByteArray();
                String productId;
                // The product id follows the reported model: OXYGENPUMPHJ gives "OxygenPumpHj",
                // and any other model gives "OxygenPumpHz".
                if (mJsonDevInfo.optString("Model").equals("OXYGENPUMPHJ")) {
                    productId = "OxygenPumpHj";
                } else {
                    productId = "OxygenPumpHz";
                }
                UserApi.getInstance().AddOrUpdateDev(Item, productId, new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mOxygenPumpDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 9: {
                // Wave pump record with subtype 1, sent under the product id "WavePump".
                DeviceProto.WavePumpDev.Builder WavePumpDev = DeviceProto.WavePumpDev.newBuilder();
                WavePumpDev.setName("造浪泵");
                WavePumpDev.setDevType(DeviceProto.DEV_TYPE.WAVE_PUMP);
                WavePumpDev.setSubType(1);
                WavePumpDev.setUid(mJsonDevInfo.optString("Uid"));
                WavePumpDev.setModel(mJsonDevInfo.optString("Model"));
                WavePumpDev.setVendor("示例厂商");
                WavePumpDev.setUser("admin");
                WavePumpDev.setPwd("12345678");
                final DeviceProto.WavePumpDev Dev = WavePumpDev.build();
                Item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(Item, "WavePump", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mWavePumpDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 10: {
                // Outlet record with subtype 1, sent under the product id "Outlet".
                DeviceProto.OutletDev.Builder OutletDev = DeviceProto.OutletDev.newBuilder();
                OutletDev.setName("智能插座") ;
                OutletDev.setDevType(DeviceProto.DEV_TYPE.OUTLET);
                OutletDev.setSubType(1);
                OutletDev.setUid(mJsonDevInfo.optString("Uid"));
                OutletDev.setModel(mJsonDevInfo.optString("Model"));
                OutletDev.setVendor("示例厂商");
                OutletDev.setUser("admin");
                OutletDev.setPwd("12345678");
                final DeviceProto.OutletDev Dev = OutletDev.build();
                Item.Data = Dev.toByteArray();
                UserApi.getInstance().AddOrUpdateDev(Item, "Outlet", new UserApi.AddOrUpdateDevRsp() {
                    @Override
                    public void OnResult(final int Result, JSONObject data) {
                        ApLinkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (0 == Result) {
                                    ShowDlgAndFinish("提示", "设备添加成功");
                                    UserInfo.getInstance().mOutletDevList.add(Dev);
                                    UserInfo.getInstance().StoreUser();
                                } else {
                                    ShowDlgAndFinish("提示", "当前网络不通，设备添加失败");
                                }
                            }
                        });
                    }
                });
                break;
            }
        }
    }

    void ShowDlgAndFinish(String title, String message) {
        // Every call ends in this dialog. It cannot be cancelled, so back and outside taps do
        // nothing, and the only way out is OK, which finishes the activity and lets onDestroy
        // restore the network.
        AlertDialog.Builder Dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        Dlg.setIcon(R.drawable.ic_launcher);
        Dlg.setTitle(title);
        Dlg.setMessage(message);
        Dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        Dlg.setCancelable(false);
        Dlg.show();
    }

    /**
     * Watcher on the password field; none of its three callbacks changes a field or a view.
     */
    class OnWifiPwdChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            s.toString();
        }
    }

    /**
     * 长期清空缓存
     */
    private void longTimeQuest() {
        // The deadline is five days ahead: 1000*60*60*24 gives 86,400,000 ms per day, and
        // multiplying by 5 as a long (the l suffix) gives 432,000,000 ms, which is added to the
        // current time.
        String registerTime = "" + (System.currentTimeMillis() + (1_000 * 60 * 60 * 24 * 5l)); // 5 天
        String web_timeout = SharedPreferencesUtil.getString(this, "web_timeout");

        // With no stored deadline, the first run stores one and clears nothing.
        if (null == web_timeout || web_timeout.equals("")) {
            SharedPreferencesUtil.putString(this, "web_timeout", registerTime);
            Log.d("--longtime", "404 Not Found ");
        } else {
            long nowTime = System.currentTimeMillis(); //当前的时间
            // The deadline is stored as a decimal string; a value that is not a number makes
            // parseLong throw NumberFormatException.
            long timeout = Long.parseLong(web_timeout); //存储的时间
            // Once past the deadline, the cache is cleared and a new deadline five days from now
            // is stored.
            if (nowTime > timeout) {
                clearWebViewCache();
                registerTime = "" + (System.currentTimeMillis() + (1_000 * 60 * 60 * 24 * 5l)); //5 天
                SharedPreferencesUtil.putString(this, "web_timeout", registerTime);
            }
            Log.d("--longtime", "now == " + nowTime + ";;ago == " + timeout);
        }
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        // Cached copies are used even when stale, so the help page only refreshes after
        // longTimeQuest clears the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
        webView.getSettings().setDomStorageEnabled(true); // 开启DOM storage API 功能
        webView.getSettings().setDatabaseEnabled(true); //开启database storage API功能
        //设置缓存路径
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        // The database and application cache both go to files/webcache, the same folder
        // clearWebViewCache deletes.
        Log.i("", "cacheDirPath=" + cacheDirPath);
        //设置数据库缓存路径
        webView.getSettings().setDatabasePath(cacheDirPath);
        //设置Application caches缓存目录
        webView.getSettings().setAppCachePath(cacheDirPath);
        //开启Application Cache功能
        webView.getSettings().setAppCacheEnabled(true);//开启应用程序的缓存机制
    }

    //清除网络缓存
    public void clearWebViewCache() {
        //清理Webview缓存数据库
        try {
            // deleteDatabase returns false when the database is absent; the try only catches
            // exceptions that are thrown.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath() + "/webcache");
        Log.e("", "appCacheDir path=" + appCacheDir.getAbsolutePath());
        // Two folders are removed: webcache under the files directory, set in initWebView, and
        // webviewCache under the cache directory.
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.e("", "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
        //删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * 递归删除 文件/文件夹
     */
    public void deleteFile(File file) {
        // Depth-first: a directory's children are deleted first and then the directory itself,
        // since File.delete does not remove a non-empty directory. A plain file reaches delete
        // twice, and the second call simply returns false.
        Log.i("", "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // listFiles gives only the direct children; each one is passed back into this
                // method.
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e("", "delete file no exists " + file.getAbsolutePath());
        }
    }
}
