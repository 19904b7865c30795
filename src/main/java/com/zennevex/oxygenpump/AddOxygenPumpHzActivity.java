/*
 * Screen for adding an oxygen pump, with a back button, a button that opens the LAN device list
 * screen, and a next button that opens SmartLinkActivity. It also shows an animated GIF of the
 * smart-link mode. Each forward button starts the next screen and then finishes this one, so
 * pressing back there does not return here.
 */
package com.zennevex.oxygenpump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zennevex.activity.SmartLinkActivity;
import com.zennevex.ifishtank.R;

public class AddOxygenPumpHzActivity extends Activity {
    ImageView mIvSmartLinkMode;

    public static Intent BuildIntent(Context context) {
        Intent intent = new Intent(context, AddOxygenPumpHzActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_oxygenpumphz);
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
                Intent intent = OxygenPumpHzInLanActivity.BuildIntent(AddOxygenPumpHzActivity.this);
                startActivity(intent);
                // Finishing after startActivity takes this screen off the back stack once the LAN
                // list is open.
                finish();
            }
        });

        findViewById(R.id.BtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument 8 is handed unchanged to SmartLinkActivity.BuildIntent, and this
                // screen is finished afterwards just as on the device-list route.
                Intent intent = SmartLinkActivity.BuildIntent(AddOxygenPumpHzActivity.this, 8);
                startActivity(intent);
                finish();
            }
        });

        mIvSmartLinkMode = (ImageView) findViewById(R.id.IvSmartLinkMode);
        // asGif makes Glide play the drawable as an animation rather than a still frame.
        // DiskCacheStrategy.SOURCE caches the original resource data rather than the resized
        // result.
        Glide.with(this).load(R.drawable.oxygenpumphj_smartlink).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mIvSmartLinkMode);


    }

    private void GetIntent() {

    }
}
