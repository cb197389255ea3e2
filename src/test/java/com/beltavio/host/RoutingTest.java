/*
 * Plays routes and tours on the sample hall's map through AppHost in Robolectric. Each test starts
 * at the map after a first start. route opens the filter menu and taps through a category to a
 * route. shown joins every text on screen, and routeWidth sums the x extents of the route lines
 * that MapLayoutTest.routeLines reports, so a width of 0 means no route is drawn. Positions are
 * given as local x, y and height with the host's position command.
 */
package com.beltavio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.MapLayout;
import com.beltavio.android.backend.views.MapLayoutTest;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Routes and tours on the sample hall's map, played through the host as a user would. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    AppHost host = new AppHost();
    ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void openTheMap() throws Exception {
        // A first start: grant storage, wait 1 s for the terms page, accept, then 4 s for the map
        // to load.
        host.freshProcess(screen);
        host.launch();
        host.play("grant");
        host.play("wait 1000");
        host.play("tap Accept");
        host.play("wait 4000");
        assertTrue(screen.toString(), host.top() instanceof GenericLbsApp);
    }

    MapLayout map() {
        // The top activity is cast each time because the map screen is reached anew in every test.
        return ((BELTAVIONavigationActivity) host.top()).getViewController();
    }

    /** From the filter menu: the category, then the entry or the route over the list. */
    void route(String category, String... taps) throws Exception {
        host.play("tap Menu");
        host.play("tap Search");
        host.play("tap " + category);
        for (String tap : taps) {
            host.play("tap " + tap);
        }
        // The half-second wait lets the route be computed and drawn before the caller checks it.
        host.play("wait 500");
    }

    /** The texts the user sees. */
    String shown() {
        StringBuilder texts = new StringBuilder();
        for (TextView view : host.views(TextView.class)) {
            // Texts are joined with '|' so a test can search them all at once and print them on
            // failure.
            texts.append(view.getText()).append('|');
        }
        return texts.toString();
    }

    /** The widths in pixels of the route lines drawn. */
    int routeWidth() {
        int width = 0;
        // Each "a-b" pair in the route lines adds b − a; for example "0-10" and "25-40" give 10 +
        // 15 = 25.
        Matcher m = Pattern.compile("(-?\\d+)-(-?\\d+)").matcher(MapLayoutTest.routeLines(map()));
        while (m.find()) {
            width += Integer.parseInt(m.group(2)) - Integer.parseInt(m.group(1));
        }
        return width;
    }

    @Test
    public void routeToAPoiUpstairsShowsOnTheFloorThenOnAllFloorsIsDescribedAndCleared() throws Exception {
        host.play("position 5 4 0");
        // From local (5, 4) on the ground floor to a POI upstairs, the route description has a
        // second section.
        route("Services", "Reading room", "Route to");
        // over the stairs: a section on each floor
        assertTrue(shown(), shown().contains("Section 2") && shown().contains("14 m at a height of 3.5 m"));
        int onTheFloor = routeWidth();
        assertTrue(onTheFloor > 0);

        host.play("tap Route details");
        host.play("choose Show the route on all floors");
        // Drawing all floors adds the other floor's lines, so the summed width grows.
        assertTrue(routeWidth() > onTheFloor);

        host.play("tap Clear the route");
        assertEquals(0, routeWidth());
        assertFalse(shown().contains("Section 1"));
    }

    @Test
    public void twoWaypointsInOrderOrTheNearestOfThem() throws Exception {
        host.play("position 5 4 0");
        // the printing press, then the globe
        route("Exhibits", "Route through all");
        assertTrue(shown(), shown().contains("32 m at a height of 0.0 m"));
        route("Exhibits", "Route to the nearest");
        assertTrue(shown(), shown().contains("21 m at a height of 0.0 m"));
    }

    @Test
    public void withoutAPositionTheRouteWaitsForTheFirstOne() throws Exception {
        // With no position yet, nothing is drawn; the first position then computes and draws the
        // waiting route.
        route("Exhibits", "Globe", "Route to");
        assertEquals(0, routeWidth());
        host.play("position 5 4 0");
        assertTrue(shown(), shown().contains("32 m at a height of 0.0 m"));
        assertTrue(routeWidth() > 0);
    }

    @Test
    public void anUnreachableTargetOrAMapWithoutRoutingIsToldAndNothingDrawn() throws Exception {
        // the office upstairs, which no edge of the graph leads into
        host.play("position 30 10 3.5");
        // From a room with no graph edge into it, no route exists, and the toast says so.
        route("Exhibits", "Globe", "Route to");
        assertEquals(screen.toString(), "No route was found.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, routeWidth());

        // the hall without its routing graph
        QueryRunner.update("DELETE FROM route_edge");
        QueryRunner.update("DELETE FROM route_node");
        host.play("position 5 4 0");
        route("Exhibits", "Globe", "Route to");
        assertEquals("This map offers no routing.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, routeWidth());
    }

    @Test
    public void toursListTheDatabasesPathsAndDrawTheOneChosen() throws Exception {
        host.play("tap Menu");
        host.play("tap Tours");
        ListAdapter tours = ((AlertDialog) host.topDialog()).getListView().getAdapter();
        assertEquals(2, tours.getCount());
        // The list has "No tour" first and then each tour with its time and length on a second
        // line; choose names an item with the line break written as a space.
        assertEquals("No tour", tours.getItem(0));
        assertEquals("Short tour\n10 min, 54 m", tours.getItem(1));
        host.play("choose Short tour 10 min, 54 m");
        assertTrue(routeWidth() > 0);

        host.play("tap Menu");
        host.play("tap Tours");
        host.play("choose No tour");
        assertEquals(0, routeWidth());
        // Choosing "No tour" removes the tour without the failure toast.
        assertNotEquals("No route was found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destinationAndRouteGoToAMapsAppWithTheirCoordinates() throws Exception {
        // far enough from the hall for a route that a maps app shows
        host.play("position 1200 0 0");
        route("Exhibits", "Globe", "Route to");
        GeoPoint start = CommRegistry.getMapping().toGlobal(new Vector3D(1200, 0, 0));
        GeoPoint globe = CommRegistry.getMapping().toGlobal(new Vector3D(35, 15, 0));

        host.play("tap Route details");
        host.play("choose Show the destination in a maps app");
        assertCoordinates("q=", globe);
        host.play("tap Route details");
        host.play("choose Show the route in a maps app");
        assertCoordinates("maps/dir/\\?api=1&origin=", start);
        assertCoordinates("&destination=", globe);
    }

    /** The last intent for another app holds the point's coordinates after the text. */
    void assertCoordinates(String before, GeoPoint point) {
        String shown = screen.toString();
        assertTrue(shown, shown.contains("intent for another app: android.intent.action.VIEW"));
        // Only the last VIEW intent is checked, so an earlier intent in screen cannot satisfy the
        // match.
        String intent = shown.substring(shown.lastIndexOf("intent for another app: android.intent.action.VIEW"));
        // before is regex text, so callers escape "?" as "\\?". Latitude and longitude follow it,
        // separated by a comma, and must match to within 1e-7.
        Matcher m = Pattern.compile(before + "([-0-9.]+),([-0-9.]+)").matcher(intent);
        assertTrue(intent, m.find());
        assertEquals(point.getLatitude(), Double.parseDouble(m.group(1)), 1e-7);
        assertEquals(point.getLongitude(), Double.parseDouble(m.group(2)), 1e-7);
    }
}
