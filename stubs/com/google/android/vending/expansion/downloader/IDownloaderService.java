/*
 * Stand-in for a part of Google Play's APK expansion-file downloader library, which no registry
 * serves and whose licensing and download servers cannot be had. Only the members the app calls.
 * The licence side always refuses, so nothing is ever downloaded: the download ends in the
 * unlicensed state.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The download service as its client sees it.
 */
public interface IDownloaderService {
    /**
     * Unlike the library's interface, this one has no requestAbortDownload or
     * requestDownloadStatus.
     */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The service sends the state to this client messenger from now on, starting at once. */
    void onClientUpdated(Messenger clientMessenger);
}
