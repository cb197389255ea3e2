/*
 * Shows one toast with its text and duration for flushUiMessages, checking the context again
 * because it may run after being posted.
 */
package com.beltavio.android.backend.utils;

import android.widget.Toast;

final class ToastShowRunnable implements Runnable {

    final String text;
    final int duration;

    ToastShowRunnable(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (AppUtils.hasContext()) {
            Toast.makeText(AppUtils.instance.context, text, duration).show();
        }
    }
}
