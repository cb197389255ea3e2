/*
 * Keeps a process-wide registry of Settings2 sections by name and fills them from INI-style text.
 * getSettings creates sections lazily, so code that reads a section before any load gets an empty
 * section object, which load later fills in place; anyone holding that reference sees the loaded
 * values. load never clears a section, so repeated loads merge into the existing ones.
 */
package at.ixdavan.bauinf.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application's settings sections by name ("General" and others).
 */
public final class SettingsManager {
    private static final Map<String, Settings2> SECTIONS = new ConcurrentHashMap<String, Settings2>();

    private SettingsManager() {
    }

    /** The section of that name; an empty one is made when none exists yet. */
    public static Settings2 getSettings(String section) {
        Settings2 settings = SECTIONS.get(section);
        if (settings == null) {
            // putIfAbsent followed by a second get makes concurrent first calls for one name end
            // with the same instance; the object made by the thread that lost the race is
            // discarded.
            SECTIONS.putIfAbsent(section, new Settings2(section));
            settings = SECTIONS.get(section);
        }
        return settings;
    }

    /**
     * Reads settings text: "[Section]" starts a section, "key = value" sets a value in it
     * (values before the first section header go to "General"), and lines starting with '#' or
     * ';' are comments. A value read later replaces one read earlier, so a later file overrides.
     */
    public static void load(InputStream in) throws IOException {
        // The text is decoded as UTF-8 whatever the platform charset is; the stream is not closed
        // here, so closing it stays with the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Settings2 section = getSettings("General");
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // The name between the brackets is trimmed, so "[ Routes ]" selects the section
                // "Routes".
                section = getSettings(line.substring(1, line.length() - 1).trim());
                continue;
            }
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines that start with it, which would have an
            // empty key. Only the first '=' splits, so "a = b = c" gives key "a" and value "b =
            // c"; an empty value is stored as the empty string.
            if (eq > 0) {
                section.putString(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }
}
