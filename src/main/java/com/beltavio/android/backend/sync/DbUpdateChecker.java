/*
 * Polls registered update candidates over HTTP and drops each one once its check says to stop.
 * Candidates enter the shared Vector in one of two ways: directly, or through a helper worker
 * queue that checks them once and then adds them if they still need watching. A one-thread
 * scheduled executor calls run() at once and then every two minutes. Each round copies the list
 * under its lock and checks the copy, removing candidates from the live list. shutdown() sets a
 * volatile flag that ends the current round early, and it stops both the queue and the executor.
 */
package com.beltavio.android.backend.sync;

import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DbUpdateChecker implements Runnable {
    static final Logger LOG = Logger.getLogger(DbUpdateChecker.class);

    /**
     * The first round does not wait this long, because the schedule uses an initial delay of zero.
     */
    public static final int CHECK_INTERVAL_SECONDS = 2 * 60; // 2 minutes

    /**
     * Lookups, the contains-then-add step and the snapshot lock this Vector explicitly. Single
     * remove calls rely on Vector's own synchronization on the same object.
     */
    private final Vector<UpdateCandidate> candidates = new Vector<>();

    private volatile boolean shutdownRequested = false;
    private final ScheduledExecutorService executor;
    private final ScheduledFuture<?> scheduledCheck;

    private final CandidateQueue queue = new CandidateQueue();

    public DbUpdateChecker() {
        executor = Executors.newScheduledThreadPool(1);
        // Fixed-rate runs never overlap, so a round that takes longer than 120 seconds delays the
        // next round instead of running beside it.
        scheduledCheck = executor.scheduleAtFixedRate(this, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
        queue.start("HttpDbUpdateChecker-helper");
    }

    public void submitCandidateWithHandler(UpdateCandidate candidate, boolean enqueueAlways, UpdateHandler handler) {
        // setHandler throws IllegalStateException if this candidate object already has a handler,
        // so the same instance cannot be submitted twice.
        candidate.setHandler(handler);

        // With true, the candidate is checked once on the helper thread and then added only if
        // that check says to continue. With false, it is added untouched and waits for the next
        // scheduled round.
        if (enqueueAlways) {
            // asynchronous check
            queue.enqueue(new CandidateCheckTask(this, candidate, true));
        }
        else {
            addCandidate(candidate);
        }
    }

    public void submitCandidate(UpdateCandidate candidate, boolean enqueueAlways) {
        submitCandidateWithHandler(candidate, enqueueAlways, new UpdateAvailableHandler());
    }

    public void removeCandidate(UUID dbId) {
        UpdateCandidate candidate = findCandidate(dbId);
        if (candidate != null) {
            candidates.remove(candidate);
            LOG.debug("remove candidate: " + candidate);
        }
    }

    public boolean hasCandidate(UUID mappedHttpDbId) {
        return findCandidate(mappedHttpDbId) != null;
    }

    private UpdateCandidate findCandidate(UUID mappedHttpDbId) {
        synchronized (candidates) {
            for (UpdateCandidate c : candidates) {
                if (c.dbId.equals(mappedHttpDbId)) {
                    return c;
                }
            }
            return null;
        }
    }

    void addCandidate(UpdateCandidate candidate) {
        synchronized(candidates) {
            // Equality is by dbId only, so a second candidate for the same database is refused
            // even if its url or lastModified differs.
            if (!candidates.contains(candidate)) {
                candidates.add(candidate);
                LOG.debug("add candidate: " + candidate);
            }
            else {
                LOG.warn("do not add candidate as it is already part of the list: " + candidate);
            }
        }
    }

    @Override
    public void run() { // check loop
        if (shutdownRequested) {
            LOG.info("shutdown now");
            scheduledCheck.cancel(false);
        }
        else {
            UpdateCandidate[] candidateArray;
            // The round checks a copy so that slow HTTP calls run without holding the lock, which
            // leaves submitters and lookups free meanwhile.
            synchronized (candidates) {
                candidateArray = new UpdateCandidate[candidates.size()];
                candidates.toArray(candidateArray);
            }

            LOG.debug("start checking for updates: " + candidateArray.length);
            // The newest additions are checked first. Because this is a copy, removals from the
            // live list do not shift these indices.
            for (int i = candidateArray.length - 1; i >= 0; --i) {
                // The flag is checked between candidates, so a shutdown takes effect after the
                // current HTTP request finishes.
                if (shutdownRequested) {
                    break;
                }

                UpdateCandidate candidate = candidateArray[i];
                if (!checkCandidate(candidate)) {
                    // do not check candidate again
                    LOG.info("stop checking for updates: dbId=" + candidate.dbId + " on " + candidate.url);
                    candidates.remove(candidate);
                }
            }
        }
    }

    public void shutdown() {
        LOG.debug("shutdown called");
        shutdownRequested = true;
        queue.shutdown();
        executor.shutdown();
    }

    public boolean isShutdown() {
        return shutdownRequested;
    }

    // Return value indicates if candidate should be checked again later.
    boolean checkCandidate(UpdateCandidate candidate) {
        // isModified catches its own errors and reports them as not modified. Unreachable hosts
        // and unexpected statuses therefore keep the candidate, and only exceptions thrown here,
        // for example by the handler, stop it.
        boolean requeue = true;
        try {
            HttpDownloader downloader = new HttpDownloader();
            boolean modified = downloader.isModified(candidate.url, candidate.lastModified);
            if (modified) {
                 // The handler's true means done. For example, UpdateAvailableHandler always
                 // returns true, so a candidate is dropped after its first detected change.
                 requeue = !candidate.handler.handle(candidate, this);
            }
        }
        catch (Exception e) {
            LOG.error("error while executing update check on " + candidate.url);
            requeue = false;
        }
        return requeue;
    }

}
