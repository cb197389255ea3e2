/*
 * Wraps ScreenProperties to give a screen's category roots and to find the home screen or all
 * screens. A holder keeps no state beyond its properties. Equality follows the stored id, so two
 * holders built from separate loads of one row are equal and act as one key in maps and sets.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the app and its category trees. Holders of the same stored screen are equal.
 */
public class ScreenHolder {
    private final ScreenProperties properties;

    public ScreenHolder(ScreenProperties properties) {
        this.properties = properties;
    }

    /** The screen the app starts with: the first one marked as home, or null if none is. */
    public static ScreenHolder getHomeScreen() {
        // The value true binds to home = ?. Ordering by id picks the lowest-id home screen when
        // several are marked.
        List<ScreenProperties> home = ScreenProperties.query(
            "SELECT " + ScreenProperties.COLUMNS + " FROM screen WHERE home = ? ORDER BY id", true);
        return home.isEmpty() ? null : new ScreenHolder(home.get(0));
    }

    /** All stored screens by id. */
    public static List<ScreenHolder> getScreens() {
        List<ScreenHolder> ret = new ArrayList<ScreenHolder>();
        for (ScreenProperties properties : ScreenProperties.getAll()) {
            ret.add(new ScreenHolder(properties));
        }
        return ret;
    }

    public ScreenProperties getProperties() {
        return properties;
    }

    /** Null for a screen that is not stored. */
    public Integer getId() {
        return properties.getId();
    }

    /** The root of the topology categories the screen shows, or null. */
    public PoiCategory getPrimaryCategory() {
        return PoiCategory.getById(properties.getPrimaryCategoryId());
    }

    /** The root of the OOI categories the screen shows, or null. */
    public PoiCategory getSecondaryCategory() {
        return PoiCategory.getById(properties.getSecondaryCategoryId());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScreenHolder)) {
            return false;
        }
        ScreenHolder other = (ScreenHolder) o;
        // An unstored screen has no id, so it equals only a holder of the very same properties
        // object.
        return getId() == null ? properties == other.properties : getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash for stored screens, and the identity hash of the
        // properties otherwise.
        return getId() == null ? System.identityHashCode(properties) : getId().hashCode();
    }
}
