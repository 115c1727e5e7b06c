/*
 * A lazily created singleton over one private preferences file; reads return the given default for
 * a missing key.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across runs in the app's preferences, such as the time of the last init file
 * download per appId.
 */
public final class CacheStore {
    private static CacheStore instance;
    private final SharedPreferences preferences;

    private CacheStore(Context context) {
        preferences = context.getSharedPreferences("qn_sdk_cache", Context.MODE_PRIVATE);
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so an activity passed in is not held by the
            // singleton.
            instance = new CacheStore(context.getApplicationContext());
        }
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // apply writes to disk in the background; getLong in this process sees the new value at
        // once.
        preferences.edit().putLong(key, value).apply();
    }
}
