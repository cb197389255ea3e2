/*
 * Sorts id-to-text results for display by copying them into a TreeSet ordered by BY_TEXT.
 */
package at.ixdavan.bauinf.db;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Helpers for showing search results. */
public final class SearchResultUtils {

    /** By text ignoring case, a missing text first, then by id. */
    private static final Comparator<Map.Entry<Integer, String>> BY_TEXT =
        Comparator.comparing((Map.Entry<Integer, String> e) -> e.getValue() == null ? "" : e.getValue(),
            String.CASE_INSENSITIVE_ORDER).thenComparing(Map.Entry::getKey);

    private SearchResultUtils() {
    }

    /** The results (id to text) sorted by their text, ignoring case, then by id. */
    public static Set<Map.Entry<Integer, String>> toEntrySet(Map<Integer, String> results) {
        Set<Map.Entry<Integer, String>> ret = new TreeSet<Map.Entry<Integer, String>>(BY_TEXT);
        ret.addAll(results.entrySet());
        return ret;
    }
}
