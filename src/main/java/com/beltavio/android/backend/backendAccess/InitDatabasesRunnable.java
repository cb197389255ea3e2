/*
 * Initialises the databases, then shows the database selection dialog.
 */
package com.beltavio.android.backend.backendAccess;

final class InitDatabasesRunnable implements Runnable {

    @Override
    public void run() {
        BackendAccess.initDatabases();
        BackendAccess.showDbSelection();
    }

}
