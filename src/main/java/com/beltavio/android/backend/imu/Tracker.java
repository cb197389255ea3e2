/*
 * Anchors relative integration positions to a start GeoPoint by offset: placed = start + (position
 * - origin) on each axis, where origin is the integration position current when the start was set.
 */
package com.beltavio.android.backend.imu;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * Places the positions of a foot-IMU integration (metres east, north and up from where it began)
 * on the earth: the start position is where the integration's latest position lies, and each
 * later one lies off it by the metres it moved.
 */
public class Tracker {
    private GeoPoint start;
    private RawPosition origin;
    private RawPosition last;

    /** From now on, the latest position lies at start. */
    public synchronized void setStartPosition(GeoPoint start) {
        this.start = start;
        // With no position yet, origin stays null and the next place call fills it.
        origin = last;
    }

    synchronized boolean hasStartPosition() {
        return start != null;
    }

    /** The position on the earth, or null while there is no start position. */
    synchronized GeoPoint place(RawPosition position) {
        if (start != null && origin == null) {
            // The start was set before the first position: the integration began at it.
            origin = new RawPosition(position.timestamp, 0, 0, position.z, position.aligned);
        }
        // Kept even without a start, so a start set later lines up with the newest position.
        last = position;
        if (start == null) {
            return null;
        }
        // Example: start (100, 200), origin (5, 3) and position (8, 7) give (103, 204) in the
        // start's zone.
        GeoPoint placed = new GeoPoint(start.getX() + position.x - origin.x, start.getY() + position.y - origin.y,
                start.getZone(), start.getZoneNumber());
        placed.setZ((start.hasZ() ? start.getZ() : 0) + position.z - origin.z);
        return placed;
    }

    synchronized void reset() {
        start = null;
        origin = null;
        last = null;
    }
}
