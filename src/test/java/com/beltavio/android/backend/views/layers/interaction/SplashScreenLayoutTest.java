/*
 * Shows a SplashScreenLayout with a minimum display time of 2000 ms, advances Robolectric's paused
 * main looper, and checks that the layout still shows after 1000 ms and is hidden by 2500 ms. It
 * also checks that a thread waiting on the layout's monitor is then woken.
 */
package com.beltavio.android.backend.views.layers.interaction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenLayoutTest {

    @Test
    public void hidingAfterTheMinimalTimeWakesTheWaiters() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final SplashScreenLayout splash = new SplashScreenLayout(a, null);
        a.setContentView(splash);
        // as the LBS screen's menus wait for the splash screen to go
        Thread waiter = new Thread(() -> {
            // isShowing is checked under the layout's monitor and checked again after every wake,
            // so a hide before the wait or a spurious wakeup can't leave the thread stuck. The
            // thread ends only on a notify on splash or on interruption.
            synchronized (splash) {
                while (splash.isShowing()) {
                    try {
                        splash.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waiter.start();
        splash.setMinimalSplashScreenShowTime(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(splash.isShowing());
        // The join is bounded, so a wait that is never notified fails the test instead of hanging
        // it.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
