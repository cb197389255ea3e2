/*
 * Writes a downloaded database to its file, then stores its metadata and registers it; each step
 * runs only after the previous one succeeded.
 */
package com.beltavio.android.backend.backendAccess;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class DbWriteRunnable implements Runnable {

    final File file;
    final InputStream stream;
    final UUID uuid;
    final String dbName;
    final Bitmap icon;

    DbWriteRunnable(File file, InputStream stream, UUID uuid, String dbName, Bitmap icon) {
        this.file = file;
        this.stream = stream;
        this.uuid = uuid;
        this.dbName = dbName;
        this.icon = icon;
    }

    @Override
    public void run() {
        List<File> dbFiles = new ArrayList<File>();
        dbFiles.add(file);
        // The startup attempt counter is reset before copying, even if the copy later fails.
        BackendAccess.resetStartupAttempts();
        try {
            BackendAccess.copyStreamToFile(stream, 0, file);
            BackendAccess.writeDbMetadata(file, uuid, dbName, icon);
            BackendAccess.registerDbFiles(dbFiles);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
