/*
 * Shows a fixed calculator web page in a WebView, using the same cache setup as the add-device
 * screen. The back key steps through the page history before it closes the activity. onCreate
 * inflates the layout, and initView wires the back button, configures the WebView and loads the
 * page.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennevex.ifishtank.R;

public class CalculatorActivity extends Activity {
    WebView webView;
    private final static String url = "http://h5.example/app/ifishtank/counter/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        initView();
    }

    private void initView(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Keeps link navigation inside this WebView, which builds the history that onKeyDown goes
        // back through.
        webView.setWebViewClient(new WebViewClient());

        initWebView();
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the previous page while history exists. On the first page the check
        // fails and the key falls through, closing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled (true);
        webView.getSettings().setRenderPriority (android.webkit.WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.getSettings().setDomStorageEnabled(true);//DOM Storage
        webView.getSettings().setDatabaseEnabled(true);
        // Points database and app cache storage at filesDir/webcache, the directory that the
        // add-device screen's clearWebViewCache deletes.
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("", "cacheDirPath="+cacheDirPath);
        webView.getSettings().setDatabasePath(cacheDirPath);

        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);

    }

}
