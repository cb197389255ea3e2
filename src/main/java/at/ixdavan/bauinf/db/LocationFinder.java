/*
 * Selects the locations for a screen through Location.query, which turns each row into a Location.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.util.ArrayList;
import java.util.List;

/** Finds the locations that screens show. */
public final class LocationFinder {

    private LocationFinder() {
    }

    /**
     * The locations of the screen in their order; for a null screen all locations by id. A screen
     * without a row shows none.
     */
    public static List<Location> findForScreen(ScreenProperties screen) {
        if (screen == null) {
            return Location.query("SELECT " + Location.COLUMNS + " FROM location ORDER BY id");
        }
        if (screen.getId() == null) {
            return new ArrayList<Location>();
        }
        // The join through screen_location orders by order_rank, with the location id breaking
        // ties; the listed columns match Location.COLUMNS, so the row constructor finds every name
        // it reads.
        return Location.query("SELECT l.id, l.name, l.description, l.type FROM location l "
                + "JOIN screen_location s ON s.location_id = l.id WHERE s.screen_id = ? "
                + "ORDER BY s.order_rank, l.id", screen.getId());
    }
}
