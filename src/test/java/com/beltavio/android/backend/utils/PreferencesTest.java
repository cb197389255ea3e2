/*
 * Checks that Preferences returns the default for a key never stored, and that a value put under a
 * Keys constant can be read back with the constant's name as a plain string.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void keysAreStoredUnderTheirNamesAndMissingOnesGiveTheDefault() {
        Preferences prefs = new Preferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        // Fresh default preferences hold nothing under this key, so the given default "?" comes
        // back.
        assertEquals("?", prefs.getString(Preferences.Keys.POSITION_RECEIVER_IP, "?"));
        prefs.putString(Preferences.Keys.LAST_USED_DATABASE_NAME, "campus.h2.db");
        // The plain string "LAST_USED_DATABASE_NAME" finds the value, so keys are stored under
        // their constant names.
        assertEquals("campus.h2.db", prefs.getString("LAST_USED_DATABASE_NAME", null));
    }
}
