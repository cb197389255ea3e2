/*
 * Adapts the image loader's task and callback to shorter forms. TaskCallback turns the loader's
 * onFinish into onFinished and ignores onStart, and DbTask turns deliver into execute. The private
 * constructor keeps the class a plain holder of the two interfaces.
 */
package com.beltavio.android.backend.utils;

/**
 * Task and callback of the database actions: the image loader's DbTask and TaskCallback under
 * the method names these actions use.
 */
public final class TaskApi {

    private TaskApi() {
    }

    public interface TaskCallback extends com.beltavio.android.backend.utils.imageloader.TaskCallback {
        void onFinished();

        @Override
        default void onStart() {
        }

        @Override
        default void onFinish() {
            onFinished();
        }
    }

    public interface DbTask extends com.beltavio.android.backend.utils.imageloader.DbTask {
        void execute(TaskCallback callback);

        @Override
        default void deliver(com.beltavio.android.backend.utils.imageloader.TaskCallback listener) {
            if (listener == null || listener instanceof TaskCallback) {
                execute((TaskCallback) listener);
            } else {
                // A listener of another kind is wrapped in a lambda over onFinished, so only its
                // onFinish is forwarded and its onStart is not.
                execute(listener::onFinish);
            }
        }
    }
}
