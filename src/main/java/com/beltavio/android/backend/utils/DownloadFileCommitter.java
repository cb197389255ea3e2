package com.beltavio.android.backend.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;

/**
 * Finishes a download by removing the previous files and renaming the recently
 * downloaded file to its final destination. If something went wrong during the download,
 * the temporary downloaded file is just discarded.
 */
abstract class DownloadFileCommitter {

    /**
     * Source is the temporary download, target its final place, backup an optional older file
     * removed on success; backup may equal target.
     */
    protected final File sourceFile;
    protected final File targetFile;
    protected final File backupFile;

    protected DownloadFileCommitter(@NonNull File sourceFile, @NonNull File targetFile, @Nullable File backupFile) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.backupFile = backupFile;
    }

    /**
     * Finish a database download by renaming the temporary file to the final destination.
     * Note: If the download failed, the downloaded file is deleted. If the downloaded file
     * is missing or cannot be renamed, the returned status indicates an error.
     * @param success
     *      the original status of the db download
     * @return success when the downloaded file was renamed to its target.
     */
    public boolean finish(boolean success) {
        if (success) {

            // A reported success becomes failure when the temporary file is missing.
            if (! sourceFile.exists())
                return false;

            // When backup equals target, its mapped app name and icon were already removed in the
            // target step.
            boolean sameFile = (backupFile != null && backupFile.equals(targetFile));

            String downloadedFilename = targetFile.getName();
            DbFileNames.deleteMappedAppName(downloadedFilename);
            AppUtils.deleteAppIcon(downloadedFilename);

            // The old target is removed first so the rename does not collide with it.
            targetFile.delete();

            if (! sameFile && backupFile != null) {
                // appName(s) only needs to be removed once if downloads of the same
                // file are performed.
                String backupFilename = backupFile.getName();
                DbFileNames.deleteMappedAppName(backupFilename);
                AppUtils.deleteAppIcon(backupFilename);
                backupFile.delete();
            }

            // rename temp to target file
            if (! sourceFile.renameTo(targetFile)) {
                Log.e(DbDownloader.LOG_TAG, "could not rename downloaded file "
                        + sourceFile + " to " + targetFile);
                return false;
            }
        }
        else {
            // delete incomplete downloaded file
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
        }
        // Reached with true only after a successful rename; with false after discarding the
        // temporary file.
        return success;
    }
}
