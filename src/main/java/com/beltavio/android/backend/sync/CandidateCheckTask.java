/*
 * Runs one update check for a candidate on the worker queue's thread. The candidate joins the
 * checker's polling list only when the check asks for more checks and requeue is set.
 */
package com.beltavio.android.backend.sync;

class CandidateCheckTask {
    final DbUpdateChecker checker;
    private final UpdateCandidate candidate;
    private final boolean requeue;

    public CandidateCheckTask(DbUpdateChecker checker, UpdateCandidate candidate, boolean requeue) {
        this.checker = checker;
        this.candidate = candidate;
        this.requeue = requeue;
    }

    public void runCheck() {
        if (checker.checkCandidate(candidate)) {
            if (requeue) {
                checker.addCandidate(candidate);
            }
        }
        else {
            DbUpdateChecker.LOG.info("do not enqueue candiate after first check: " + candidate);
        }
    }
}
