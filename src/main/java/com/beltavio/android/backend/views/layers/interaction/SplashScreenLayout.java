/*
 * The volatile showing flag lets other threads read the state without locking. The notifyAll
 * inside synchronized(this) wakes any thread that waits on this view under the same lock.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Covers the map screen from its creation until the minimal show time has passed, counted from
 * then; it then hides and calls notifyAll() on itself, for threads waiting on it to go.
 */
public class SplashScreenLayout extends FrameLayout {
    private final long createdAt = SystemClock.uptimeMillis();
    private volatile boolean showing = true;

    public SplashScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // takes the touches while it covers the map
        setClickable(true);
    }

    public boolean isShowing() {
        return showing;
    }

    /** Hides the splash screen once ms milliseconds have passed since it was made. */
    public void setMinimalSplashScreenShowTime(long ms) {
        // The delay counts from createdAt, not from this call: with ms of 2000, called 500 ms
        // after creation, hide runs 1500 ms later. Past the deadline, the delay is clamped to 0.
        postDelayed(this::hide, Math.max(0, createdAt + ms - SystemClock.uptimeMillis()));
    }

    /**
     * hide arrives through postDelayed, so setVisibility runs on the UI thread.
     */
    private void hide() {
        setVisibility(GONE);
        synchronized (this) {
            showing = false;
            notifyAll();
        }
    }
}
