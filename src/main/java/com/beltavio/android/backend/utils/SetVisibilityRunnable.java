/*
 * Applies a visibility change for setViewVisible on the UI thread, hiding as INVISIBLE rather than
 * GONE and touching the view only when its state differs.
 */
package com.beltavio.android.backend.utils;

import android.view.View;

final class SetVisibilityRunnable implements Runnable {
    final boolean visible;
    final View view;

    SetVisibilityRunnable(boolean visible, View view) {
        this.visible = visible;
        this.view = view;
    }

    @Override
    public void run() {
        // A GONE view asked to hide becomes INVISIBLE and takes up space again.
        if (!visible && view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
        } else {
            if (visible && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
