/*
 * Runs a single daemon thread that takes items from an unbounded FIFO queue and hands each to
 * processItem. onQueueEmpty is called after the item that leaves the queue empty. Items can be
 * enqueued before start and wait until the worker runs. start and shutdown are synchronized on the
 * instance, and a start after shutdown creates a new thread.
 */
package at.ixdavan.bauinf.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that takes the enqueued items in order and processes them one at a time.
 */
public abstract class WorkerQueue<T> {
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
    private Thread worker;

    public synchronized void start(String threadName) {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // take blocks until an item arrives, and its InterruptedException ends the
                        // loop. Only InterruptedException is caught, so an exception thrown by
                        // processItem ends the worker thread.
                        processItem(queue.take());
                        // The queue is checked after processing, so items added in the meantime
                        // delay the callback until the queue has drained.
                        if (queue.isEmpty()) {
                            onQueueEmpty();
                        }
                    }
                } catch (InterruptedException e) {
                    // shut down
                }
            }
        }, threadName);
        // A daemon thread does not keep the JVM running on its own.
        worker.setDaemon(true);
        worker.start();
    }

    public void enqueue(T item) {
        queue.add(item);
    }

    /** Stops the worker; items not yet taken are dropped. */
    public synchronized void shutdown() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        queue.clear();
    }

    protected abstract void processItem(T item);

    /** Called on the worker thread each time the last waiting item has been processed. */
    protected void onQueueEmpty() {
    }
}
