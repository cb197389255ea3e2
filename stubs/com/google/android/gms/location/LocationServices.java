/*
 * Stand-in for a part of Google Play services (com.google.android.gms), whose published client
 * library needs the Play services app on the device, a host these machines lack. Only the members
 * the app calls; location work is handed on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location and the location settings, both answered by the platform's LocationManager.
 */
public class LocationServices {
    /**
     * A plain Object rather than the library's Api, accepted and ignored by addApi.
     */
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        /**
         * @return the newest location that an enabled provider knows, or null
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location last = null;
            // Only enabled providers count, and the fix with the latest time wins, instead of the
            // library's fused location.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        /**
         * The listener gets the locations of the request's provider on the main looper; a listener
         * that already gets locations is moved to the new request.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Updates always arrive on the main looper, whereas the library delivers them on the
            // calling thread's looper.
            locationManager(client).requestLocationUpdates(request.getProvider(), request.getInterval(), 0,
                    platformListener, Looper.getMainLooper());
            listeners.put(listener, platformListener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                locationManager(client).removeUpdates(platformListener);
            }
        }
    }

    public static class SettingsApi {
        /**
         * Success when the providers of all requests are enabled; else the platform's location
         * settings screen is the resolution.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            boolean enabled = true;
            for (LocationRequest locationRequest : request.requests) {
                // This stub never answers SETTINGS_CHANGE_UNAVAILABLE as the library can; any
                // disabled provider gives RESOLUTION_REQUIRED.
                enabled &= manager.isProviderEnabled(locationRequest.getProvider());
            }
            Status status = enabled ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
        }
    }
}
