package com.beltavio.android.backend.backendAccess;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.TaskApi;

import java.io.File;

/**
 * Copies into dbFile only when force is false and the db is neither predefined nor already
 * installed.
 */
class DbCopyAction implements TaskApi.DbTask {

    private final String dbName;
    private final File dbFile;
    private final boolean force;
    private final String publishDate;

    /**
     * Copies a db file unless it is predefined or already installed.
     * @param dbName the name of the db to be copied.
     * @param dbFile the file which should receive the database. Its parent directory needs to exist.
     * @param force if set, no copy is made.
     * @param publishDate the publishing date that will be assigned to the db
     */
    public DbCopyAction(String dbName, File dbFile, boolean force, String publishDate) {
        this.dbName = dbName;
        this.dbFile = dbFile;
        this.force = force;
        this.publishDate = publishDate;
    }

    @Override
    public void execute(TaskApi.TaskCallback callback) {
        boolean predefined = BackendAccess.isPredefinedDb(dbName);
        boolean installed = BackendAccess.isDbFileInstalled(dbFile);
        // The callback is also handed to copyDbFile, and onFinished below runs whether or not a
        // copy is made.
        if(!force && !predefined && !installed) {
        BackendAccess.copyDbFile(callback, publishDate, dbFile, AppUtils.getContext());
        }
        if(callback != null) callback.onFinished();
    }

}
