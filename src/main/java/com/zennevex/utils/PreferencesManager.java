/*
 * One shared instance wraps the private preferences file named by FILE_NAME. getInstance builds it
 * on the first call and returns that same object afterwards, so the context passed to any later
 * call is ignored.
 */
package com.zennevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings (last signed-in user, last version check), kept apart from the
 * records in com.daltenix.SharedPreferencesUtil.
 */
public class PreferencesManager {
    private static final String FILE_NAME = "Preferences";
    private static PreferencesManager instance;
    private SharedPreferences mPrefs;

    private PreferencesManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the activity that first asked for it.
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    public String getStringValue(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void setStringValue(String key, String value) {
        // commit writes synchronously, so the value is stored before this returns; callers on the
        // main thread wait for the disk write.
        mPrefs.edit().putString(key, value).commit();
    }
}
