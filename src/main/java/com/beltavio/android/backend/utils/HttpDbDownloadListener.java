package com.beltavio.android.backend.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import at.ixdavan.bauinf.comm.DownloadListener;

import java.io.File;

/**
 * Like DbDownloadListener, but also records the server's Last-Modified value after a committed
 * download.
 */
class HttpDbDownloadListener extends DownloadFileCommitter implements DownloadListener {

    final DbDownloader downloader;

    /**
     * Constructor to use with Database Downloader
     * @param sourceFile
     *      the temporary downloaded file
     * @param targetFile
     *      the target file of the download
     */
    HttpDbDownloadListener(DbDownloader downloader, @NonNull File sourceFile, @NonNull File targetFile,
                           @Nullable File backupFile) {
        super(sourceFile, targetFile, backupFile);
        this.downloader = downloader;
    }

    @Override
    public void onProgress(long downloaded, long total, int level, int progressIndex, int progressTotal) {
        downloader.updateProgress(downloaded, total, level, progressIndex, progressTotal);
    }

    @Override
    public void onFinished(boolean success, int resultCode) {
        // Both the status and the result code reflect the commit. An abort (1) and no connection
        // (2) are told as such; any other failure, such as a missing file, an HTML answer or a
        // file that could not be committed, ends with code 6 (file not found on the server).
        boolean finished = finish(success);
        if (! finished && resultCode != 1 && resultCode != 2)
            resultCode = 6; // error status

        if (downloader.httpFetcher == null)
            Log.e(DbDownloader.LOG_TAG, "httpDownloader should not be null yet!");
        else if (finished) {
            // Stored in extras only once the file was committed; a missing header leaves extras
            // unchanged.
            String lastModified = downloader.httpFetcher.getDownloadInfo().getLastModified();
            if (lastModified != null) {
                downloader.extras.putString(DbDownloader.EXTRA_HTTP_LAST_MODIFIED, lastModified);
            }
        }

        downloader.onDownloadFinished(finished, resultCode);
    }
}
