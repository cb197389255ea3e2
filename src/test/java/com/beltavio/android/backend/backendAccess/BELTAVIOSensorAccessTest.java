/*
 * Robolectric tests that drive the sensor access singleton two ways: through its sensor-choice
 * dialog, and by manual positioning from a start point. Every position is collected by a
 * registered observer and by an indoor position listener. Before each test, startUp sets the
 * context and the filter, takes the instance and attaches both listeners. After each test,
 * shutDown stops and releases the instance. choosePlayedSensor reinitializes, picks the third
 * dialog entry and polls until enough positions have arrived. assertOffset compares two points as
 * an east/north displacement in metres.
 */
package com.beltavio.android.backend.backendAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import at.ixdavan.bauinf.i14y.FilterProvider;
import at.ixdavan.bauinf.position.IndoorPosition;
import at.ixdavan.bauinf.position.IndoorPositionListener;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.imu.ImuFilter;
import com.beltavio.android.backend.positioning.PositionHandler;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.SensorConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BELTAVIOSensorAccessTest {
    /** The GPS fix at the start of the recorded walk. */
    private static final GeoPoint RECORDING_START = new GeoPoint(48.20805, 16.37305);

    /**
     * Positions can arrive from another thread while the test thread polls size(). A
     * CopyOnWriteArrayList lets both sides read and add without extra locking.
     */
    private final List<GeoPoint> observed = new CopyOnWriteArrayList<GeoPoint>();
    /**
     * Collects the GeoPoint of each IndoorPosition. The first test requires it to match observed
     * element for element.
     */
    private final List<GeoPoint> indoor = new CopyOnWriteArrayList<GeoPoint>();
    private BELTAVIOSensorAccess access;

    @Before
    public void startUp() {
        // AppUtils gets a fresh activity as its context in every test, before anything reads
        // preferences or shows the dialog.
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        FilterProvider.setImplementation(new ImuFilter());
        access = BELTAVIOSensorAccess.getInstance();
        // The observer gets the access and the new point. Only the point is kept, so the lists can
        // be compared with getPositions() later.
        access.registerObserver(new PositionListener() {
            public void onPositionChanged(BELTAVIOSensorAccess source, GeoPoint position) {
                observed.add(position);
            }
        });
        access.addPositionListener(new IndoorPositionListener() {
            public void onIndoorPosition(IndoorPosition position) {
                indoor.add(position.getGeoPoint());
            }
        });
    }

    @After
    public void shutDown() {
        // Stop comes before release, so the next test's getInstance() meets a stopped access.
        access.stop();
        access.release();
    }

    /** Shows the sensor choice, picks the LPMS sensor (played by the stand-in) and waits for count positions. */
    private void choosePlayedSensor(int count) throws InterruptedException {
        // Reinitializing brings up the sensor-choice dialog that the next line fetches as the
        // latest AlertDialog.
        access.reinitialize();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is the third list entry. The assertion below confirms that this choice stored
        // the expected sensor name under STARTED_SENSOR_NAME.
        shadowOf(choice).clickOnItem(2);
        assertEquals("LPMS foot IMU", AppUtils.getPreferences().getString(Preferences.Keys.STARTED_SENSOR_NAME, null));
        // Polls at most 1000 times 10 ms, about 10 s. It returns quietly on timeout, so a short
        // list shows up only in the caller's later get(i) or size checks.
        for (int i = 0; i < 1000 && observed.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Tolerance is 0.05 m on each axis. A measured north offset of 0.68 passes against 0.7, while
     * 0.64 fails.
     */
    private static void assertOffset(double east, double north, GeoPoint from, GeoPoint to) {
        Vector2D v = from.vectorTo(to);
        assertEquals(east, v.x, 0.05);
        assertEquals(north, v.y, 0.05);
    }

    @Test
    public void playedSensorPositionsReachObserversAndTrackUntilStopAndStartOverOnReset() throws Exception {
        // Waits for the first position only, so stopSensors right after cuts the replay short.
        choosePlayedSensor(1);
        assertTrue(access.isReady());
        access.stopSensors();
        assertFalse(access.getEngine().isRunning());
        GeoPoint first = observed.get(0);
        // two steps north, then one east, of 0.7 m; the first 0.7 m north of the recording's GPS fix
        assertOffset(0, 0.7, RECORDING_START, first);
        // After two seconds the list still holds one point, which shows that no position is
        // delivered after stopSensors.
        Thread.sleep(2000);
        assertEquals(1, observed.size());

        // Both lists are cleared so that the second run is counted from scratch.
        observed.clear();
        indoor.clear();
        choosePlayedSensor(3);
        // Choosing the sensor again starts the walk over: its first point equals the first point
        // of the stopped run.
        assertEquals(first, observed.get(0));
        assertOffset(0, 0.7, observed.get(0), observed.get(1));
        assertOffset(0.7, 0, observed.get(1), observed.get(2));
        // The access's own position history holds the same sequence the observer and the indoor
        // listener received.
        assertEquals(observed, access.getPositions());
        assertEquals(observed, indoor);
        // assertSame requires the last position to wrap the very GeoPoint object the observer got,
        // not an equal copy.
        assertSame(observed.get(2), access.getLastPosition().getGeoPoint());
    }

    @Test
    public void aConnectionStartedFromTheMainThreadRunsUntilStopped() throws Exception {
        choosePlayedSensor(1);
        // the service holds the sensor access it started
        ReflectionHelpers.setStaticField(BackgroundService.class, "sensorAccess", access);
        // The handler does nothing and the third argument is null. Only the running state is
        // checked here.
        SensorConnection.start(RECORDING_START, new PositionHandler() {
            public void onPosition(GeoPoint position, GeoPoint startPosition) {
            }

            public void stop() {
            }
        }, null);
        assertTrue(SensorConnection.isRunning());
        SensorConnection.stopInstance();
        assertFalse(SensorConnection.isRunning());
        ReflectionHelpers.setStaticField(BackgroundService.class, "sensorAccess", null);
    }

    @Test
    public void manualPositioningFromAStartPoint() {
        // Each entry is {position, startPosition} from one onPosition call.
        final List<GeoPoint[]> run = new CopyOnWriteArrayList<GeoPoint[]>();
        // A one-element array lets the anonymous handler record stop() while the local stays
        // effectively final.
        final boolean[] stopped = {false};
        GeoPoint start = new GeoPoint(48.2, 16.37);
        // 0.0001 degrees of latitude north of start, same longitude.
        GeoPoint next = new GeoPoint(48.2001, 16.37);
        access.startManualPositioning(start, new PositionHandler() {
            public void onPosition(GeoPoint position, GeoPoint startPosition) {
                run.add(new GeoPoint[] {position, startPosition});
            }

            public void stop() {
                stopped[0] = true;
            }
        });
        access.setPosition(next);
        // Two observed points means the start point itself is reported as a position, followed by
        // the one set manually.
        assertEquals(2, observed.size());
        assertSame(start, observed.get(0));
        assertSame(next, observed.get(1));
        assertEquals(observed, access.getPositions());
        assertSame(next, access.getLastPosition().getGeoPoint());
        // The second onPosition call carries the new point together with the original start point.
        assertSame(start, run.get(1)[1]);
        assertSame(next, run.get(1)[0]);
        access.stopSensors();
        // stopSensors reaches the handler's stop() in manual mode.
        assertTrue(stopped[0]);
    }
}
