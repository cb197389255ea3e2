/*
 * Plays the app's start-up through AppHost under Robolectric. Each test gets a fresh host process
 * whose screen output is collected in a byte stream. The tests then play user steps as text
 * ("grant", "tap X", "longtap X", "choose X", "back", "start <activity> key=value"). After each
 * step they check the top activity, dialogs, screen text, toasts, stored preferences and the
 * current database. settle(ms) is called before checking work that finishes later, and
 * stack.clear() drops the activities while the process state stays.
 */
package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher;
import com.beltavio.android.lbs.activities.HeaderStyle;
import com.beltavio.android.lbs.activities.InsuredHealthCounseling;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The start of the app, played through the host as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    AppHost host = new AppHost();
    /**
     * Collects what the host writes of the screen; tests read it with toString and reset it so a
     * later check sees only what the next steps add.
     */
    ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void freshProcess() {
        // JUnit makes a new instance per test, so every test gets its own host and stream before
        // this call sets up the process.
        host.freshProcess(screen);
    }

    @Test
    public void firstStartAsksForStorageShowsTermsAndOpensTheSampleDatabase() throws Exception {
        host.launch();
        // The first launch waits on a permission prompt; the terms screen comes up only after
        // granting it.
        host.play("grant");
        assertTrue(host.top() instanceof AppTermsOfUseActivity);
        host.play("tap Accept");
        host.settle(3000);
        assertTrue(host.top() instanceof GenericLbsApp);
        assertEquals("beltavio.h2.db", CadmsDB.getCurrent().getName());
        // The default false makes a missing key fail this check, so acceptance must really have
        // been stored.
        assertTrue(AppUtils.getPreferences().getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, false));

        // a second start skips the terms
        host.stack.clear();
        host.launch();
        host.settle(3000);
        assertTrue(host.top() instanceof GenericLbsApp);
    }

    @Test
    public void decliningTheTermsEndsTheApp() throws Exception {
        host.launch();
        host.play("grant");
        // The step returns how the process ended as text; declining ends it with code 0 and, as
        // the next checks show, leaves acceptance unstored.
        assertEquals("exit 0", host.stepEndingTheProcess("tap Decline"));
        assertTrue(host.top().isFinishing());
        assertFalse(AppUtils.getPreferences().getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, false));
    }

    @Test
    public void launcherShowsTheConfiguredTilesOpensThemAndDeletesALocalDatabase() throws Exception {
        // Granting storage on the shadow up front lets the launcher start without the permission
        // step.
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        BackendAccess.initDatabases();
        File mine = new File(BackendAccess.getExternalDbDir(true), "mine.h2.db");
        // The database is made after database setup and before the second start, so that start
        // must list it as a tile labelled "My notes".
        BackendAccess.createUserDb(mine, "My notes", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        host.stack.clear();
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        String shown = screen.toString();
        // Tile labels appear quoted in the screen text; the whole screen is the failure message,
        // so a miss shows what was drawn.
        assertTrue(shown, shown.contains("\"Example Hall\"") && shown.contains("\"Website\"")
                && shown.contains("\"My notes\"") && shown.contains("\"Add a database\""));

        screen.reset();
        host.play("tap Website");
        // The Website tile hands a VIEW intent to another app instead of opening an activity here;
        // the host reports such intents on the screen.
        assertTrue(screen.toString(), screen.toString().contains("intent for another app: android.intent.action.VIEW https://www.example.org/"));

        host.play("tap Health counselling");
        assertTrue(host.top() instanceof InsuredHealthCounseling);
        host.play("back");
        // Two back steps are needed after the counselling screen before the launcher is on top
        // again.
        host.play("back");
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);

        host.play("longtap My notes");
        AlertDialog options = (AlertDialog) host.topDialog();
        assertEquals("My notes", shadowOf(options).getTitle().toString());
        screen.reset();
        // The screen was reset just before, so the check below sees only the launcher's output
        // after the delete.
        host.play("choose Delete");
        host.settle(2000);
        assertFalse(mine.exists());
        assertFalse(screen.toString(), screen.toString().contains("\"My notes\""));

        host.play("tap Example Hall");
        assertTrue(host.top() instanceof GenericLbsApp);
        // The tile passes the name without its .h2.db suffix: beltavio for beltavio.h2.db.
        assertEquals("beltavio", host.top().getIntent().getStringExtra("DbToLoadName"));
    }

    @Test
    @Config(qualifiers = "tr")
    public void aHeaderStyleIsFoundByItsNameOnATurkishPhone() {
        assertEquals(HeaderStyle.SINGLE_CENTERED_IMAGE,
                HeaderStyle.fromName("single_centered_image", false));
    }

    @Test
    public void withoutAKnownDatabaseTheChoiceOpensTheChosenOne() throws Exception {
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        BackendAccess.initDatabases();
        // With no last used name stored, GenericLbsApp cannot pick a database and asks; the one
        // list entry is the sample database.
        AppUtils.getPreferences().remove(Preferences.Keys.LAST_USED_DATABASE_NAME.toString());
        host.play("start com.beltavio.android.lbs.activities.generic.GenericLbsApp");
        AlertDialog choice = (AlertDialog) host.topDialog();
        assertEquals("Choose a database", shadowOf(choice).getTitle().toString());
        assertEquals(1, choice.getListView().getAdapter().getCount());
        host.play("choose Example Hall");
        host.settle(2000);
        assertEquals("beltavio.h2.db", CadmsDB.getCurrent().getName());
        // Choosing from the dialog also stores the choice as the last used name.
        assertEquals("beltavio", BackendAccess.getLastUsedDbName());
    }

    @Test
    public void aBrokenDatabaseIsDeletedAtStartAndTheUserIsTold() throws Exception {
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        BackendAccess.configureLogging();
        BackendAccess.initDatabases();
        // The file goes into the General settings' db_install_dir; its bytes are plain text, so
        // opening it as a database fails.
        File broken = new File(new File(SettingsManager.getSettings("General").getString("db_install_dir", "")), "broken.h2.db");
        FileOutputStream out = new FileOutputStream(broken);
        out.write("not a database".getBytes("UTF-8"));
        out.close();
        host.play("start com.beltavio.android.lbs.activities.generic.GenericLbsApp DbToLoadName=broken");
        host.settle(2000);
        assertFalse(broken.exists());
        assertNull(CadmsDB.getCurrent());
        // The toast text is the failure message and must name the deleted file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("broken.h2.db"));
    }
}
