/*
 * Narrows the image loader's callback to onComplete: onStart does nothing, onFinish calls
 * onComplete, and no default here calls onCancel.
 */
package com.beltavio.android.backend.utils.taskapi;

/**
 * The image loader's TaskCallback as the launcher actions and dialogs name it: completion ends the
 * task, a cancel ends it without a result.
 */
public interface TaskCallback extends com.beltavio.android.backend.utils.imageloader.TaskCallback {
    void onCancel();

    void onComplete();

    @Override
    default void onStart() {
    }

    @Override
    default void onFinish() {
        onComplete();
    }
}
