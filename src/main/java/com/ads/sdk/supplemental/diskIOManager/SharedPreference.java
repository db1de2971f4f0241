/*
 * Process-wide singleton that sends typed get and put calls to one of four private
 * SharedPreferences stores, chosen by PrefType. getInstance creates it lazily with double-checked
 * locking. init must then run before any accessor, because the store fields stay null until then.
 * Single puts save through apply, while edit and batchUpdate let callers group several changes.
 */
package com.ads.sdk.supplemental.diskIOManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

public class SharedPreference {

    /**
     * Volatile so that a thread seeing a non-null value also sees a fully constructed object under
     * double-checked locking.
     */
    private static volatile SharedPreference sharedPreferenceObj = null;
    private SharedPreferences  leaderboardPrefs = null;
    private SharedPreferences sharedPrefs = null;
    private SharedPreferences adsPrefs = null;
    private SharedPreferences adsCachingPrefs = null;

    public enum PrefType {
        SHARED,
        LEADERBOARD,
        ADS_CACHING,
        ADS
    }

    private SharedPreference() {}
    public static SharedPreference getInstance() {
        if (sharedPreferenceObj == null) {
            synchronized (SharedPreference.class) {
                if (sharedPreferenceObj == null) {
                    sharedPreferenceObj = new SharedPreference();
                }
            }
        }
        return sharedPreferenceObj;
    }
    /**
     * Each name is a separate preferences file private to the app. Calling init again just rebinds
     * the four fields.
     */
    public void init(Activity activity) {
        leaderboardPrefs = activity.getSharedPreferences("cgsdk_leaderboardPrefs", Context.MODE_PRIVATE);
        sharedPrefs = activity.getSharedPreferences("cgsdk_sharedPrefs", Context.MODE_PRIVATE);
        adsCachingPrefs = activity.getSharedPreferences("cgsdk_adsCachingPrefs", Context.MODE_PRIVATE);
        adsPrefs = activity.getSharedPreferences("cgsdk_adsPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for any store until init has run, so every accessor would then throw
     * NullPointerException.
     */
    private SharedPreferences getPrefs(PrefType prefType) {
        switch (prefType){
            case LEADERBOARD:
                return leaderboardPrefs;
            case SHARED:
                return sharedPrefs;
            case ADS_CACHING:
                return adsCachingPrefs;
            case ADS:
                return adsPrefs;
        }
        // Reachable only if a PrefType constant is added without a case here. A null prefType
        // throws NullPointerException at the switch instead.
        throw new IllegalArgumentException("Unknown PrefType");
    }

    public String getString(PrefType prefType, String key, String defaultValue) {
        return getPrefs(prefType).getString(key, defaultValue);
    }

    public int getInt(PrefType prefType, String key, int defaultValue) {
        return getPrefs(prefType).getInt(key, defaultValue);
    }

    public long getLong(PrefType prefType, String key, long defaultValue) {
        return getPrefs(prefType).getLong(key, defaultValue);
    }

    public boolean getBoolean(PrefType prefType, String key, boolean defaultValue) {
        return getPrefs(prefType).getBoolean(key, defaultValue);
    }

    public void putString(PrefType prefType, String key, String value) {
        // apply updates memory at once and writes to disk in the background, reporting no failure
        // to the caller.
        getPrefs(prefType).edit().putString(key, value).apply();
    }

    public void putInt(PrefType prefType, String key, int value) {
        getPrefs(prefType).edit().putInt(key, value).apply();
    }

    public void putLong(PrefType prefType, String key, long value) {
        getPrefs(prefType).edit().putLong(key, value).apply();
    }

    public void putBoolean(PrefType prefType, String key, boolean value) {
        getPrefs(prefType).edit().putBoolean(key, value).apply();
    }

    /**
     * Nothing is saved unless the caller later calls apply or commit on this editor.
     */
    public SharedPreferences.Editor edit(PrefType prefType) {
        return getPrefs(prefType).edit();
    }

    /**
     * All changes the action makes are applied together after it returns. If the action throws,
     * apply is never reached and none of them are saved.
     */
    public void batchUpdate(PrefType prefType, Consumer<SharedPreferences.Editor> action) {
        SharedPreferences.Editor editor = getPrefs(prefType).edit();
        action.accept(editor);
        editor.apply();
    }
}
