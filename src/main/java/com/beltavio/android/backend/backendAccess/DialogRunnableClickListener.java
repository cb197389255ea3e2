/*
 * Runs the wrapped Runnable on every click of the dialog element it is attached to, ignoring which
 * button or item was chosen.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

final class DialogRunnableClickListener implements DialogInterface.OnClickListener {

    final Runnable runnable;

    DialogRunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.run();
    }

}
