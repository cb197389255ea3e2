/*
 * Plays the positioning jobs on the map through AppHost in Robolectric. Here each process starts
 * as a first start: openMap grants storage, accepts the terms and waits in loadedMap for the map.
 * Then track waits until the map's position list is long enough. marker reads the map controller's
 * private position field. engine returns the IMU filter that FilterProvider supplies, so tests can
 * check whether it runs. endProcess shuts the background service down after each test, because
 * positioning keeps running beyond the activity.
 */
package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.i14y.FilterProvider;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.imu.ImuFilter;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.bluetooth.BluetoothConnector;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The positioning jobs on the map screen, played through the host as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    /**
     * The host prints what the app shows into screen, and screen is the failure message of most
     * assertions.
     */
    AppHost host = new AppHost();
    ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void freshProcess() {
        // No permission or terms are set here, so openMap answers them as on a first start.
        host.freshProcess(screen);
        // the user asked to be asked about the high-resolution images only at start-up
        new Preferences(PreferenceManager.getDefaultSharedPreferences(AppHost.app()))
                .putBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, true);
    }

    /**
     * Runs after every test, pass or fail, so one test's positioning does not go on into the next
     * test's process.
     */
    @After
    public void endProcess() {
        // the positioning a test leaves running ends with its process
        BackgroundService.shutdown();
    }

    /** The first start: the storage permission, the terms, then the map of the sample database. */
    BELTAVIONavigationActivity openMap() throws Exception {
        host.launch();
        // Answers the storage permission request that the first start makes.
        host.play("grant");
        // Accept shows once the terms page has loaded and been measured
        host.play("wait 1000");
        host.play("tap Accept");
        return loadedMap();
    }

    /** Lets the app run until the map screen has loaded its plan and its splash has gone. */
    BELTAVIONavigationActivity loadedMap() throws Exception {
        // Polls in 100 ms settles, at most 100 rounds (10 s), until the map is on top, has a
        // current control and has no splash left. The two asserts after the loop report the
        // printed screen if it timed out.
        for (int i = 0; i < 100 && !(host.top() instanceof GenericLbsApp
                && ((GenericLbsApp) host.top()).getCurrentControl() != null
                && host.views(LbsSplashScreenLayout.class).isEmpty()); i++) {
            host.settle(100);
        }
        assertTrue(screen.toString(), host.top() instanceof GenericLbsApp);
        assertNotNull(((GenericLbsApp) host.top()).getCurrentControl());
        return (BELTAVIONavigationActivity) host.top();
    }

    /** Lets the app run until the track has the given number of positions. */
    List<GeoPoint> track(BELTAVIONavigationActivity map, int count) throws Exception {
        // Waits at most 10 s for count positions. The extra 200 ms afterwards lets the map catch
        // up, because a position is recorded before the map is told about it.
        for (int i = 0; i < 100 && map.getPositions().size() < count; i++) {
            host.settle(100);
        }
        assertTrue(screen.toString(), map.getPositions().size() >= count);
        // the sensor access records a position before it tells the map
        host.settle(200);
        // Copied so the caller keeps a snapshot that later positions do not change.
        return new ArrayList<GeoPoint>(map.getPositions());
    }

    /** Where the position marker stands on the map; null while none is shown. */
    static GeoPoint marker(BELTAVIONavigationActivity map) {
        // The controller keeps the marker as a private local vector, read by reflection and turned
        // into a GeoPoint; null means no marker is drawn.
        Vector2D shown = ReflectionHelpers.getField(map.viewController, "position");
        return shown == null ? null : map.viewController.toGeoPoint(shown);
    }

    static void assertNear(GeoPoint expected, GeoPoint actual) {
        // Two points count as the same if the vector between them is shorter than 0.01.
        assertEquals(0, expected.vectorTo(actual).length(), 0.01);
    }

    static ImuFilter engine() {
        return (ImuFilter) FilterProvider.getImplementation();
    }

    @Test
    public void replayedSensorPositionsReachTheMapUntilStopAndStartOverOnReset() throws Exception {
        BELTAVIONavigationActivity map = openMap();
        host.play("tap Menu");
        host.play("tap Positioning");
        host.play("choose Xsens foot IMU");
        List<GeoPoint> positions = track(map, 2);
        // The first position of a run becomes the map's start position.
        assertEquals(positions.get(0), ReflectionHelpers.getField(map, "startPosition"));
        assertNear(map.getCurrentPosition(), marker(map));

        host.play("tap Menu");
        host.play("tap Positioning");
        // "Set the start point" followed by the same sensor starts over: the new run's first
        // position equals the first run's start.
        host.play("choose Set the start point");
        host.play("choose Xsens foot IMU");
        GeoPoint newStart = track(map, 1).get(0);
        assertEquals(positions.get(0), newStart);
        assertEquals(screen.toString(), newStart, ReflectionHelpers.getField(map, "startPosition"));

        host.play("tap Menu");
        host.play("tap Positioning");
        host.play("choose Stop positioning Xsens foot IMU");
        // Stopping takes effect over time; after 3 s the filter has stopped, the track is empty
        // and no marker is shown.
        host.settle(3000);
        assertFalse(engine().isRunning());
        assertTrue(map.getPositions().isEmpty());
        assertNull(marker(map));
    }

    @Test
    public void aLongPressOnTheMapStartsManualPositioningThere() throws Exception {
        BELTAVIONavigationActivity map = openMap();
        // A long press starts manual positioning at the pressed point, which becomes both the
        // track's first position and the start.
        host.play("press contentView");
        GeoPoint start = track(map, 1).get(0);
        assertEquals(start, ReflectionHelpers.getField(map, "startPosition"));
        assertNear(start, marker(map));
        // After panning, the same press spot lies over another map point, so a second press adds a
        // new position that becomes the start. The IMU filter never runs in manual positioning.
        host.play("drag contentView 60 40");
        host.play("press contentView");
        GeoPoint next = track(map, 2).get(1);
        assertEquals(next, ReflectionHelpers.getField(map, "startPosition"));
        assertNear(next, marker(map));
        assertFalse(engine().isRunning());
    }

    @Test
    public void positioningOptionsWithoutADatabaseWhenIdleAndWhenRunning() throws Exception {
        // Steps without settling and idles the main looper by hand, so the toast can be read right
        // after the tap, before any database is opened; clearing the stack then drops the
        // activities for the normal start.
        host.step("start com.beltavio.android.lbs.activities.generic.GenericLbsApp");
        // before the app has opened a database
        host.step("tap Menu");
        shadowOf(Looper.getMainLooper()).idle();
        host.step("tap Positioning");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose a database", ShadowToast.getTextOfLatestToast());
        host.stack.clear();

        BELTAVIONavigationActivity map = openMap();
        host.play("tap Menu");
        host.play("tap Positioning");
        AlertDialog choice = (AlertDialog) host.topDialog();
        assertEquals("Choose a sensor", shadowOf(choice).getTitle().toString());
        // The sensor choice offers exactly four entries.
        assertEquals(4, choice.getListView().getAdapter().getCount());
        host.play("choose YEI 3-Space foot IMU");
        track(map, 1);
        host.play("tap Menu");
        host.play("tap Positioning");
        // While a sensor runs, the positioning menu offers only stopping that sensor and setting
        // the start point, and those are the last lines printed.
        assertTrue(screen.toString(), screen.toString().endsWith("title: Positioning options\n"
                + "  item: Stop positioning YEI 3-Space foot IMU\n  item: Set the start point\n"));
    }

    @Test
    public void positionsGoToTheReceiverAtTheGivenAddressAndAWrongOneIsTold() throws Exception {
        BELTAVIONavigationActivity map = openMap();
        // The host starts a receiver, which prints each line it gets to screen with a "receiver
        // got: " prefix.
        host.play("receiver");
        host.play("menu Service");
        host.play("choose Send positions to a receiver: ?");
        host.play("type 127.0.0.2");
        host.play("choose Connect");
        host.settle(1000);
        // The first address cannot be reached; the toast names it, and the next menu shows it as
        // the current target.
        assertEquals("The network connection could not be started (IP 127.0.0.2)", ShadowToast.getTextOfLatestToast());

        host.play("menu Service");
        host.play("choose Send positions to a receiver: 127.0.0.2");
        host.play("type 127.0.0.1");
        host.play("choose Connect");
        host.settle(1000);
        assertEquals("The network connection has been started.", ShadowToast.getTextOfLatestToast());
        host.play("press contentView");
        GeoPoint sent = track(map, 1).get(0);
        String line = "receiver got: " + BackendAccess.getClientUuid() + "\t";
        // Polls at most 5 s for the receiver's line with this client's id. The line then holds the
        // sent latitude and longitude as tab-separated fields.
        for (int i = 0; i < 50 && !screen.toString().contains(line); i++) {
            host.settle(100);
        }
        String received = screen.toString().substring(screen.toString().indexOf(line));
        assertTrue(received, received.contains("\t" + sent.getLatitude() + "\t" + sent.getLongitude() + "\t"));
    }

    @Test
    public void aBluetoothScanListsTheDevicesInRangeAndPickingOneConnects() throws Exception {
        openMap();
        // Registers two devices in range, each with an address and a name, before the scan.
        host.play("bluetooth 00:11:22:33:44:55 Foot IMU");
        host.play("bluetooth 66:77:88:99:AA:BB Headset");
        host.play("tap Menu");
        host.play("tap Positioning");
        host.play("choose Scan for sensors");
        assertTrue(host.top() instanceof BluetoothConnector);
        host.play("tap Scan for sensors");
        // The scan lists each device as its name and then its address, in the order they were
        // added.
        assertTrue(screen.toString(), screen.toString().contains("  TextView \"Foot IMU\"\n  TextView \"00:11:22:33:44:55\"\n"
                + "  TextView \"Headset\"\n  TextView \"66:77:88:99:AA:BB\"\n"));
        host.play("tap Foot IMU");
        assertEquals("Connected to Foot IMU (MAC 00:11:22:33:44:55)", ShadowToast.getTextOfLatestToast());
        // Picking a device opens its socket and toasts the name with the address.
        assertTrue(((BluetoothConnector) host.top()).socket.isConnected());
    }

    @Test
    public void theServiceStartsWithTheDatabaseNamedAndShutdownReleasesSessionAndSensors() throws Exception {
        openMap();
        // Back leaves the map; the start that follows names the database in its extra, and the
        // file opened is that name plus ".h2.db".
        host.play("back");
        host.play("start com.beltavio.android.lbs.activities.generic.GenericLbsApp DbToLoadName=beltavio");
        BELTAVIONavigationActivity map = loadedMap();
        assertTrue(BackgroundService.isConnected());
        assertNotNull(BackgroundService.getSession());
        assertEquals("beltavio.h2.db", CadmsDB.getCurrent().getName());
        // The sensor access is kept so it can be checked after shutdown.
        BELTAVIOSensorAccess sensors = BackgroundService.getSensorAccess();
        host.play("tap Menu");
        host.play("tap Positioning");
        host.play("choose Xsens foot IMU");
        track(map, 1);

        // Leaving the map ends the session, closes the database, drops the sensor access and stops
        // the filter. The old access's track is cleared, and getInstance then returns a new
        // object.
        host.play("back");
        assertNull(BackgroundService.getSession());
        assertNull(CadmsDB.getCurrent());
        assertNull(BackgroundService.getSensorAccess());
        assertFalse(engine().isRunning());
        assertTrue(sensors.getPositions().isEmpty());
        assertNotSame(sensors, BELTAVIOSensorAccess.getInstance());
    }
}
