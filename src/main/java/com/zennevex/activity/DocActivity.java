/*
 * Shows the user agreement page in a WebView, with a Back button that closes the screen.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennevex.ifishtank.R;

public class DocActivity extends Activity {

	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_activity);
		ViewInit();
	}

	private void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebView = (WebView) findViewById(R.id.WebView);
		// Setting a WebViewClient keeps pages and links loading inside this WebView.
		mWebView.setWebViewClient(new WebViewClient() {});
		mWebView.loadUrl("http://app.example/doc/user_agreement.htm");
	}
}
