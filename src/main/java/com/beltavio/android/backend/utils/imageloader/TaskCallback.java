package com.beltavio.android.backend.utils.imageloader;

/**
 * respond to start/finish events of a task
 */
public interface TaskCallback {
    /**
     * Implementations are passed to DbTask.deliver; EmptyLoadStateListener ignores both events.
     */
    public void onStart();
    public void onFinish();
}
