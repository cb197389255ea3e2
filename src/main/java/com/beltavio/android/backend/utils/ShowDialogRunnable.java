/*
 * Creates and shows a dialog from a prepared builder when run, so building and showing are
 * separate steps; run it on the UI thread.
 */
package com.beltavio.android.backend.utils;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {

    final AlertDialog.Builder builder;

    ShowDialogRunnable(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.create().show();
    }
}
