/*
 * Every call goes through prefs(), which fetches the private "hdplayer_setting" file afresh, so
 * callers pass plain string keys, their own or a key constant's getName().
 */
package com.syrafen.hdplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;

/**
 * The app's saved settings, one shared instance over the application's SharedPreferences.
 */
public class DefaultSetting {
    private static final String PREFS_NAME = "hdplayer_setting";
    private static DefaultSetting instance;

    /**
     * Keys with a fixed stored name.
     */
    public enum key {
        /**
         * The enum's only key; since its stored name comes from Constants, saving under that
         * constant or under key.volume.getName() addresses the same entry.
         */
        volume(Constants.KEY_SharedVolume);

        private final String storedName;

        key(String name) {
            this.storedName = name;
        }

        public String getName() {
            return storedName;
        }
    }

    private DefaultSetting() {
    }

    /**
     * Synchronized so two threads calling first still share one lazily created instance.
     */
    public static synchronized DefaultSetting sharedSetting() {
        if (instance == null)
            instance = new DefaultSetting();
        return instance;
    }

    /**
     * Looked up on each use, so it always belongs to the running application.
     */
    private SharedPreferences prefs() {
        return HDPlayerApplication.sharedApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each reader returns defValue when the key is absent; a key stored with another type makes
     * the SharedPreferences getter throw ClassCastException.
     */
    public int readInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public long readLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String readString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public boolean readBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * apply() updates the in-memory copy at once, so a read right after sees the value, while the
     * disk write happens later with no result reported.
     */
    public void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void saveLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
