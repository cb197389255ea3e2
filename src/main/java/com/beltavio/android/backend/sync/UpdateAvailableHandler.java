package com.beltavio.android.backend.sync;

import com.beltavio.android.backend.utils.DbFileNames;

/**
 * Marks an update as available; returning true means the UpdateCandidate is not checked again.
 */
public class UpdateAvailableHandler implements UpdateHandler {

    @Override
    public boolean handle(UpdateCandidate candidate, DbUpdateChecker checker) {
        DbUpdateChecker.LOG.debug("update available for " + candidate);

        // mark that an update is available
        java.net.URL sourceUrl = DbFileNames.getHttpSourceUrl(candidate.dbId);
        // True is returned even without a source URL, so the candidate stops being checked either
        // way.
        if (sourceUrl != null) {
            DbFileNames.mapDbIdToHttpUpdateAvailable(candidate.dbId, true);
        } else {
            DbUpdateChecker.LOG.warn("getMappedHttpSourceUrl() returned null for " + candidate.dbId);
        }
        return true;
    }
}
