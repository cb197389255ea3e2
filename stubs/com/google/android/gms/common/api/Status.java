/*
 * Stand-in for a part of Google Play services (com.google.android.gms), whose published client
 * library needs the Play services app on the device, a host these machines lack. Only the members
 * the app calls; location work is handed on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * A status code and, where the user can mend the cause, the screen that lets him.
 */
public class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Opens the screen that mends the cause; its result reaches the activity under requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // With no resolution the library's Status does nothing, while this stub throws; with one,
        // it starts a plain Intent rather than a PendingIntent's sender.
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
