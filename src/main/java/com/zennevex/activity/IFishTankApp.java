package com.zennevex.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daltenix.Account.UserInfo;
import com.daltenix.LSIotApi;

/**
 * The Application: keeps the app context and version for the rest of the code and gives
 * UserInfo its Context, and starts the messaging to devices.
 */
public class IFishTankApp extends Application {
    public static Context mContext;
    public static String APP_VER_CODE = "";
    public static String APP_VER_NAME = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VER_CODE = "" + info.versionCode;
            APP_VER_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserInfo.getInstance().Init(this);
        // Before any device API: their constructors register with LSIotApi.
        LSIotApi.Init(this);
    }
}
