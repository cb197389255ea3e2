/*
 * Collects field values with append and joins them in build into one text with separators, never
 * longer than maxLength. append prepares each value once (null becomes empty, separators are
 * replaced, the value is cut to its own limit) and stores it in fields. build works on a copy, so
 * it can be called again and more fields can still be appended after it. With keepFieldCount the
 * excess is first taken from field contents, last field first, and only then is the end cut;
 * without it, the end cut alone may cut through separators and drop trailing fields.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a text of fields joined by a separator, for a receiver that splits it again: a field
 * value is cut to its own limit, and the whole text is kept within a maximum length.
 */
public class SeparatedTextBuilder {
    private final String separator;
    private final int maxLength;
    private final String separatorReplacement;
    private final boolean leadingSeparator;
    private final boolean replaceSeparators;
    private final boolean keepFieldCount;
    private final List<String> fields = new ArrayList<String>();

    /**
     * @param separator            put between two fields
     * @param maxLength            the longest text that {@link #build()} returns
     * @param separatorReplacement put in place of a separator inside a value
     * @param leadingSeparator     whether the text starts with a separator
     * @param replaceSeparators    whether separators inside values are replaced
     * @param keepFieldCount       whether fields cut off at the end of a too long text keep their
     *                             separators, so the receiver still counts every field
     */
    public SeparatedTextBuilder(String separator, int maxLength, String separatorReplacement,
                                boolean leadingSeparator, boolean replaceSeparators, boolean keepFieldCount) {
        this.separator = separator;
        this.maxLength = maxLength;
        this.separatorReplacement = separatorReplacement;
        this.leadingSeparator = leadingSeparator;
        this.replaceSeparators = replaceSeparators;
        this.keepFieldCount = keepFieldCount;
    }

    /** Adds a field; null gives an empty one. */
    public SeparatedTextBuilder append(String value) {
        return append(value, Integer.MAX_VALUE);
    }

    /** Adds a field cut to at most maxFieldLength characters. */
    public SeparatedTextBuilder append(String value, int maxFieldLength) {
        String v = value != null ? value : "";
        // The empty-separator check matters: String.replace with an empty target would put the
        // replacement between every character of the value.
        if (replaceSeparators && !separator.isEmpty()) {
            v = v.replace(separator, separatorReplacement);
        }
        // The per-field cut happens after replacement, so a replacement longer than the separator
        // can push a value over maxFieldLength and then get cut; a negative maxFieldLength makes
        // substring throw.
        fields.add(v.length() > maxFieldLength ? v.substring(0, maxFieldLength) : v);
        return this;
    }

    /**
     * The fields joined. A too long text is cut at its end; with keepFieldCount the cut takes
     * characters from the last fields backwards and leaves every separator.
     */
    public String build() {
        List<String> parts = new ArrayList<String>(fields);
        if (keepFieldCount) {
            // Example with separator ",", maxLength 6 and fields "abc", "de", "f": the joined
            // "abc,de,f" has length 8, so excess is 2; "f" keeps max(0, 1-2) = 0 characters and
            // excess drops to 1; "de" keeps 1; the result is "abc,d," of length 6 with all three
            // fields still present.
            int excess = join(parts).length() - maxLength;
            for (int i = parts.size() - 1; i >= 0 && excess > 0; i--) {
                String part = parts.get(i);
                int keep = Math.max(0, part.length() - excess);
                excess -= part.length() - keep;
                parts.set(i, part.substring(0, keep));
            }
        }
        String text = join(parts);
        // The end cut is still needed with keepFieldCount when the separators alone, including a
        // leading one, exceed maxLength, because emptied fields cannot shrink them further.
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    private String join(List<String> parts) {
        // The leading separator is added even when there are no fields, so an empty builder with
        // leadingSeparator yields just the separator.
        StringBuilder text = new StringBuilder(leadingSeparator ? separator : "");
        for (int i = 0; i < parts.size(); i++) {
            text.append(i > 0 ? separator : "").append(parts.get(i));
        }
        return text.toString();
    }
}
