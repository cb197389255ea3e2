/*
 * Stores one named section's raw text values in a concurrent map and converts them on every read.
 * The typed getters return the default when the key is absent or the text does not parse, so
 * callers never see a parse error. Values are never stored as null: putString with null removes
 * the key instead.
 */
package at.ixdavan.bauinf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named section of settings: text values by key, read as typed values with a default that
 * stands in for a missing or unreadable value.
 */
public class Settings {
    private final String name;
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public Settings(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public double get(String key, double defaultValue) {
        try {
            // For a missing key values.get returns null and trim throws NullPointerException; the
            // RuntimeException catch turns that into the default, just as it does
            // NumberFormatException. Text " 9.5 " is trimmed and gives 9.5.
            return Double.parseDouble(values.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public int get(String key, int defaultValue) {
        try {
            return Integer.parseInt(values.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public boolean get(String key, boolean defaultValue) {
        // Text that toBoolean does not recognise, such as "maybe", converts to null and so yields
        // the default.
        Boolean value = StringConversions.toBoolean(values.get(key));
        return value != null ? value : defaultValue;
    }
}
