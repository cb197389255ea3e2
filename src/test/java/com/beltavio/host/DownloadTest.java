package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.ViewIds;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.DbFileNames;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher;
import com.beltavio.android.lbs.activities.DatabaseDetailsInput;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

/** Databases from the network, played through the host against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final File PUBLISHER = new File("src/test/resources/publisher");
    static final UUID CITY = UUID.fromString(AppHost.CITY_ID);
    static final String LAUNCHER = "start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    AppHost host = new AppHost();
    ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void freshProcess() {
        host.freshProcess(screen);
    }

    @After
    public void stopServing() throws Exception {
        // later tests see no launcher configuration on the server
        host.serve(tmp.newFolder());
        ReflectionHelpers.setStaticField(BackendAccess.class, "configurationsLoaded", false);
    }

    /** A first start, up to the map of the sample database. */
    void toTheMap() throws Exception {
        host.launch();
        host.play("grant");
        host.play("tap Accept");
        host.play("wait 4000");
    }

    /** A first start up to the map, which is left, and then the launcher. */
    void toTheLauncher() throws Exception {
        toTheMap();
        host.play("back");
        host.play(LAUNCHER);
    }

    File installed(String fileName) {
        return new File(SettingsManager.getSettings("General").getString("db_install_dir", ""), fileName);
    }

    void scan(String code) throws Exception {
        host.play("tap Add a database");
        host.play("tap Scan a QR code");
        host.play("answer RESULT_OK SCAN_RESULT=" + code);
    }

    String dialogMessage() {
        return shadowOf((AlertDialog) host.topDialog()).getMessage().toString();
    }

    @Test
    public void theLaunchersChainDownloadsOverHttpAndAMissingFileOrAnHtmlAnswerIsNotSaved() throws Exception {
        host.serve(PUBLISHER);
        toTheMap();
        host.play("back");
        host.step(LAUNCHER);
        // the launcher has asked for the download
        ShadowActivity.IntentForResult started = shadowOf(host.top()).getNextStartedActivityForResult();
        host.startActivity(started.intent, host.stack.peek(), started.requestCode);
        Activity downloader = host.top();
        assertTrue(downloader instanceof DbDownloader);
        host.settle(3000);
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        assertEquals("100%", ((TextView) downloader.findViewById(ViewIds.progressAsPercentage)).getText().toString());
        assertTrue(installed("city.h2.db").exists());
        assertEquals("city.h2.db", DbFileNames.getDbFilename(CITY));
        HttpURLConnection head = (HttpURLConnection) new URL("http://127.0.0.1:8731/city.h2.db").openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(head.getHeaderField("Last-Modified"), DbFileNames.getHttpLastModified(CITY));

        host.play("tap Add a database");
        host.play("grant");
        for (String missing : new String[]{"harbour.h2.db", "busy.h2.db"}) {
            host.play("tap Scan a QR code");
            host.play("answer RESULT_OK SCAN_RESULT=http://127.0.0.1:8731/" + missing);
            assertTrue(dialogMessage(), dialogMessage().endsWith("The file was not found on the server (" + missing + ")"));
            host.play("choose OK");
            assertEquals("The download was not successful: " + missing, ShadowToast.getTextOfLatestToast());
            assertFalse(installed(missing).exists());
            host.play("tap Add a database");
        }
    }

    @Test
    public void ftpDownloadAsksForThePasswordAndTellsAWrongOne() throws Exception {
        host.serve(new File(PUBLISHER, "first"));
        toTheLauncher();
        host.play("tap Add a database");
        host.play("grant");
        host.play("tap Scan a QR code");
        host.play("answer RESULT_OK SCAN_RESULT=ftp://visitor:guess@127.0.0.1:8721/city.h2.db");
        assertTrue(dialogMessage().startsWith("User name: visitor"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("guess")));
        host.play("type \"Enter the password here\" guess");
        host.play("choose OK");
        host.play("wait 2000");
        assertTrue(dialogMessage(), dialogMessage().endsWith("wrong user name or password."));
        host.play("choose OK");
        assertEquals("The download was not successful: city.h2.db", ShadowToast.getTextOfLatestToast());
        assertFalse(installed("city.h2.db").exists());

        scan("ftp://visitor@127.0.0.1:8721/city.h2.db");
        host.play("type \"Enter the password here\" secret");
        host.play("choose OK");
        host.play("wait 2000");
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        assertTrue(installed("city.h2.db").exists());
        assertEquals("City", DbFileNames.getAppName("city.h2.db"));
    }

    @Test
    public void aChangedDatabaseOnTheServerIsOfferedAgainAndAnUnchangedOneIsNot() throws Exception {
        host.serve(PUBLISHER);
        toTheLauncher();
        String firstLastModified = DbFileNames.getHttpLastModified(CITY);
        // opening the database checks it on the server: unchanged (304)
        host.play("tap City");
        host.play("tap Accept");
        host.play("wait 2000");
        assertTrue(AppUtils.getDbUpdateChecker().hasCandidate(CITY));
        assertFalse(DbFileNames.getHttpUpdateAvailable(CITY));
        host.play("back");
        host.play("back");
        screen.reset();
        host.play(LAUNCHER);
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        assertFalse(screen.toString(), screen.toString().contains("== dialog"));

        // the publisher puts a new file on the server
        Thread.sleep(1000);
        host.serve(PUBLISHER);
        host.play("tap City");
        host.play("tap Accept");
        host.play("wait 2000");
        assertTrue(DbFileNames.getHttpUpdateAvailable(CITY));
        host.play("back");
        host.play("back");
        host.play(LAUNCHER);
        assertEquals("The database already exists", shadowOf((AlertDialog) host.topDialog()).getTitle().toString());
        host.play("choose OK");
        assertNotEquals(firstLastModified, DbFileNames.getHttpLastModified(CITY));
        assertFalse(DbFileNames.getHttpUpdateAvailable(CITY));
    }

    @Test
    public void aDatabasesTermsShowEachTimeItOpensAcceptingOpensItsMapDecliningEndsTheApp() throws Exception {
        new Preferences(PreferenceManager.getDefaultSharedPreferences(AppHost.app()))
                .putBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, true);
        host.serve(PUBLISHER);
        toTheLauncher();
        host.play("tap City");
        assertTrue(host.top() instanceof AppTermsOfUseActivity);
        host.play("tap Accept");
        host.play("wait 2000");
        assertTrue(host.top() instanceof GenericLbsApp);
        assertEquals("city.h2.db", CadmsDB.getCurrent().getName());

        host.play("back");
        host.play("start com.beltavio.android.lbs.activities.LaunchSplashscreen");
        host.play("wait 4000");
        assertTrue(screen.toString(), host.top() instanceof AppTermsOfUseActivity);
        assertEquals("exit 0", host.stepEndingTheProcess("tap Decline"));
        // this process goes on: the start-up that waited for the terms ends, as on a cancel,
        // before the next test
        host.settle(3000);
    }

    @Test
    public void highResImagesOfTheOpenDatabaseAreFetchedAndARestartFetchesOnlyThosePending() throws Exception {
        // the server has the first image only
        host.serve(new File(PUBLISHER, "first"));
        toTheMap();
        host.play(LAUNCHER);
        host.play("back");
        assertTrue(dialogMessage(), dialogMessage().contains("2 images"));
        host.play("choose Yes");
        host.play("wait 1000");
        // leaving the map stops the sync
        host.play(LAUNCHER);
        assertEquals("The download of high-resolution images is paused.", ShadowToast.getTextOfLatestToast());
        host.serve(PUBLISHER);
        host.play("back");
        assertTrue(dialogMessage(), dialogMessage().contains("1 images"));
        host.step("choose Yes");
        // a second start while the first runs starts no second download
        BackgroundService.getSession().getSyncHandler().startSync(false);
        host.play("wait 1000");
        assertEquals("All high-resolution images have been downloaded.", dialogMessage());
        // each image fetched once, into the database
        try (PreparedStatement query = CadmsDB.getCurrent().prepareStatement(
                "SELECT label, file FROM file_store WHERE label LIKE '%-large.png' ORDER BY id");
             ResultSet images = query.executeQuery()) {
            for (String name : new String[]{"hall-large.png", "globe-large.png"}) {
                assertTrue(images.next());
                assertEquals(name, images.getString(1));
                assertEquals(Files.readAllBytes(new File(PUBLISHER, name).toPath()).length, images.getBytes(2).length);
            }
            assertFalse(images.next());
        }
    }

    @Test
    public void addADatabaseOfOnesOwnOrByAQrCode() throws Exception {
        host.serve(new File(PUBLISHER, "first"));
        toTheLauncher();
        host.play("setting allow_local_db_creation true");
        host.play("tap Add a database");
        host.play("deny");
        assertEquals(1, host.views(TextView.class).stream().filter(v -> v.getId() == ViewIds.menuEntryName).count());
        host.play("tap Create a new database");
        assertTrue(host.top() instanceof DatabaseDetailsInput);
        host.play("tap saveDbButton");
        assertEquals("The database needs a name.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof DatabaseDetailsInput);
        host.play("type dbName My notes");
        host.play("tap saveDbButton");
        host.play("wait 3000");
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        File mine = BackendAccess.getExternalDbDir(false).listFiles((dir, name) -> name.endsWith(".h2.db"))[0];
        assertEquals("My notes", DbFileNames.getAppName(mine.getName()));
        assertNotNull(AppUtils.getAppIconFile(mine.getName()));
        assertTrue(screen.toString().contains("[menuEntryName] \"My notes\""));
        host.play("tap My notes");
        host.play("wait 3000");
        assertTrue(host.top() instanceof GenericLbsApp);
        host.play("back");

        screen.reset();
        host.play("tap Add a database");
        host.play("grant");
        host.play("tap Scan a QR code");
        assertTrue(screen.toString().contains("intent for another app: com.google.zxing.client.android.SCAN (waits for an answer)"));
        // a URL without the suffix keeps its escaped characters
        host.play("answer RESULT_OK SCAN_RESULT=http://127.0.0.1:8731/ci%74y");
        assertTrue(host.top() instanceof BELTAVIOLbsAppLauncher);
        assertTrue(installed("city.h2.db").exists());
    }

    @Test
    public void theServersNewerLauncherConfigurationReplacesTheShippedOne() throws Exception {
        host.serve(PUBLISHER);
        host.launch();
        String current = new String(Files.readAllBytes(
                new File(AppHost.app().getFilesDir(), "currentPredefinedSubAppConfiguration.xml").toPath()), "UTF-8");
        assertTrue(current.contains("lastModified=\"2027-01-01T00:00:00\""));
        assertTrue(BackendAccess.getPublicApps().stream().anyMatch(item -> item.getKey().equals("City")));
    }
}
