/*
 * Stand-in for a part of Google Play's APK expansion-file downloader library, which no registry
 * serves and whose licensing and download servers cannot be had. Only the members the app calls.
 * The licence side always refuses, so nothing is ever downloaded: the download ends in the
 * unlicensed state.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The screen that shows a download: it is told the service's messenger, the state and the progress.
 */
public interface IDownloaderClient {
    /**
     * Fewer states than the library, which also has STATE_PAUSED_NETWORK_UNAVAILABLE and
     * STATE_FAILED_SDCARD_FULL, so several numbers differ.
     */
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 6;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 7;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_ROAMING = 9;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 10;
    int STATE_FAILED_UNLICENSED = 11;
    int STATE_FAILED_FETCHING_URL = 12;
    int STATE_FAILED_CANCELED = 13;
    int STATE_FAILED = 14;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
