/*
 * Holds the started flag shared by a SensorConnection and its tracking call, locked on itself.
 */
package com.beltavio.android.backend.utils;

public class TrackingState {
    final SensorConnection owner;
    public boolean started;

    public TrackingState(SensorConnection owner)
    {
        this.owner = owner;
        this.started = true;
    }
}
