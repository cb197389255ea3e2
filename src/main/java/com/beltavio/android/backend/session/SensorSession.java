package com.beltavio.android.backend.session;

import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * A positioning run, as the sensor access is given it when tracking or manual positioning
 * starts: it is told of each position of the run and of the run's end.
 */
public interface SensorSession {

    /** A new position of the run, with the run's start position. */
    void onPosition(GeoPoint position, GeoPoint startPosition);

    /** The run has ended. */
    void stop();
}
