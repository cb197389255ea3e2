/*
 * Shows all pending UI messages as short toasts when run.
 */
package com.beltavio.android.backend.utils;

import android.widget.Toast;

final class ShortToastFlushTask implements Runnable {
    @Override
    public void run() {
        AppUtils.flushUiMessages(Toast.LENGTH_SHORT);
    }
}
