/*
 * Narrows the image loader's callback to onSuccess: onStart does nothing, onFinish calls
 * onSuccess, and no default here calls onFailure.
 */
package com.beltavio.android.backend.utils.tasks;

/**
 * The image loader's TaskCallback as the launcher screens name it: a task that finishes
 * succeeded.
 */
public interface TaskCallback extends com.beltavio.android.backend.utils.imageloader.TaskCallback {
    void onSuccess();

    void onFailure();

    @Override
    default void onStart() {
    }

    @Override
    default void onFinish() {
        onSuccess();
    }
}
