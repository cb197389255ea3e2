/*
 * Routes the image loader's deliver to this package's execute, so a task only has to implement
 * execute.
 */
package com.beltavio.android.backend.utils.taskapi;

/**
 * The image loader's DbTask as the launcher actions name it.
 */
public interface DbTask extends com.beltavio.android.backend.utils.imageloader.DbTask {
    void execute(TaskCallback callback);

    @Override
    default void deliver(final com.beltavio.android.backend.utils.imageloader.TaskCallback listener) {
        // A null listener, or one already of this package's TaskCallback, goes through unchanged;
        // any other is wrapped so that onComplete calls its onFinish and onCancel does nothing.
        if (listener == null || listener instanceof TaskCallback) {
            execute((TaskCallback) listener);
        } else {
            execute(new TaskCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onComplete() {
                    listener.onFinish();
                }
            });
        }
    }
}
