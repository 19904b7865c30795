/*
 * Asks whether alarm pushes should go to the user's phone, and is opened through BuildIntent,
 * whose "Uid" extra onCreate reads back before wiring the buttons. Every button ends by starting
 * MainActivity and finishing this screen. Only the set-phone button first sends a SetParam command
 * whose first Tel entry is UserInfo's mUser value.
 */
package com.zennevex.ifishtank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zennevex.activity.MainActivity;
import com.daltenix.Account.UserInfo;
import com.daltenix.IFishTank.IFishTankApi;

public class NeedPushToPhoneActivity extends Activity {
    /**
     * Device id from the "Uid" extra; it is the target of the SetParam call.
     */
    private String mUid;

    private class OnClickNotSetListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(NeedPushToPhoneActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private class OnClickSetPhoneListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            IFishTankApi.MsgSetParamCmd paramCmd = new IFishTankApi.MsgSetParamCmd();
            String phone = UserInfo.getInstance().mUser;

            // Only the first of the four push numbers is set; the rest stay unset
            String[] telList = new String[4];
            telList[0] = phone;
            paramCmd.Tel = telList;
            // The result is ignored and navigation follows at once, so the screen closes whether
            // or not the device accepts the number.
            IFishTankApi.getInstance().SetParam(mUid, paramCmd, new IFishTankApi.SetParamRsp() {
                @Override
                public void OnResult(String uid, int ErrorNumber) {

                }
            });
            Intent intent = new Intent(NeedPushToPhoneActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }


    public static Intent BuildIntent(Context context, String user){
        Intent intent = new Intent(context, NeedPushToPhoneActivity.class);
        // The key must match the one GetIntent reads, or mUid ends up null.
        intent.putExtra("Uid", user);
        return intent;
    }
    private void GetIntent(){
        Intent intent = getIntent();
        mUid = intent.getStringExtra("Uid");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_push_to_phone);
        GetIntent();
        ViewInit();
    }

    private void ViewInit(){
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NeedPushToPhoneActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.to_set_push_phone_btn).setOnClickListener(new OnClickSetPhoneListener());
        findViewById(R.id.not_push_phone_btn).setOnClickListener(new OnClickNotSetListener());
    }
}
