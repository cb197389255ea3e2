/*
 * Robolectric tests of the expansion file downloader screen. A main expansion file is declared
 * through AppUtils.initialize, and the test controls whether the downloader service can bind. One
 * test binds the service, lets it start, confirms the dialog and expects the unlicensed failure
 * state. The other makes the service unbindable and expects the pause button to do nothing. After
 * each test the declaration is reset to none.
 */
package com.beltavio.android.backend.utils.expansionFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.ViewIds;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileDownloaderActivityTest {

    /**
     * Only the main file's version and size vary. The patch file is declared as "0", "0" and the
     * other arguments are fixed.
     */
    private static void declareMainExpansionFile(String version, String size) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.initialize(a, "app", "app", "", version, size, "0", "0");
    }

    @After
    public void declareNone() {
        // Declaring version 0 and size 0 again means a later test starts with no expansion file.
        declareMainExpansionFile("0", "0");
    }

    @Test
    public void missingExpansionFileEndsUnlicensed() {
        // Version 3 with 1000 bytes declares a main file the test never provides, so it counts as
        // missing.
        declareMainExpansionFile("3", "1000");
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but not started. Its binder is mapped to the service's component
        // name, so the activity's bind call reaches it.
        ServiceController<ExpansionFileDownloaderService> service =
                Robolectric.buildService(ExpansionFileDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExpansionFileDownloaderService.class), service.get().onBind(null));

        ExpansionFileDownloaderActivity activity =
                Robolectric.buildActivity(ExpansionFileDownloaderActivity.class).setup().get();
        // the system starts the service the activity asked for
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Confirms the dialog's positive button, then idles the main looper so the resulting state
        // change is applied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The status text shows the unlicensed failure and the download dashboard is hidden. The
        // activity stays open instead of finishing.
        assertEquals(activity.getString(R.string.state_failed_unlicensed),
                ((TextView) activity.findViewById(ViewIds.statusText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(ViewIds.downloaderDashboard).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseBeforeTheServiceHasConnectedDoesNothing() {
        declareMainExpansionFile("3", "1000");
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the service fails, so the activity never gets a connected service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ExpansionFileDownloaderService.class));
        ExpansionFileDownloaderActivity activity =
                Robolectric.buildActivity(ExpansionFileDownloaderActivity.class).setup().get();
        TextView pause = (TextView) activity.findViewById(ViewIds.pauseButton);
        String label = pause.getText().toString();
        pause.performClick();
        // The pause button's label is unchanged, showing the click had no effect without a
        // service.
        assertEquals(label, pause.getText().toString());
    }
}
