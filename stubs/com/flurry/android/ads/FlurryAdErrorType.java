package com.flurry.android.ads;

/**
 * Stand-in for the ad service's error kinds (not served): the only kind here is a failed fetch.
 */
public enum FlurryAdErrorType {
    FETCH
}
