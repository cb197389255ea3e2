/*
 * Submits an update check for each database with an HTTP source that has no pending candidate in
 * the shared DbUpdateChecker and is not already flagged as having an update; the candidate is
 * built from the stored source URL and last-modified value.
 */
package com.beltavio.android.backend.backendAccess;

import com.beltavio.android.backend.sync.DbUpdateChecker;
import com.beltavio.android.backend.sync.UpdateCandidate;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbFileNames;

import java.net.URL;
import java.util.List;
import java.util.UUID;

final class DbUpdateCheckRunnable implements Runnable {

    @Override
    public void run() {
        List<UUID> dbIds = DbFileNames.getAllHttpSourceDbIds();
        DbUpdateChecker checker = AppUtils.getDbUpdateChecker();
        for (UUID dbId : dbIds) {
            if (!checker.hasCandidate(dbId)) {
                Boolean updateAvailable = DbFileNames.getHttpUpdateAvailable(dbId);
                // A missing flag (null) is treated the same as false.
                if (updateAvailable == null || !updateAvailable) {
                    URL source = DbFileNames.getHttpSourceUrl(dbId);
                    String lastModified = DbFileNames.getHttpLastModified(dbId);
                    UpdateCandidate candidate = new UpdateCandidate(source, lastModified, dbId);
                    checker.submitCandidate(candidate, true);
                }
            }
        }
    }

}
