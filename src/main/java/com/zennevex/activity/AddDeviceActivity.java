/*
 * Shows a device type's Wi-Fi setup page in a WebView and routes its buttons to SmartLink, AP
 * link, in-LAN or help screens. The type comes from the "dev_tpye" intent extra. onCreate reads
 * it, then ViewInit wires the buttons, configures the WebView, expires its cache every five days
 * and parses the device list saved under "All_dev_info" into clist. Every route goes through
 * startActivityById, which finds the clist entry whose product id matches the type. It then either
 * loads that entry's URL plus the setup page path, or starts the next screen and finishes. The
 * first call, made with isOpen false, mostly just loads the page, but some types redirect at once.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennevex.CommonDevice;
import com.zennevex.heater.HeaterInLanActivity;
import com.zennevex.heater.HeaterSgInLanActivity;
import com.zennevex.ifishtank.AddIFishTankActivity;
import com.zennevex.ifishtank.IFishTankInLanActivity;
import com.zennevex.ifishtank.R;
import com.zennevex.ipcamera.AddCameraActivity;
import com.zennevex.outlet.OutletInLanActivity;
import com.zennevex.oxygenpump.AddOxygenPumpHzActivity;
import com.zennevex.oxygenpump.OxygenPumpHjInLanActivity;
import com.zennevex.oxygenpump.OxygenPumpHzInLanActivity;
import com.zennevex.utils.ToastUtils;
import com.zennevex.waterpump.WaterPumpInLanActivity;
import com.zennevex.wavepump.WavePumpInLanActivity;
import com.daltenix.SharedPreferencesUtil;

import java.io.File;
import java.util.List;

public class AddDeviceActivity extends Activity{
    /**
     * Device type read from the intent. 0, which is also the default when the extra is absent, is
     * the aquarium, and startActivityById also handles 1 to 6, 22 and 55. Any other value matches
     * no case, so every button does nothing.
     */
    int type;
    WebView webView;
    /**
     * Devices parsed from the saved "All_dev_info" string. Only each entry's product id and URL
     * are read here. The field stays null until ViewInit parses it.
     */
    private List<CommonDevice> clist;

    public static Intent BuildIntent(Context context, String h5url){
        final Intent intent = new Intent(context, AddDeviceActivity.class);
        intent.putExtra("h5url",h5url);
        return intent;
    }

    /**
     * The key "dev_tpye" is spelled exactly as GetIntent reads it. Any other spelling would leave
     * type at its default of 0.
     */
    public static Intent BuildIntent(Context context, int type){
        final Intent intent = new Intent(context, AddDeviceActivity.class);
        intent.putExtra("dev_tpye",type);
        return intent;
    }

    private void GetIntent()
    {
        final Intent intent = getIntent();
        // A missing extra gives 0, so the screen falls back to the aquarium flow.
        type = intent.getIntExtra("dev_tpye",0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dev_h5);
        // GetIntent has to run before ViewInit, because ViewInit ends with a startActivityById
        // call that switches on type.
        GetIntent();
        ViewInit();
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.DevList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values of linkMode: 0 starts SmartLink, 1 starts AP link and -1 opens the help
                // page. Any other value, such as 3 here, opens the type's in-LAN screen when
                // isOpen is true.
                startActivityById(type,3,true);
            }
        });

        findViewById(R.id.BtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // linkMode 0 with isOpen true starts SmartLink for the matched type and finishes.
                // With no match nothing starts, except for the aquarium and Hz oxygen types, which
                // open their own add screens instead.
                startActivityById(type,0,true);
            }
        });
        findViewById(R.id.BtnApLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the Hz oxygen pump this only shows a toast saying AP mode is unavailable,
                // and the screen still finishes afterwards.
                startActivityById(type,1,true);
            }
        });
        findViewById(R.id.help_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isOpen false keeps this screen open: it reloads the setup page for the matched
                // entry and also opens the help page built from that entry's URL.
                startActivityById(type,-1,false);
            }
        });
        webView = (WebView)findViewById(R.id.add_dev_h5);
        webView.getSettings().setJavaScriptEnabled(true);
        // Colour 0 is fully transparent ARGB, so the layout behind the WebView shows until the
        // page paints.
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // The settings and the cache expiry check both run before the first loadUrl below. An
        // expired cache is therefore cleared before the page is requested.
        initWebView();
        longTimeQuest();

        // clist must be set before startActivityById, which iterates it on every call, including
        // the button handlers.
        clist = CommonDevice.getInstance().analytics(SharedPreferencesUtil.getString(this,"All_dev_info"));
        // With isOpen false and linkMode 0, a matching entry only gets its setup page loaded.
        // Camera types with an IpCameraHx entry redirect at once, as do aquarium and Hz oxygen
        // types with no matching entry. An empty clist skips every loop and leaves the page blank.
        startActivityById(type,0,false);
    }

    /**
     * Acts on the first clist entry whose product id matches the type; with no match, the aquarium
     * and the Hz oxygen pump go to their own add screens, other types do nothing. With isOpen true it starts the chosen screen and
     * finishes this one. With isOpen false it loads the page and, for linkMode -1, also opens help.
     */
    private void startActivityById(int type,int linkMode,boolean isOpen) {
        switch (type){
            case 0://fish de
                // Scans in list order; the break after the matched branch stops at the first entry
                // whose product id is Aquarium.
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("Aquarium")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,1));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,1);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(IFishTankInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {
                            // The setup path is appended directly to the entry's base URL, so that
                            // URL has to end with a slash for the two parts to join correctly.
                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                // String.replace swaps every occurrence of ifishtank in the base
                                // URL for test to build the help base. A URL without ifishtank is
                                // used unchanged.
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }else if (i == clist.size() - 1) {
                        startActivity(AddIFishTankActivity.BuildIntent(AddDeviceActivity.this));
                        finish();
                    }
                }
                break;
            case 1://cam
                // The camera case ignores linkMode and isOpen. A matching entry always opens the
                // add-camera screen and finishes, even on the initial call from ViewInit.
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("IpCameraHx")){
                        startActivity(AddCameraActivity.BuildIntent(AddDeviceActivity.this));
                        finish();
                        break;
                    }
                }
                break;
            case 2://heater
                // The heater, water pump, wave pump, Hj oxygen, outlet and HeaterSg cases follow
                // the aquarium pattern with their own product id and link code. They do nothing
                // when no entry matches.
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("Heater")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,5));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,5);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(HeaterInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {
                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 3://water pump
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("WaterPump")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,7));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,7);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(WaterPumpInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 4://wave pump
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("WavePump")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,9));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,9);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(WavePumpInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 5://oxygen
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("OxygenPumpHj")){
                        if (isOpen){
                            if (linkMode == 0){
                                // The Hj oxygen pump passes its product id to SmartLink along with
                                // code 8, and its AP link intent adds OxygenName "hj". The Hz case
                                // reuses code 8 with its own id.
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,8,"OxygenPumpHj"));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,8);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                intent.putExtra("OxygenName","hj");
                                startActivity(intent);
                            }else {
                                startActivity(OxygenPumpHjInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 6://outlet
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("Outlet")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,10));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,10);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(OutletInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 22://heater sg
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("HeaterSg")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,22));
                            }else if(linkMode == 1){
                                Intent intent = ApLinkActivity.BuildIntent(AddDeviceActivity.this,22);
                                intent.putExtra("h5url",clist.get(i).getUrl());
                                startActivity(intent);
                            }else {
                                startActivity(HeaterSgInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }
                }
                break;
            case 55://oxygen
                for (int i = 0; i< clist.size(); i++){
                    if (clist.get(i).getProductId().equals("OxygenPumpHz")){
                        if (isOpen){
                            if (linkMode == 0){
                                startActivity(SmartLinkActivity.BuildIntent(AddDeviceActivity.this,8,"OxygenPumpHz"));
                            }else if(linkMode == 1){
                                // The Hz pump has no AP link branch: linkMode 1 only shows a
                                // toast, and the finish below still closes this screen.
                                ToastUtils.showToast(AddDeviceActivity.this,"该设备无AP模式配网！");
                            }else {
                                startActivity(OxygenPumpHzInLanActivity.BuildIntent(AddDeviceActivity.this));
                            }
                            finish();
                        }else {

                            webView.loadUrl(clist.get(i).getUrl()+"wificonfig/smartlink/android/index.html");
                            if (linkMode == -1) {
                                String ur = clist.get(i).getUrl().replace("ifishtank", "test");
                                Log.d("--url", ur);
                                startActivity(H5Activity.BuildIntent(AddDeviceActivity.this, "使用帮助", ur + "help/android/list.html"));
                            }
                        }
                        break;
                    }else if (i == clist.size() - 1) {
                        startActivity(AddOxygenPumpHzActivity.BuildIntent(AddDeviceActivity.this));
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps an expiry time in epoch milliseconds under "web_timeout". An absent or empty value is
     * set to now plus 432000000 ms, which is 5 days. Once the clock passes the stored time, the
     * WebView cache is cleared and a new 5-day expiry is stored. A non-numeric stored value makes
     * Long.parseLong throw.
     */
    private void longTimeQuest(){
        String time_out = SharedPreferencesUtil.getString(this,"web_timeout");
        if (time_out != null && !time_out.equals("")){
            long now = System.currentTimeMillis();
            long ago = Long.parseLong(time_out);
            // For example, with 1000 stored and now at 2000, the time has expired. The cache is
            // cleared and the new expiry becomes about 2000 + 432000000.
            if (now > ago){
                clearWebViewCache();
                SharedPreferencesUtil.putString(this,"web_timeout",(System.currentTimeMillis()+432000000)+"");//5day
            }
            Log.d("--longtime","now == "+ now+";;ago == " + ago);
        }else {
            SharedPreferencesUtil.putString(this,"web_timeout",(System.currentTimeMillis()+432000000)+"");
            Log.d("--longtime","404 Not Found ");
        }
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled (true);
        webView.getSettings().setRenderPriority (android.webkit.WebSettings.RenderPriority.HIGH);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale, so pages
        // refresh only after longTimeQuest clears the cache.
        webView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.getSettings().setDomStorageEnabled(true);//DOM Storage
        webView.getSettings().setDatabaseEnabled(true);
        // Database and app cache storage share filesDir/webcache, the same directory that
        // clearWebViewCache deletes.
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("", "cacheDirPath="+cacheDirPath);
        webView.getSettings().setDatabasePath(cacheDirPath);

        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);

    }

    public void clearWebViewCache(){

        //清理Webview缓存数据库
        try {
            // deleteDatabase removes the named app database and returns false if it doesn't exist.
            // Exceptions are only printed, so the file cleanup below still runs.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        }catch (Exception el){
            el.printStackTrace();

        }

        //WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath()+"/webcache");
        Log.e("", "appCacheDir path="+appCacheDir.getAbsolutePath());

        // Second cache location, under the app's cache directory; it is deleted recursively just
        // like the first.
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath()+"/webviewCache");
        Log.e("", "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());
        //删除webview 缓存目录
        if(webviewCacheDir.exists()){
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存 缓存目录
        if(appCacheDir.exists()){
            deleteFile(appCacheDir);
        }
    }

    /**
     * Deletes a file, or a directory depth first. Children are deleted before the directory
     * itself, because File.delete fails on a non-empty directory. A missing path is only logged.
     */
    public void deleteFile( File file ){
        Log.i("", "delete file path=" + file.getAbsolutePath());
        if ( file.exists() ){
            if( file.isFile() ) {
                file.delete();
            } else if( file.isDirectory() ) {
                File files[] = file.listFiles();
                for( int i = 0; i < files.length; i++ ) {
                    this.deleteFile( files[i]);
                }
            }
            // Also runs for plain files. A second delete of an already removed file just returns
            // false.
            file.delete();
        } else{
            Log.e("", "delete file no exists " + file.getAbsolutePath());
        }
    }

}
