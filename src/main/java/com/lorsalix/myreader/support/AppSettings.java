package com.lorsalix.myreader.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.myreader.AppMain;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class AppSettings {
    private static AppSettings instance;
    private final Context app;
    private final SharedPreferences prefs;

    private AppSettings(Context ctx) {
        app = ctx;
        prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The settings of the running AppMain. */
    public static synchronized AppSettings getInstance() {
        if (instance == null || instance.app != AppMain.getInstance())
            instance = new AppSettings(AppMain.getInstance());
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setBoolean(String key, boolean v) {
        prefs.edit().putBoolean(key, v).apply();
    }

    public void setInt(String key, int v) {
        prefs.edit().putInt(key, v).apply();
    }

    public void setLong(String key, long v) {
        prefs.edit().putLong(key, v).apply();
    }

    public void setString(String key, String v) {
        prefs.edit().putString(key, v).apply();
    }
}
