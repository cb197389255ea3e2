/*
 * Stand-in for a part of Google Play services (com.google.android.gms), whose published client
 * library needs the Play services app on the device, a host these machines lack. Only the members
 * the app calls; location work is handed on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
