/*
 * Stand-in for a part of Google Play services (com.google.android.gms), whose published client
 * library needs the Play services app on the device, a host these machines lack. Only the members
 * the app calls; location work is handed on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
