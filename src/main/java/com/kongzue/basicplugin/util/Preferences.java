/*
 * The app's key/value preferences, kept in SharedPreferences. Each group argument ("user",
 * "cache") is its own preferences file; a missing string reads as "" and a missing int as 0, and
 * clearing a group empties its whole file.
 */
package com.kongzue.basicplugin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static Preferences instance;

    private Preferences() {
    }

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    private SharedPreferences group(Context context, String group) {
        return context.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String group, String key) {
        return group(context, group).getString(key, "");
    }

    public void setString(Context context, String group, String key, String value) {
        group(context, group).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String group, String key) {
        return group(context, group).getInt(key, 0);
    }

    public void setInt(Context context, String group, String key, int value) {
        group(context, group).edit().putInt(key, value).apply();
    }

    public void clear(Context context, String group) {
        group(context, group).edit().clear().apply();
    }
}
