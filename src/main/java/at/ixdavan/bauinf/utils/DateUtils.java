/*
 * Parses text against the date-time form first and the date-only form second, and accepts a form
 * only when it consumes the whole trimmed text. Formatting always writes the date-time form. Both
 * directions use the JVM's default time zone.
 */
package at.ixdavan.bauinf.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as configuration files and forms carry them: a date and time "2016-05-01T12:00:00", or
 * a date alone "2016-05-01".
 */
public final class DateUtils {
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /** The date written in the text in either form, or null when it is neither. */
    public static Date parseDate(String text) {
        if (text == null) {
            // Null text gives null rather than an exception.
            return null;
        }
        String t = text.trim();
        for (String pattern : new String[] {DATE_TIME_PATTERN, DATE_PATTERN}) {
            // A new formatter per attempt, since SimpleDateFormat keeps mutable state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects impossible values such as "2016-02-30" instead of rolling
            // them into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(t, position);
            // parse can succeed on a prefix and stop there. Requiring the position at the end
            // rejects trailing text such as "2016-05-01x", or a date-time text read by the
            // date-only pattern.
            if (date != null && position.getIndex() == t.length()) {
                return date;
            }
        }
        return null;
    }

    /** The date and time in the form that {@link #parseDate} reads. */
    public static String format(Date date) {
        // Always writes the date-time form, so a date-only value comes back with a time of
        // 00:00:00.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }
}
