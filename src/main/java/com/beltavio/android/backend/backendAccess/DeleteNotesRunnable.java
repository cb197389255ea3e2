/*
 * Runs on DeleteDbTask's helper thread while the database file still exists, and does nothing when
 * no id is found for it. The folder lies under the General setting data_store_dir, default
 * "Userdata"; the update candidate and metadata are cleared after the folder step even when that
 * step fails.
 */
package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.sync.DbUpdateChecker;
import com.beltavio.android.backend.utils.AppUtils;

import java.io.File;
import java.util.UUID;

/**
 * Removes a database's user data folder, which holds one subfolder per position. It then drops the
 * database's update candidate and calls unregisterDbMetadata for it.
 */
class DeleteNotesRunnable implements Runnable {

    final DeleteDbTask owner;

    DeleteNotesRunnable(DeleteDbTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        UUID dbId = BackendAccess.getCurrentDbUuid(owner.dbFile);
        if (dbId != null) {
            try {
                String dataStoreDirName = SettingsManager.getSettings("General").getString("data_store_dir", "Userdata");
                // The path is relative unless data_store_dir is absolute, so it then resolves
                // against the process's working directory.
                String userDirPath = dataStoreDirName + File.separator + dbId.toString().toLowerCase();
                File userDir = new File(userDirPath);
                File[] positions = userDir.listFiles();
                // listFiles returns null when the folder is missing or cannot be read, and then
                // only the folder delete below is tried.
                if (positions != null) {
                    for (int i = 0; i < positions.length; i++) {
                        File position = positions[i];
                        File[] positionFiles = position.listFiles();
                        for (int pf = 0; pf < positionFiles.length; pf++) {
                            positionFiles[pf].delete();
                        }
                        // Files go first because File.delete removes only empty directories.
                        position.delete();
                    }
                }
                userDir.delete();
            } catch (Exception ex) {
                Log.e(BackendAccess.TAG, "Error deleting notes for app " + owner.appName + " dbId " + dbId, ex);
            }
            DbUpdateChecker checker = AppUtils.getDbUpdateChecker();
            checker.removeCandidate(dbId);
            BackendAccess.unregisterDbMetadata(owner.dbFile.getName(), dbId);
        }
    }

}
