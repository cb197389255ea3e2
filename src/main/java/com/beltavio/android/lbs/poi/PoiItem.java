/*
 * Wraps one POI so that POILayer can read its position and name when it draws.
 */
package com.beltavio.android.lbs.poi;

import at.ixdavan.bauinf.db.POI;

/**
 * A POI as the map's POI layer shows it.
 */
public class PoiItem {
    private final POI poi;

    public PoiItem(POI poi) {
        this.poi = poi;
    }

    public POI getPoi() {
        return poi;
    }
}
