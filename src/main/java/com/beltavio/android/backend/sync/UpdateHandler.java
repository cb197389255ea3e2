/*
 * A return of true stops further checks of the candidate.
 */
package com.beltavio.android.backend.sync;

public interface UpdateHandler {
    boolean handle(UpdateCandidate candidate, DbUpdateChecker updateChecker);
}
