/*
 * Hands each queued CandidateCheckTask to runCheck; when the queue runs empty there is nothing to
 * do.
 */
package com.beltavio.android.backend.sync;

import at.ixdavan.bauinf.utils.WorkerQueue;

class CandidateQueue extends WorkerQueue<CandidateCheckTask> {

    @Override
    protected void processItem(CandidateCheckTask task) {
        task.runCheck();
    }

    @Override
    protected void onQueueEmpty() {
        // ok, do nothing
    }
}
