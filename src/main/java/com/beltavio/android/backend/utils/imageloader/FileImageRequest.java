package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;

import com.beltavio.android.backend.backendAccess.DbDownloadRequest;

import java.io.File;

/**
 * Extends ImageRequest with a local file and a flag telling whether the
 * loader is a DbDownloadRequest.
 */
public class FileImageRequest extends ImageRequest {
    private File localFile = null;
    final boolean usesAccessLoader;

    /**
     * constructor
     *
     * @param loader      task that loads the image
     * @param callback    task run with the loaded image
     * @param key         key of the request
     * @param bitmap      previously set bitmap or null
     * @param file        File containing an image or null
     * @param color       background color or null
     * @param localFile   local file
     */
    public  FileImageRequest(DbTask loader, DbTask callback, String key, Bitmap bitmap, File file, Integer color, File localFile) {
        super(loader, callback, key, bitmap, file, color);
        // Fixed at construction from the loader's runtime type; a null loader gives false, because
        // instanceof is false for null.
        usesAccessLoader = loader instanceof DbDownloadRequest;
        this.localFile = localFile;
    }

    public boolean isUsesAccessLoader() {
        return usesAccessLoader;
    }

    public File getLocalFile() {
        return localFile;
    }

    @Override
    public String getFileName() {
        return localFile != null ? localFile.getName() : super.getFileName();
    }
}
