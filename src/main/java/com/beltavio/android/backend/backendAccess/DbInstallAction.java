package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.utils.TaskApi;

import java.io.File;

/**
 * Installs a db or, if its file is already installed internally, only marks it as last used. The
 * callback runs after every branch.
 */
class DbInstallAction implements TaskApi.DbTask {

    private final File dbFile;
    private final String dbName;

    /**
     * Callback is called when the db is installed. If the dbFile is already installed, it is
     * set as last used db immediately.
     * @param dbFile the file of the database
     * @param dbName the name of the db to be installed.
     */
    public DbInstallAction(File dbFile, String dbName) {
        this.dbFile = dbFile;
        this.dbName = dbName;
    }

    @Override
    public void execute(TaskApi.TaskCallback callback) {
        boolean dbInstalled = BackendAccess.listInternalDbFiles().contains(dbFile);
        boolean predefinedDB = BackendAccess.isPredefinedDb(dbName);
        // The install directory is recorded before branching, so it is stored even when nothing is
        // installed. dbFile must have a parent.
        SettingsManager.getSettings("General").putString("db_install_dir", dbFile.getParentFile().getAbsolutePath());

        if(dbInstalled) {
            BackendAccess.saveLastUsedDb(dbName);
        } else {
            // Assets take precedence; expansion files are checked only for dbs that are not
            // predefined.
            if(predefinedDB) {
                BackendAccess.installDbFromAssets(dbName);
            } else if(BackendAccess.listExpansionDbNames().contains(dbName)) {
                //the db is a predefined db and resides on external storage as expansion file.
                BackendAccess.installDbFromExpansionFile(dbName);
            } else {
                // No source to install from, so the id is only recorded as last used.
                BackendAccess.saveLastUsedDb(dbName);
            }
        }

        if(callback != null) callback.onFinished();
    }

}
