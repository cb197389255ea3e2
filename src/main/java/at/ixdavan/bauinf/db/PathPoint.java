/*
 * Holds one path point: its local x, y and z in metres, fixed at construction, and the geo point
 * that Path.findFrom derived from them through the location's mapping.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.GeoPoint;

/** A point of a path: local metres of its location and the geo point there. */
public class PathPoint {
    private final double x;
    private final double y;
    private final double z;
    private final GeoPoint location;

    public PathPoint(double x, double y, double z, GeoPoint location) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.location = location;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Null where the location has no mapping. */
    public GeoPoint getLocation() {
        return location;
    }
}
