/*
 * Finds the first entry whose key matches and parses its comma-separated numbers into a GeoPoint,
 * giving null for any missing or malformed entry.
 */
package com.beltavio.android.backend.util;

import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * Reads the positions of a scanned code. The code's text holds entries separated by ';', each
 * a key, '=', then latitude and longitude in degrees and an optional height in metres, separated
 * by ',': the key "start" gives the position where the scanner stands, "end" a second position
 * that gives the direction from the start. Example:
 * {@code start=48.2080,16.3730,0;end=48.2081,16.3735,0}. A missing height is 0.
 */
public final class QrCodeParser {
    private QrCodeParser() {
    }

    /** The start position, or null if the text has none. */
    public static GeoPoint parseStartPosition(String text) {
        return parse(text, "start");
    }

    /** The end position, or null if the text has none. */
    public static GeoPoint parseEndPosition(String text) {
        return parse(text, "end");
    }

    private static GeoPoint parse(String text, String key) {
        // Null text yields no entries, and so null.
        for (String entry : text == null ? new String[0] : text.split(";")) {
            // The limit of 2 keeps any further '=' in the value; keys are trimmed and compared
            // ignoring case.
            String[] kv = entry.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                String[] v = kv[1].split(",");
                try {
                    // Fewer than two numbers, or one that can't be parsed, throws and gives null.
                    // A matching entry ends the search, so a later duplicate key is never read.
                    // Example: "start=48.2,16.3" gives height 0.
                    GeoPoint point = new GeoPoint(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()));
                    point.setZ(v.length > 2 ? Double.parseDouble(v[2].trim()) : 0);
                    return point;
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
