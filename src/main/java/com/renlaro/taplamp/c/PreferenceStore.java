/*
 * Thin wrapper over the private SharedPreferences file named by prefsName. Getters pass their
 * default straight through, and each put writes and saves a single key at once.
 */
package com.renlaro.taplamp.c;

import android.content.Context;
import android.content.SharedPreferences;

//Helper class for Shared Preferences
public class PreferenceStore {
    private static PreferenceStore instance = null;
    private SharedPreferences prefs = null;
    private Context context = null;
    private String prefsName = "Arise_tap_lamp";

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call and overwrites the static field, so each caller gets a
     * fresh object over the same preferences file.
     */
    public static PreferenceStore getInstance(Context context) {
        instance = new PreferenceStore(context);
        return instance;
    }

    public float getFloat(String name, float defaultVal) {
        return prefs.getFloat(name, defaultVal);
    }

    public int getInt(String name, int defaultVal) {
        return prefs.getInt(name, defaultVal);
    }

    /**
     * The setters take the value first and the key second, which is the reverse of the getters'
     * argument order.
     */
    public void putFloat(float value, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(name, value);
        editor.apply();
        editor.commit();
        editor.clear();
    }

    public void putInt(int value, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
        editor.commit();
        editor.clear();
    }

    public void putBoolean(boolean value, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
        editor.commit();
        editor.clear();
    }


    public boolean getBoolean(String name, boolean defaultvalue) {
        return prefs.getBoolean(name, defaultvalue);
    }
}
