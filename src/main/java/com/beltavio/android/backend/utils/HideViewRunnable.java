/*
 * Makes the view INVISIBLE when run, keeping its layout space; showThenHideView posts it to run
 * 200 ms later.
 */
package com.beltavio.android.backend.utils;

import android.view.View;

final class HideViewRunnable implements Runnable {
    final View view;

    HideViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.INVISIBLE);
    }
}
