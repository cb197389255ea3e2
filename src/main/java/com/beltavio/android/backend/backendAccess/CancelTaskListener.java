/*
 * Turns a dialog cancel into a TaskCallback.onCancel call; with a null callback, cancelling does
 * nothing else.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

import com.beltavio.android.backend.utils.taskapi.TaskCallback;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    final TaskCallback callback;

    CancelTaskListener(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.onCancel();
        }
    }

}
