/*
 * Unpacks a positional argument array and forwards a position change to a single PositionListener.
 */
package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.EventDispatcher;
import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * Expects parameters in the order (SensorStatusEvent, BELTAVIOSensorAccess, GeoPoint). Only
 * POSITION_CHANGED is dispatched; any other event throws IllegalArgumentException.
 */
class SensorStatusDispatcher implements EventDispatcher<PositionListener> {

    @Override
    public void dispatch(PositionListener listener, Object... parameters) {
        // The assert only runs when assertions are enabled. Without them, a short array fails at
        // the reads below and a wrongly typed argument throws ClassCastException; a null event
        // throws NullPointerException at the switch.
        assert parameters.length == 3;
        final BELTAVIOSensorAccess.SensorStatusEvent event = (BELTAVIOSensorAccess.SensorStatusEvent) parameters[0];
        final BELTAVIOSensorAccess source = (BELTAVIOSensorAccess) parameters[1];
        final GeoPoint point = (GeoPoint) parameters[2];

        switch (event) {
            case POSITION_CHANGED:
                listener.onPositionChanged(source, point);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

}
