/*
 * Generic web screen. Callers build the Intent with BuildIntent, which stores the title and URL as
 * extras, and onCreate reads them back to set the title text and load the page.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zennevex.ifishtank.R;

/**
 * Shows a web page with a title, as DocActivity does for its fixed page; Back closes the screen.
 */
public class H5Activity extends Activity {

	WebView mWebView;

	/**
	 * The "Title" and "Url" extra keys are the only contract with onCreate and must match the keys
	 * read there.
	 */
	public static Intent BuildIntent(Context context, String title, String url) {
		Intent intent = new Intent(context, H5Activity.class);
		intent.putExtra("Title", title);
		intent.putExtra("Url", url);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h5_activity);
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.TvTitle)).setText(getIntent().getStringExtra("Title"));
		mWebView = (WebView) findViewById(R.id.WebView);
		// An empty WebViewClient makes link taps load inside this WebView rather than in an
		// outside browser.
		mWebView.setWebViewClient(new WebViewClient() {});
		// The page is loaded once; Back closes the screen instead of stepping back through the
		// page history.
		mWebView.loadUrl(getIntent().getStringExtra("Url"));
	}
}
