/*
 * Holds the search text and three maps for matching locations, pictures and maps keyed by id. The
 * maps are returned as they are, so callers can fill them, and LinkedHashMap keeps the order
 * entries are added.
 */
package at.ixdavan.bauinf.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text search over the locations, pictures and maps (CadmsDB.search) and its results by id. The
 * text matches a name or description that contains it, ignoring case; "*" stands for any text.
 */
public class SearchQuery {
    /**
     * The default "*" becomes the pattern %%%, which matches every text.
     */
    private String searchText = "*";
    private final Map<Integer, Location> locationResults = new LinkedHashMap<Integer, Location>();
    private final Map<Integer, PictureInfo> pictureResults = new LinkedHashMap<Integer, PictureInfo>();
    private final Map<Integer, MapInfo> mapResults = new LinkedHashMap<Integer, MapInfo>();

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public Map<Integer, Location> getLocationResults() {
        return locationResults;
    }

    public Map<Integer, PictureInfo> getPictureResults() {
        return pictureResults;
    }

    public Map<Integer, MapInfo> getMapResults() {
        return mapResults;
    }

    /** The LIKE pattern of the text, lower case, with '\' as escape character. */
    String toLikePattern() {
        // Wrapping in % lets the text occur anywhere: "a*b_" gives %a%b\_%, with the _ escaped so
        // that it matches only itself.
        StringBuilder sb = new StringBuilder("%");
        for (char c : searchText.toLowerCase().toCharArray()) {
            if (c == '*') {
                sb.append('%');
            } else {
                if (c == '%' || c == '_' || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.append('%').toString();
    }
}
