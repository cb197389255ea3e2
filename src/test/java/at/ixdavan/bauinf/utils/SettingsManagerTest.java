/*
 * Uses Robolectric so the raw configuration resources can be opened. The first test loads the
 * backend and then the frontend configuration, then a small INI-style stream whose values must
 * override earlier ones in the same section. The second test shows that getters fall back to their
 * default when a value is missing or cannot be parsed.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.beltavio.config.RawIds;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void shippedConfigurationLoadsAndLaterFilesOverride() throws Exception {
        SettingsManager.load(RuntimeEnvironment.getApplication().getResources().openRawResource(RawIds.backend_configuration));
        SettingsManager.load(RuntimeEnvironment.getApplication().getResources().openRawResource(RawIds.frontend_configuration));
        Settings2 general = SettingsManager.getSettings("General");
        assertEquals("beltavio", general.getString("db_file_name", "DB_NOT_DEFINED"));
        assertFalse(general.getBoolean("allow_ads", true));

        // Sections are in brackets, and lines starting with ';' are ignored as comments.
        SettingsManager.load(new ByteArrayInputStream(
                "[General]\nallow_ads = true\n; comment\n[Sensor]\nLOOK_AHEAD = 12\n".getBytes(StandardCharsets.UTF_8)));
        // general was fetched before this load yet sees the new value, so getSettings hands out an
        // object that later loads update.
        assertTrue(general.getBoolean("allow_ads", false));
        assertEquals(12, SettingsManager.getSettings("Sensor").get("LOOK_AHEAD", 20));
    }

    @Test
    public void missingOrUnreadableValuesGiveTheDefault() {
        Settings2 s = new Settings2("test");
        s.putString("speed", "fast");
        s.putString("flag", "maybe");
        // "fast" is not a number, so the default is returned.
        assertEquals(2.11, s.getDouble("speed", 2.11), 0);
        assertEquals(5, s.getInt("absent", 5));
        // "maybe" is not a boolean, so the default true comes back.
        assertTrue(s.get("flag", true));
        assertEquals("/tmp/x", s.getFile("dir", "/tmp/x").getPath());
    }
}
