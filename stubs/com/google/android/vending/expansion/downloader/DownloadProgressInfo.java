/*
 * Stand-in for a part of Google Play's APK expansion-file downloader library, which no registry
 * serves and whose licensing and download servers cannot be had. Only the members the app calls.
 * The licence side always refuses, so nothing is ever downloaded: the download ends in the
 * unlicensed state.
 */
package com.google.android.vending.expansion.downloader;

/**
 * How far a download is: bytes in all, bytes done, milliseconds left and bytes per millisecond.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
