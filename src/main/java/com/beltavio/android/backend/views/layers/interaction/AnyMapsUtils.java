/*
 * Both overloads go through AppUtils. With one point it opens a maps location; with two it builds
 * a Google Maps directions URL and opens that.
 */
package com.beltavio.android.backend.views.layers.interaction;

import com.beltavio.android.backend.utils.AppUtils;

/** Hands a place or a route on to a maps app, or to the browser where there is none. */
public final class AnyMapsUtils {
    private AnyMapsUtils() {
    }

    /** Opens the maps at the destination. */
    public static void navToAnyMapInGoogleMaps(AnyMapPoint destination) {
        AppUtils.openMapsLocation(destination.latitude, destination.longitude);
    }

    /** Opens the maps with directions from the start to the destination. */
    public static void navToAnyMapInGoogleMaps(AnyMapPoint start, AnyMapPoint destination) {
        // The coordinates use Java's default double text, so a start of 48.2, 16.37 gives
        // origin=48.2,16.37 and the destination follows the same way.
        AppUtils.openUrl("https://www.google.com/maps/dir/?api=1&origin=" + start.latitude + "," + start.longitude
            + "&destination=" + destination.latitude + "," + destination.longitude);
    }
}
