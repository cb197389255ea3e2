/*
 * Parses UUID text leniently, giving null for null or malformed input instead of throwing.
 */
package at.ixdavan.bauinf.utils;

import java.util.UUID;

public final class UuidUtils {

    private UuidUtils() {
    }

    /** The UUID written in the text, or null for null or text that is no UUID. */
    public static UUID parseUuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first; an IllegalArgumentException from
            // UUID.fromString becomes null.
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
