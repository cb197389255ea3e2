/*
 * Turns stored setting text into typed values, returning null rather than throwing when the text
 * fits none of the known forms.
 */
package at.ixdavan.bauinf.utils;

/**
 * Conversions of stored text values.
 */
public final class StringConversions {

    private StringConversions() {
    }

    /** "true"/"yes"/"1" and "false"/"no"/"0" in any case; null for anything else. */
    public static Boolean toBoolean(String text) {
        if (text == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "TRUE" still
        // matches where locale rules change the letter I.
        String t = text.trim().toLowerCase(java.util.Locale.ROOT);
        if (t.equals("true") || t.equals("yes") || t.equals("1")) {
            return Boolean.TRUE;
        }
        if (t.equals("false") || t.equals("no") || t.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }
}
