/*
 * Plays the map app on the sample database through AppHost in Robolectric, one user job per test,
 * by text commands such as "tap Menu" or "choose …". The host writes what the app shows into
 * screen, and the assertions search that text, often after a reset so that only one step's output
 * is searched. Each test starts from freshProcess, which sets up a start after the first. Most
 * tests then call openMap, which also records in nameOnSplash whether the splash named the
 * location. The helpers shown, toast and drawn read the window's views, the latest toast and the
 * map's draw calls.
 */
package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.comm.PositionReceiver;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.activities.PoiDetailsInput;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.views.LbsViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The map app on the sample database, its jobs played through the host as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MapAppTest {

    /**
     * Each test gets its own host and output buffer; tests call screen.reset() before a step so a
     * later contains() sees only what that step printed.
     */
    AppHost host = new AppHost();
    ByteArrayOutputStream screen = new ByteArrayOutputStream();
    /** Whether the splash showed the location's name. */
    boolean nameOnSplash;

    @Before
    public void freshProcess() {
        // The new process comes first, so the permission and the two preferences below are set on
        // its application before any activity starts; launch happens only in openMap.
        host.freshProcess(screen);
        // a start after the first: storage granted and the terms accepted
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences preferences = new Preferences(PreferenceManager.getDefaultSharedPreferences(AppHost.app()));
        preferences.putBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, true);
        // the user asked to be asked about the high-resolution images only at start-up
        preferences.putBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, true);
    }

    /** Starts the app, which opens the map of the sample database, and waits until the splash has gone. */
    LbsViewController openMap() throws Exception {
        // Polls in 200 ms settles, at most 50 rounds (10 s), until the map activity is on top; if
        // it never gets there, the cast at the end fails the test.
        host.launch();
        for (int i = 0; i < 50 && !(host.top() instanceof GenericLbsApp); i++) {
            host.settle(200);
        }
        // the splash hides once the screen has loaded and its time is up
        for (int i = 0; i < 100 && !shown(SplashScreenLayout.class).isEmpty(); i++) {
            // Each round, up to 100 of them (20 s), reads every visible text while the splash is
            // up; the |= keeps nameOnSplash true once the name has been seen, even if the splash
            // shows it only for part of the wait.
            for (TextView text : shown(TextView.class)) {
                nameOnSplash |= text.getText().toString().equals("Example Hall");
            }
            host.settle(200);
        }
        // The returned controller is used by tests to read the zoom and the transformation, and to
        // draw the map.
        return (LbsViewController) app().getViewController();
    }

    /** The visible views of the type in the top activity's window, under any dialog. */
    <T extends View> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The true asks for visible views only, so views hidden under the splash or in gone
        // layouts are not returned.
        AppHost.collect(host.top().getWindow().getDecorView(), type, found, true);
        return found;
    }

    /** The latest toast once one begins with the text, which work on other threads may show later. */
    String toast(String start) throws Exception {
        // Waits at most 25 settles of 200 ms (5 s). String.valueOf turns "no toast yet" (null)
        // into a string so startsWith cannot throw. The latest toast is returned even when it
        // never matched, so an assertEquals on it reports what was actually shown.
        for (int i = 0; i < 25 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start); i++) {
            host.settle(200);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    GenericLbsApp app() {
        return (GenericLbsApp) host.top();
    }

    /** What the map draws: "picture", the plan's outlines (x extents/length), circles and texts. */
    static String drawn(View map) {
        final List<String> shapes = new ArrayList<String>();
        // Only these four calls are recorded, in the order the map makes them; every other draw
        // call goes to the plain Canvas and leaves no entry.
        map.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                shapes.add("picture");
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                RectF r = new RectF();
                path.computeBounds(r, true);
                // PathMeasure with forceClosed measures only the first contour, closed. For
                // example, a contour spanning x from 0 to 10 whose closed length rounds to 36 is
                // listed as "0-10/36".
                shapes.add(String.format("%.0f-%.0f/%.0f", r.left, r.right, new PathMeasure(path, true).getLength()));
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                // The Paint.Style name and then the float radius, e.g. "FILL 1.5"; tests match
                // pairs such as "FILL r, STROKE 3r" as adjacent list entries.
                shapes.add(paint.getStyle() + " " + radius);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                shapes.add(text);
            }
        });
        return shapes.toString();
    }

    @Test
    public void theMapShowsTheHomePictureAndPlanAfterTheSplashWithTheLocationName() throws Exception {
        LbsViewController map = openMap();
        assertTrue(nameOnSplash);
        assertTrue(shown(SplashScreenLayout.class).isEmpty());
        // The home picture is drawn first, then the plan outlines in their draw order; the whole
        // list is also the failure message.
        assertTrue(drawn(map), drawn(map).startsWith("[picture, 0-10/36, 10-40/100, 0-10/44"));
    }

    @Test
    public void aDatabaseWithoutAHomeScreenIsToldAndTheMapCloses() throws Exception {
        host.play("start com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher");
        // The launcher start above sets up the backend before initDatabases, so the database
        // directory exists for the new user database.
        BackendAccess.initDatabases();
        File mine = new File(BackendAccess.getExternalDbDir(true), "mine.h2.db");
        BackendAccess.createUserDb(mine, "My notes", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        CadmsDB.open(mine);
        // Clears the home flag on every screen row, so the database has no home screen.
        QueryRunner.update("UPDATE screen SET home = ?", false);
        CadmsDB.getCurrent().commit();
        // The instance is released after the commit, so the app opens the file itself when it is
        // started on it below.
        CadmsDB.releaseInstance();
        // The extra names the database without its ".h2.db" ending, as the file created above
        // shows.
        host.play("start com.beltavio.android.lbs.activities.generic.GenericLbsApp DbToLoadName=mine");
        assertEquals("Error: No HomeScreen set!", toast("Error"));
        // The map closes some time after the toast; this polls at most 5 s for it to leave the
        // top.
        for (int i = 0; i < 25 && host.top() instanceof GenericLbsApp; i++) {
            host.settle(200);
        }
        assertFalse(host.top() instanceof GenericLbsApp);
    }

    @Test
    public void theMainMenuSwitchesToTheOtherFloorAndBack() throws Exception {
        LbsViewController map = openMap();
        host.play("tap Menu");
        host.play("tap Floor up");
        assertEquals("First floor", app().getCurrentControlName());
        // The first floor has its own outlines; going back down gives the ground floor's first
        // three outlines again.
        assertTrue(drawn(map), drawn(map).startsWith("[picture, 0-25/90, 25-40/70, "));
        host.play("tap Menu");
        host.play("tap Floor down");
        assertTrue(drawn(map), drawn(map).startsWith("[picture, 0-10/36, 10-40/100, 0-10/44, "));
    }

    @Test
    public void fingersPanAndZoomTheMapAndALongPressShowsTheFeedback() throws Exception {
        LbsViewController map = openMap();
        // Cloned so that later changes to the transformation leave the kept values alone; index 2
        // follows the horizontal drag, as the assertion after the drag shows.
        double[] before = map.getTransformation().m.clone();
        host.play("drag contentView 60 0");
        // A 60 px drag to the right raises m[2] by 60, within 1 px.
        assertEquals(before[2] + 60, map.getTransformation().m[2], 1);
        double zoom = map.getZoom();
        host.play("pinch contentView 2");
        // A pinch with factor 2 lowers getZoom below two thirds of its earlier value, so a smaller
        // value here shows more detail.
        assertTrue(map.getZoom() < zoom / 1.5);
        host.play("doubletap contentView");
        // The double tap sets the zoom to exactly 50, whatever it was before.
        assertEquals(50, map.getZoom(), 1e-9);

        // the finger rests until the long press on the map drawn: the circle, its outline three times as wide
        drawn(map);
        View window = host.top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The finger goes down at window point (160, 300) and stays down. Idling the main looper
        // 20 ms past the long-press timeout lets the long press fire before any up event.
        AppHost.touch(window, down, MotionEvent.ACTION_DOWN, 160, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 20));
        String circles = drawn(map);
        // For example, if 35 px are 4 map units, r is 2.0 and the list must hold "FILL 2.0, STROKE
        // 6.0".
        float r = map.pixelsToMapUnits(35) / 2f;
        assertTrue(circles, circles.contains("FILL " + r + ", STROKE " + 3 * r));
        // The up event carries the same down time, so it ends this gesture; one second later no
        // stroked circle is drawn.
        AppHost.touch(window, down, MotionEvent.ACTION_UP, 160, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawn(map).contains("STROKE"));
    }

    @Test
    public void theServiceMenuRotatesShowsAndClearsTheTrackSwitchesSavesAScreenshotAndConnects() throws Exception {
        LbsViewController map = openMap();
        host.play("menu Service");
        host.play("choose Rotate the map");
        host.play("tap increaseRotationBtn");
        host.play("tap cancelSetRotationBtn");
        // Increase and then cancel leave the stored rotation at 15.1°, and the dialog's degree
        // field showed the same value.
        assertEquals(15.1, app().getCurrentScreen().getProperties().getRotation(), 1e-6);
        assertTrue(screen.toString().contains("[textSetDegree] \"15.1°\""));

        host.play("menu Service");
        host.play("choose Show the sensor track");
        assertTrue(app().isShowSensorTrack());
        // A position is put straight into the sensor access, so that clearing the track has
        // something to remove.
        BackgroundService.getSensorAccess().getPositions().add(new GeoPoint(48.2081, 16.3732));
        host.play("menu Service");
        host.play("choose Clear the sensor track");
        assertTrue(app().getPositions().isEmpty());
        host.play("menu Service");
        host.play("choose Hide the sensor track");
        assertFalse(app().isShowSensorTrack());

        // each switch names what it turns to
        host.play("menu Service");
        // Each choose flips one switch, and the menu item then names the opposite state. After
        // these three choices the next menu must offer all floors and Off again.
        host.play("choose Show the route on all floors");
        host.play("menu Service");
        host.play("choose Show the route only on the current floor");
        host.play("menu Service");
        host.play("choose On automatic floor plan switch");
        screen.reset();
        host.play("menu Service");
        assertTrue(screen.toString().contains("item: Show the route on all floors"));
        assertTrue(screen.toString().contains("item: Off automatic floor plan switch"));

        screen.reset();
        host.play("choose Save a screenshot");
        // The toast is "Saved to" followed directly by the file path, so cutting off the prefix
        // gives the file to check for content.
        String saved = toast("Saved to");
        assertTrue(screen.toString(), saved.startsWith("Saved to"));
        assertTrue(new File(saved.substring("Saved to".length())).length() > 0);

        PositionReceiver receiver = new PositionReceiver(0, new PrintStream(new ByteArrayOutputStream()));
        new Thread(receiver).start();
        // The receiver's port is written into the General settings, so the connect step reaches
        // this receiver; the receiver's own output goes to a buffer nobody reads.
        SettingsManager.getSettings("General").putString("position_receiver_port", String.valueOf(receiver.getPort()));
        host.play("menu Service");
        host.play("choose Send positions to a receiver: ?");
        host.play("type 127.0.0.1");
        host.play("choose Connect");
        assertEquals("The network connection has been started.", toast("The network"));
        // The channel and the receiver are closed so that no connection or thread is left running
        // after the test.
        BackgroundService.closeCommChannel();
        receiver.close();
    }

    @Test
    public void thePoisShowOnTheMapAndInTheListAreFilteredFoundAndOpenedAndBackLeavesStepByStep() throws Exception {
        LbsViewController map = openMap();
        GenericLbsApp app = app();
        // The map draws the POI labels as text, so a POI's name shows up in drawn().
        assertTrue(drawn(map), drawn(map).contains("Globe"));
        host.play("tap Menu");
        host.play("tap Search");
        // Before a category is chosen, the search lists POIs of every category.
        assertTrue(screen.toString().contains("\"Printing press\"") && screen.toString().contains("\"Reading room\""));
        screen.reset();
        host.play("tap Exhibits");
        // Choosing Exhibits keeps only that category's POIs: the Globe stays and the Cloakroom
        // goes.
        assertTrue(screen.toString().contains("\"Globe\"") && !screen.toString().contains("\"Cloakroom\""));
        host.play("type library");
        host.play("tap Search");
        // Tapping a result opens it; back returns to the filter menu for the next search.
        host.play("tap Example Hall");
        host.play("back");
        host.play("type submarine");
        screen.reset();
        host.play("tap Search");
        // After a search for a word that no POI has, no list row with a text1 view is printed.
        assertFalse(screen.toString().contains("text1"));
        // The upper-case query still finds "Globe", so matching ignores case.
        host.play("type GLOBE");
        host.play("tap Search");
        screen.reset();
        host.play("tap Globe");
        assertTrue(map.isInfoScreenShown());
        assertTrue(screen.toString().contains("\"A globe two metres wide\""));

        // Back closes one layer at a time: the info screen, then the filter menu, then the main
        // view with its Menu button, and only the last back finishes the activity.
        host.play("back");
        assertFalse(map.isInfoScreenShown());
        assertTrue(map.isFilterMenuActive());
        host.play("back");
        assertFalse(map.isFilterMenuActive());
        assertTrue(host.views(View.class).toString(), host.find("Menu").isShown());
        host.play("back");
        assertTrue(app.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a phone does
    public void categoriesAreCreatedWithAnIconRenamedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
        openMap();
        File picture = new File(AppHost.app().getCacheDir(), "shop.png");
        FileOutputStream png = new FileOutputStream(picture);
        // A 40 x 20 PNG in the cache directory stands for a picture the user picks; the empty text
        // file stands for a file that is no picture.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        File text = new File(AppHost.app().getCacheDir(), "note.txt");
        new FileOutputStream(text).close();
        host.play("tap Menu");
        host.play("tap Search");
        host.play("tap +");
        assertTrue(host.top() instanceof PoiDetailsInput);
        host.play("tap label");
        // Typing no text and confirming must be refused with an Error dialog; its OK leaves the
        // label still to be set.
        host.play("type inputText");
        host.play("choose OK");
        assertEquals("Error", shadowOf((AlertDialog) host.topDialog()).getTitle().toString());
        host.play("choose OK");
        host.play("tap label");
        host.play("type inputText Shop");
        host.play("choose OK");
        host.play("tap icon");
        host.play("grant");
        screen.reset();
        // Answering the picker with the text file must not print a line starting with "! " to
        // screen.
        host.play("answer RESULT_OK " + text);
        assertFalse(screen.toString(), screen.toString().contains("\n! "));
        host.play("tap icon");
        host.play("answer RESULT_OK " + picture);
        Bitmap icon = ((BitmapDrawable) ((ImageView) host.find("icon")).getDrawable()).getBitmap();
        // The 40 x 20 picture keeps its 2:1 ratio as the icon.
        assertEquals(2 * icon.getHeight(), icon.getWidth());
        host.play("tap saveButton");
        assertTrue(screen.toString().contains("Button \"Shop\""));

        // A long tap on a category button opens it for editing in the same input screen, where it
        // is renamed and later deleted.
        host.play("longtap Shop");
        host.play("tap label");
        host.play("type inputText Shops");
        host.play("choose OK");
        host.play("tap saveButton");
        host.play("longtap Shops");
        screen.reset();
        host.play("tap deleteButton");
        assertTrue(host.top() instanceof GenericLbsApp);
        assertFalse(screen.toString().contains("\"Shops\""));

        // a category with POIs stays
        host.play("longtap Exhibits");
        host.play("tap deleteButton");
        assertTrue(host.top() instanceof PoiDetailsInput);
        assertEquals("Exhibits", PoiCategory.getById(2).getLabel());
    }

    @Test
    public void aScannedStartPositionIsMarkedAndTheMapCentredOnItsFloor() throws Exception {
        LbsViewController map = openMap();
        host.play("tap Menu");
        host.play("tap Scan a QR code");
        // Scanning hands the job to another app, which the host prints as an intent.
        assertTrue(screen.toString().contains("intent for another app: com.google.zxing.client.android.SCAN"));
        // in the library upstairs, local (10, 10) at 3.5 m
        GeoPoint library = map.toGeoPoint(new Vector2D(10, 10));
        // a first code with an end and no start
        host.play("answer RESULT_OK SCAN_RESULT=end=" + library.getLatitude() + "," + library.getLongitude() + ",3.5");
        // An end without a start must be taken without a "! " line in the output.
        assertFalse(screen.toString(), screen.toString().contains("\n! "));
        host.play("tap Menu");
        host.play("tap Scan a QR code");
        host.play("answer RESULT_OK SCAN_RESULT=start=" + library.getLatitude() + "," + library.getLongitude() + ",3.5");
        assertEquals("First floor", app().getCurrentControlName());
        Vector2D centre = new Vector2D(10, 10);
        map.getTransformation().applyTo(centre);
        // With a start on the first floor, the map switches to that floor and puts local (10, 10)
        // at the view's centre, within half a pixel on each axis; the stroked circle is the
        // position marker.
        assertEquals(map.getWidth() / 2.0, centre.x, 0.5);
        assertEquals(map.getHeight() / 2.0, centre.y, 0.5);
        assertTrue(drawn(map).contains("STROKE"));
    }
}
