package com.beltavio.android.backend.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import at.ixdavan.bauinf.comm.DownloadListener;

import java.io.File;

/**
 * Passes download callbacks to DbDownloader, committing the downloaded file before reporting the
 * result.
 */
class DbDownloadListener extends DownloadFileCommitter implements DownloadListener {

    final DbDownloader downloader;

    /**
     * Constructor to use with Database Downloader
     * @param sourceFile
     *      the temporary downloaded file
     * @param targetFile
     *      the target file of the download
     */
    DbDownloadListener(DbDownloader downloader, @NonNull File sourceFile, @NonNull File targetFile,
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
        // finish runs first so the reported status says whether the file reached its target; a
        // download whose file could not be committed ends with code 6.
        boolean committed = finish(success);
        if (success && ! committed)
            resultCode = 6; // error status
        downloader.onDownloadFinished(committed, resultCode);
    }
}
