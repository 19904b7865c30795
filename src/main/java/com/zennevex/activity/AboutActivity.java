/*
 * Static about screen wired in onCreate. Back finishes it, and the agreement text starts
 * DocActivity on top, so leaving DocActivity returns here.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennevex.ifishtank.R;

/**
 * About page: the app's name and version, and the user agreement (DocActivity).
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must have the Back, TvAgreement and TvVersion ids, or the lookups below
		// return null and onCreate throws.
		setContentView(R.layout.about_activity);
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.TvAgreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, DocActivity.class));
			}
		});
		((TextView) findViewById(R.id.TvVersion)).setText(getString(R.string.app_name) + " " + IFishTankApp.APP_VER_NAME);
	}
}
