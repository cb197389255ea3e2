/*
 * Stand-in for a part of Google Play services (com.google.android.gms), whose published client
 * library needs the Play services app on the device, a host these machines lack. Only the members
 * the app calls; location work is handed on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * How often and how accurately locations are wanted. High accuracy is served by the GPS provider,
 * any other priority by the network provider.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The platform providers take only one interval, so the fastest one is not used. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    /**
     * The library fuses sources at any priority; here the priority picks one platform provider,
     * and every priority but high accuracy gets the network one.
     */
    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
