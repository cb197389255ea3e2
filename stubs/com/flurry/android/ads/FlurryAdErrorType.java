package com.flurry.android.ads;

/**
 * Stand-in for the ad service's error kinds (not served): the only kind here is that there is no
 * ad.
 */
public enum FlurryAdErrorType {
    NO_AD
}
