/*
 * An immutable latitude and longitude pair copied from a GeoPoint. Because the constructor is
 * private, build is the only way to make one.
 */
package com.beltavio.android.backend.views.layers.interaction;

import at.ixdavan.bauinf.utils.GeoPoint;

/** A place that any maps app can show: its latitude and longitude (WGS84). */
public class AnyMapPoint {
    public final double latitude;
    public final double longitude;

    private AnyMapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static AnyMapPoint build(GeoPoint point) {
        return new AnyMapPoint(point.getLatitude(), point.getLongitude());
    }
}
