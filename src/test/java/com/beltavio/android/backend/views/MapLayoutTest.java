/*
 * Drives MapLayout on a Robolectric activity laid out as a 400 by 400 px view and checks what it
 * reports. The gesture test sends synthetic touch streams through touch(), which takes each
 * gesture's start time from the shared down field, and records listener callbacks in calls as text
 * with map coordinates. The database tests open a copy of the shipped database and load the first
 * location's mapping, picture, floors and a planned route into the map. They then check the
 * resulting zoom and transformation, or the route paths that onDraw hands to a capturing canvas.
 */
package com.beltavio.android.backend.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.RoutePlanner;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.res.Colors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapLayoutTest {
    /**
     * A fresh folder for each test, removed afterwards, so each database test opens its own copy
     * of the asset.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Listener callbacks in arrival order, as produced by at(); each section of the gesture test
     * clears it before the next one starts.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Down time shared by every event of one gesture; it is set afresh before each gesture so that
     * event times count from it.
     */
    private long down;

    /**
     * Rounds to one decimal so that float noise in the view-to-map conversion doesn't break the
     * string comparisons, e.g. 9.99999 prints as 10.0.
     */
    private static String at(String call, Vector2D p) {
        return String.format("%s %.1f %.1f", call, p.x, p.y);
    }

    /**
     * Builds one MotionEvent whose pointers come from consecutive x, y pairs in xy, with ids 0, 1
     * and so on in that order, and hands it straight to onTouchEvent. time is the offset from
     * down, so a run of calls with rising times forms one gesture; an odd trailing value is
     * ignored.
     */
    private void touch(MapLayout map, int action, long time, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Besides the pointers, obtain gets meta and button state 0, x and y precision 1, and
        // device id, edge flags, source and flags all 0.
        map.onTouchEvent(MotionEvent.obtain(down, down + time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void gesturesReachTheListenersInMapUnits() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        MapLayout map = new MapLayout(a, null);
        // 400 px across 100 map units: 4 px a unit, the view's centre at map (0, 0), north up
        map.layout(0, 0, 400, 400);
        // Each callback records its name and the point it receives, so the asserts check both the
        // order of callbacks and the conversion into map units.
        map.attach(new TouchListener() {
            @Override
            public void onPressStart(Vector2D p) {
                calls.add(at("press", p));
            }

            @Override
            public void onDragStart(Vector2D p) {
                calls.add(at("dragStart", p));
            }

            @Override
            public void onDragEnd(Vector2D p) {
                calls.add(at("dragEnd", p));
            }

            @Override
            public void onDoubleTap(Vector2D p) {
                calls.add(at("doubleTap", p));
            }

            @Override
            public void onLongPress(Vector2D p) {
                calls.add(at("longPress", p));
            }
        });

        // pan 40 px right: the map point under the finger goes along
        down = SystemClock.uptimeMillis();
        // Down at (240, 160) is 40 px right of and 40 px above the centre; at 4 px a unit with
        // north up, that is map (10, 10).
        touch(map, MotionEvent.ACTION_DOWN, 0, 240, 160);
        touch(map, MotionEvent.ACTION_MOVE, 20, 260, 160);
        touch(map, MotionEvent.ACTION_MOVE, 40, 280, 160);
        touch(map, MotionEvent.ACTION_UP, 60, 280, 160);
        // Drag start and end report the same map point as the press because the map moves with the
        // finger. The pan leaves the view's centre at map (10 - 80 / 4, 0) = (-10, 0).
        assertEquals("[press 10.0 10.0, dragStart 10.0 10.0, dragEnd 10.0 10.0]", calls.toString());
        calls.clear();

        // pinch out from 100 px to 300 px apart around (200, 200): 1.5 times nearer
        down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, 0, 150, 200);
        // The second finger goes down as pointer index 1, which the shifted bits of the action
        // encode.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 150, 200, 250, 200);
        touch(map, MotionEvent.ACTION_MOVE, 20, 100, 200, 300, 200);
        touch(map, MotionEvent.ACTION_MOVE, 30, 50, 200, 350, 200);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 50, 200, 350, 200);
        touch(map, MotionEvent.ACTION_UP, 50, 50, 200);
        // The zoom is the view's width in map units, so from 100 the expected value is 100 / 1.5 ≈
        // 66.7, i.e. 6 px a unit.
        assertEquals(100 / 1.5, map.getZoom(), 1e-6);
        // Running the main looper's delayed messages here lets any late gesture callbacks fire
        // before calls is cleared, so they don't show up in the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        calls.clear();

        // double tap at the view's centre, which the pinch kept at map (-10, 0)
        down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, 0, 200, 200);
        touch(map, MotionEvent.ACTION_UP, 50, 200, 200);
        // The second tap's down time lies 150 ms after the first, inside the double-tap window, so
        // the pair counts as a double tap rather than two single taps.
        down += 150;
        touch(map, MotionEvent.ACTION_DOWN, 0, 200, 200);
        touch(map, MotionEvent.ACTION_UP, 50, 200, 200);
        // Each down reports a press, and the double tap is reported between them; all three are at
        // (-10, 0) because the pinch kept the centre in place.
        assertEquals("[press -10.0 0.0, doubleTap -10.0 0.0, press -10.0 0.0]", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        calls.clear();

        // long press 60 px right of the centre: 60 / 6 = 10 units
        down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, 0, 260, 200);
        // Holding for a second without moving or lifting lets the long-press timeout fire on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The centre at x -10 plus those 10 units lands on map x 0; the finger is on the centre
        // row, so y stays 0.
        assertEquals("[press 0.0 0.0, longPress 0.0 0.0]", calls.toString());
    }

    @Test
    public void theHomePictureIsFittedIntoTheViewAtItsPlace() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        // The open has to succeed, or the location, mapping and picture read below have no data
        // behind them.
        assertTrue(new AppModel().open(copy));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MapLayout map = new MapLayout(a, null);
        map.layout(0, 0, 400, 400);
        // as the navigation screen loads the hall: its plan's mapping, then its picture
        Location hall = Location.getById(1);
        IpsMapping mapping = hall.getMapping();
        // The mapping's transform and the zone of its first reference area's centre are both set
        // before showPicture, so the picture is placed with them in force.
        map.setMatrixLocalToGlobalTranslationPlan(IpsMapping.toMatrix(mapping.getTransform()));
        map.setZoneInfo(mapping.getReferenceAreas().get(0).getCenter().getZone(),
            mapping.getReferenceAreas().get(0).getCenter().getZoneNumber());
        map.showPicture(new Picture(DbImage.forLocation(hall).get(0)));
        // The database instance is released once all reads are done; the checks below use only the
        // map's own state.
        CadmsDB.releaseInstance();

        // 60 m wide, centred on local (20, 10)
        assertEquals(60, map.getZoom(), 0.01);
        Vector2D centre = new Vector2D(20, 10);
        // applyTo changes the vector in place, mapping local plan coordinates to view pixels;
        // local (20, 10) landing on (200, 200) shows that the picture is centred there.
        map.getTransformation().applyTo(centre);
        assertEquals(200, centre.x, 0.01);
        assertEquals(200, centre.y, 0.01);
    }

    /** The x extents of the route lines that the map draws. */
    public static String routeLines(MapLayout map) {
        final List<String> lines = new ArrayList<String>();
        // Route paths are told apart from other paths only by this paint colour.
        final int routeColor = AppUtils.getColorRes(Colors.route_track_color);
        // An anonymous Canvas subclass records drawPath calls instead of rendering them; onDraw is
        // called directly, without layout passes or invalidation.
        map.onDraw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getColor() == routeColor) {
                    RectF r = new RectF();
                    // Takes the exact bounds of the path and keeps only left and right, rounded to
                    // whole numbers, e.g. a line from x 5 to 14 gives "5-14".
                    path.computeBounds(r, true);
                    lines.add(String.format("%.0f-%.0f", r.left, r.right));
                }
            }
        });
        return lines.toString();
    }

    /**
     * Shared setup for the route test: opens a fresh copy of the shipped database, gives AppUtils
     * the activity as its context and lays out the map at 400 by 400 px. The database stays open
     * for the caller, which releases it once it has finished reading.
     */
    private MapLayout hallMap() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.setContext(a);
        MapLayout map = new MapLayout(a, null);
        map.layout(0, 0, 400, 400);
        return map;
    }

    @Test
    public void routeIsDrawnOnTheFloorShownUnlessOnAllFloors() throws Exception {
        MapLayout map = hallMap();
        Location hall = Location.getById(1);
        // Loads the location's first model and takes the floors of its first building; floors 0
        // and 1 are where the route starts and where it ends.
        List<Floor> floors = IpsModel.forLocation(hall).get(0).load(true, false).getBuildings().get(0).getFloors();
        // from the entrance over the stairs (x 14 to 19) to the reading room upstairs
        at.ixdavan.bauinf.db.Path route = new RoutePlanner(hall, hall.getMapping()).planRoute(
            new TimestampedPosition(0, new Vector3D(5, 4, 0)), Arrays.asList(new Vector3D(12, 10, 3.5)));
        // The route and the floors are fully read before the database is released.
        CadmsDB.releaseInstance();
        map.setRoute("Reading room", null, route);

        map.showFloor(floors.get(0));
        // On floor 0, only the part from the start at x 5 to the foot of the stairs at x 14 is
        // drawn.
        assertEquals("[5-14]", routeLines(map));
        map.showFloor(floors.get(1));
        // On floor 1, only the part from the top of the stairs at x 19 back to the target at x 12
        // is drawn.
        assertEquals("[12-19]", routeLines(map));
        // The preference is read when drawing, so with floor 1 still shown the whole route, x 5 to
        // 19, appears without another showFloor call.
        AppUtils.getPreferences().putBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, true);
        assertEquals("[5-19]", routeLines(map));
    }
}
