/*
 * Loads a POI's items once, on the first getItems call, through the subclass's loadItems. Later
 * calls return the same list.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.List;

/** The items of one POI, loaded when first asked for. */
public abstract class PoiListBase<T> {
    private final POI poi;
    private List<T> items = null;

    protected PoiListBase(POI poi) {
        this.poi = poi;
    }

    protected abstract List<T> loadItems(POI poi);

    public synchronized List<T> getItems() {
        // A null result is not remembered, so loadItems runs again on the next call.
        if (items == null) {
            items = loadItems(poi);
        }
        return items;
    }
}
