/*
 * Starting screen for adding a fish tank. It offers three routes: browse devices already on the
 * LAN, SmartLink setup, or AP-link setup. It also shows an animated illustration of SmartLink
 * mode. Each route starts the next activity and finishes this one, so pressing Back from there
 * skips this screen.
 */
package com.zennevex.ifishtank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zennevex.activity.ApLinkActivity;
import com.zennevex.activity.SmartLinkActivity;

public class AddIFishTankActivity extends Activity{
    ImageView   mIvSmartLinkMode;

    public static Intent BuildIntent(Context Ctx) {
        Intent Int = new Intent(Ctx, AddIFishTankActivity.class);
        return Int;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ifishtank);
        // GetIntent reads nothing, which matches BuildIntent putting no extras into the intent.
        GetIntent();
        ViewInit();
    }

    private void ViewInit() {
        this.findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddIFishTankActivity.this.finish();
            }
        });

        this.findViewById(R.id.DevList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Int = IFishTankInLanActivity.BuildIntent(AddIFishTankActivity.this);
                startActivity(Int);
                // Finishing here takes this screen out of the back stack, so returning from the
                // LAN list does not land on it.
                finish();
            }
        });

        this.findViewById(R.id.BtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Int = SmartLinkActivity.BuildIntent(AddIFishTankActivity.this, 1);
                startActivity(Int);
                AddIFishTankActivity.this.finish();
            }
        });

        this.findViewById(R.id.BtnApLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Int = ApLinkActivity.BuildIntent(AddIFishTankActivity.this, 1);
                startActivity(Int);
                AddIFishTankActivity.this.finish();
            }
        });

        mIvSmartLinkMode = (ImageView) findViewById(R.id.IvSmartLinkMode);
        // asGif makes Glide play the drawable as an animation. DiskCacheStrategy.SOURCE caches the
        // source data on disk rather than the transformed result.
        Glide.with(this)
                .load(R.drawable.ifishtank_x1_smartlink)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mIvSmartLinkMode);
    }

    private void GetIntent() {
    }
}
