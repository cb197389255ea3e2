/*
 * Shows all pending UI messages as long toasts when run.
 */
package com.beltavio.android.backend.utils;

import android.widget.Toast;

final class LongToastFlushTask implements Runnable {

    @Override
    public void run() {
        AppUtils.flushUiMessages(Toast.LENGTH_LONG);
    }
}
