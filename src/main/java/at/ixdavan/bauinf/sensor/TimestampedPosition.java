/*
 * Holds an immutable time and local point, plus a geo point that is filled in after construction.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * A position at a time: the time in seconds, the point in local metres of the model shown (null
 * when none is shown) and the same point on the earth.
 */
public class TimestampedPosition {
    public final double time;
    public final Vector3D position;
    /**
     * Not final and not set by the constructor, so it stays null until setGeoPoint is called.
     */
    private GeoPoint geoPoint;

    public TimestampedPosition(double time, Vector3D position) {
        this.time = time;
        this.position = position;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }
}
