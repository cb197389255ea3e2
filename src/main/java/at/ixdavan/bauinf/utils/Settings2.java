/*
 * Adds getters named after each type that pass straight to the overloaded get of Settings, so
 * reads through them follow the same default rules.
 */
package at.ixdavan.bauinf.utils;

import java.io.File;

/**
 * Settings with a named getter for each value type.
 */
public class Settings2 extends Settings {

    public Settings2(String name) {
        super(name);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return get(key, defaultValue);
    }

    /** The value as a file path; the default is a path too. */
    public File getFile(String key, String defaultPath) {
        // A missing key gives new File(defaultPath); with a null defaultPath as well, the File
        // constructor throws NullPointerException.
        return new File(get(key, defaultPath));
    }
}
