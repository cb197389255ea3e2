/*
 * Checks that after BackendAccess.configureLogging() a log4j error is shown as a toast with its
 * message text, while an info line produces no toast and only appears in the Android log.
 */
package com.beltavio.android.backend.backendAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.beltavio.android.backend.utils.AppUtils;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void errorsBecomeToastsAndLesserLinesOnlyLogLines() {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        BackendAccess.configureLogging();
        // The loop at the end reads this logger's lines from the Android log under the shorter tag
        // db.CadmsDB.
        Logger log = Logger.getLogger("at.ixdavan.bauinf.db.CadmsDB");

        log.info("opened");
        // Anything posted to the main looper runs here, before the toast count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());

        log.error("database damaged");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("database damaged", ShadowToast.getTextOfLatestToast());

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("db.CadmsDB")) {
            // startsWith allows extra text after the message in the logged line. Only an INFO
            // entry counts.
            logged |= item.type == Log.INFO && item.msg.startsWith("opened");
        }
        assertTrue(logged);
    }
}
