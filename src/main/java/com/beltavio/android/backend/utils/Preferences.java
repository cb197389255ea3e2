/*
 * Wraps a SharedPreferences instance with string and boolean accessors that take either a raw key
 * or a Keys constant, which is turned into its enum name. Each write commits synchronously before
 * returning, and string writes and removals are logged.
 */
package com.beltavio.android.backend.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class Preferences {

    /**
     * The keys of the app's own preferences; each is stored under its name.
     */
    public enum Keys {
        LAST_USED_DATABASE_NAME,
        SHOW_ROUTE_ON_ALL_FLOORS,
        POSITION_RECEIVER_IP,
        HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE,
        ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP,
        HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED,
        STARTED_SENSOR_NAME,
        TERMS_OF_USE_ACCEPTED_BY_USER,
        SERVER_LOGIN,
        SERVER_PASSWORD
    }

    private static final String TAG = Preferences.class.getSimpleName();
    private final SharedPreferences preferences;

    public Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Enum keys resolve to their names, such as LAST_USED_DATABASE_NAME, so the String overloads
     * reach the same entries.
     */
    public boolean contains(Keys key) {
        return contains(key.toString());
    }

    public String getString(Keys key, String def) {
        return getString(key.toString(), def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(Keys key, String value) {
        putString(key.toString(), value);
    }

    public void putString(String key, String value) {
        // Checked before the write so the log line can tell an update from a first insert.
        final String opVerb = preferences.contains(key) ? "updated" : "inserted";
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
        Log.d(TAG, opVerb + " user preference: " + key + " -> '" + value + '\'');
    }

    public Boolean getBoolean(Keys key, Boolean def) {
        return getBoolean(key.toString(), def);
    }

    /**
     * The default is returned only when the key is absent; a present key returns its stored value,
     * so the false fallback is not reached for a stored boolean.
     */
    public Boolean getBoolean(String key, Boolean def) {
        if (preferences.contains(key))
            return preferences.getBoolean(key, false);
        return def;
    }

    public void putBoolean(Keys key, boolean value) {
        putBoolean(key.toString(), value);
    }

    public void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns whether the key existed; an absent key causes no edit and no commit.
     */
    public boolean remove(String key) {
        boolean existed = preferences.contains(key);
        if (existed) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
            Log.d(TAG, "deleted user preference for key: " + key);
        }
        else
            Log.d(TAG, "preference for key: " + key + " does NOT exist, delete action omitted.");
        return existed;
    }


}
