/*
 * Deletes a database: DeleteNotesRunnable runs first on a separate daemon thread while this thread
 * waits, then the database file is deleted and the callback's onComplete is called.
 */
package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import com.beltavio.android.backend.utils.taskapi.TaskCallback;

import java.io.File;

final class DeleteDbTask implements Runnable {

    final File dbFile;
    final String appName;
    final TaskCallback callback;

    DeleteDbTask(File dbFile, String appName, TaskCallback callback) {
        this.dbFile = dbFile;
        this.appName = appName;
        this.callback = callback;
    }

    @Override
    public void run() {
        Runnable action = new DeleteNotesRunnable(this);
        Thread deleteNotes = new Thread(action, "deleteNotesThread");
        deleteNotes.setDaemon(true);
        deleteNotes.start();
        try {
            // The file is deleted only after the notes step, which looks up the id from this file,
            // has finished.
            deleteNotes.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        boolean deleted = dbFile.delete();
        if (!deleted) {
            Log.e(BackendAccess.TAG, "could not delete database file: " + dbFile);
        }
        // onComplete runs even when the file could not be deleted.
        if (callback != null) {
            callback.onComplete();
        }
    }

}
