package com.daltenix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store: one private SharedPreferences file for every key
 * (user records, device records, login token, cache timers).
 */
public class SharedPreferencesUtil {
	private static final String FILE_NAME = "IFishTank";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean putString(Context context, String key, String value) {
		return getPrefs(context).edit().putString(key, value).commit();
	}

	// "" when the key is absent.
	public static String getString(Context context, String key) {
		return getString(context, key, "");
	}

	public static String getString(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}
}
