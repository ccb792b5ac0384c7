/*
 * A lazily made singleton over the same preferences file as Utils, offering boolean and int reads
 * and writes.
 */
package com.valrivio.airtag.detector.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivio.airtag.detector.App;

/**
 * The app's preferences, the same ones that Utils reads and writes.
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil instance;
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance() {
        if (instance == null) {
            // Uses App.mContext, which is set in App.onCreate, so the first call must come after
            // that.
            instance = new SharedPreferencesUtil(App.mContext);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but later reads through this object see the new
        // value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
