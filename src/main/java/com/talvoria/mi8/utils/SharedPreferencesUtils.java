/*
 * Wraps the private preferences file named by `name` behind a lazily created singleton. It saves
 * login details and typed key-value pairs, reads them back by the type of a default, and can wipe
 * the file. Every write goes through `apply()`, which commits in memory at once and writes to disk
 * in the background.
 */
package com.talvoria.mi8.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class SharedPreferencesUtils {
    private static SharedPreferencesUtils instance;

    public static final String name = "mi8";

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static SharedPreferencesUtils getInstance() {
        if (instance == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (instance == null)
                    instance = new SharedPreferencesUtils();
            }
        }
        return instance;
    }

    /**
     * Writes four keys in one batch, so the values are committed together. A later
     * `getValue(context, "autoLogin", false)` reads the stored flag back.
     */
    public void savePassword(Context context, String custom, String username, String password, boolean autoLogin) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString("custom", custom);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putBoolean("autoLogin", autoLogin);
        editor.apply();
    }

    /**
     * set key-value data; only String, Integer, Long, Boolean and Float values are stored
     */
    public <V> void setValue(Context context, @NonNull String key, V value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // The runtime type of `value` picks the typed setter. A null or unsupported value matches
        // no branch, so `apply()` commits an empty edit.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.apply();
    }

    /**
     * get SharedPreferences data
     */
    public <V> V getValue(Context context, @NonNull String key, V defaultValue) {
        V value;
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The default's runtime type picks the getter. With a null default, no branch matches and
        // null is returned without reading. If the key holds a different type, the typed getter
        // throws a `ClassCastException`.
        value = defaultValue;
        if (value instanceof String) {
            value = (V) preferences.getString(key, (String) defaultValue);
        } else if (value instanceof Integer) {
            value = (V) Integer.valueOf(preferences.getInt(key, (Integer) defaultValue));
        } else if (value instanceof Long) {
            value = (V) Long.valueOf(preferences.getLong(key, (Long) defaultValue));
        } else if (value instanceof Boolean) {
            value = (V) Boolean.valueOf(preferences.getBoolean(key, (Boolean) defaultValue));
        } else if (value instanceof Float) {
            value = (V) Float.valueOf(preferences.getFloat(key, (Float) defaultValue));
        }

        return value;
    }

    /**
     * clear data with SharedPreferences
     */
    public void clearData(Context context) {
        // Removes every key in this file, including the saved login fields.
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

}
