package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * SensorStatusDispatcher calls this for each POSITION_CHANGED event, passing the sensor and its
 * new point.
 */
public interface PositionListener {

    /**
     * A new sensor position has been obtained.
     * @param source the sensor which has been updated.
     * @param pose the new position
     */
    public void onPositionChanged(BELTAVIOSensorAccess source, GeoPoint pose);
}
