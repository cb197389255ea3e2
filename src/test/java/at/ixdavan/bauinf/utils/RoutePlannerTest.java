/*
 * Before each test, opens a copy of the shipped sample database and builds a RoutePlanner for
 * location 1 with its mapping. After each test the shared database is released. Routes are
 * compared as lists of points, with x and y in whole metres and z to one decimal. The tests cover
 * the stairs, waypoints taken in their given order, the best alternative by walking length, an
 * unreachable target, and getNodes for a location that has no graph.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.TestDb;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Routes over the sample hall's graph: two floors joined by stairs, the office closed off. */
public class RoutePlannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Location hall;
    private RoutePlanner planner;
    /**
     * Local coordinates where z = 3.5 marks the first floor and 0 the ground floor.
     */
    private final TimestampedPosition atEntrance = new TimestampedPosition(0, new Vector3D(5, 4, 0));
    private final Vector3D readingRoom = new Vector3D(12, 10, 3.5);
    private final Vector3D globe = new Vector3D(35, 15, 0);
    private final Vector3D cloakroom = new Vector3D(5, 14, 0);
    private final Vector3D office = new Vector3D(33, 10, 3.5);

    @Before
    public void openSample() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        // The test works on a copy, so the inserts in screenWithoutAGraphHasNoNodes never reach
        // the asset file.
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        hall = Location.getById(1);
        planner = new RoutePlanner(hall, hall.getMapping());
    }

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    private static String points(Path path) {
        List<String> ret = new ArrayList<String>();
        for (PathPoint p : path.getPathPoints()) {
            // Rounding to whole metres makes the route comparison independent of tiny
            // floating-point differences in x and y.
            ret.add(String.format("%.0f %.0f %.1f", p.getX(), p.getY(), p.getZ()));
        }
        return ret.toString();
    }

    @Test
    public void routeToTheFirstFloorGoesOverTheStairs() {
        Path route = planner.planRoute(atEntrance, Arrays.asList(readingRoom));
        assertEquals("[5 4 0.0, 10 4 0.0, 14 17 0.0, 19 17 3.5, 12 10 3.5]", points(route));
        // The stair segment from (14,17,0) to (19,17,3.5) adds only its horizontal 5 m. The total
        // is therefore 5 + 13.60 + 5 + 9.90 ≈ 33.5 m.
        assertEquals(5 + Math.hypot(4, 13) + 5 + Math.hypot(7, 7), route.getLength(), 1e-9);
        assertEquals("1", route.getDuration());
        // The route's points are GeoPoints, so the end is mapped back to local coordinates to
        // compare it with the target.
        Vector3D end = hall.getMapping().toLocal((GeoPoint) route.getPoints().get(route.getPointCount() - 1));
        assertEquals(12, end.x, 0.01);
        assertEquals(10, end.y, 0.01);
    }

    @Test
    public void routeThroughTwoWaypointsTakesThemInOrder() {
        Path route = planner.planRoute(atEntrance, Arrays.asList(globe, cloakroom));
        // After the globe, the route walks back over the same nodes to the entrance before going
        // to the cloakroom; the waypoints are not reordered.
        assertEquals("[5 4 0.0, 10 4 0.0, 25 10 0.0, 35 15 0.0, 25 10 0.0, 10 4 0.0, 5 4 0.0, 5 14 0.0]",
            points(route));
        // That is 2·(5 + 16.16 + 11.18) + 10 ≈ 74.7 m.
        assertEquals(2 * (5 + Math.hypot(15, 6) + Math.hypot(10, 5)) + 10, route.getLength(), 1e-9);
    }

    @Test
    public void bestAlternativeIsTheNearestReachableByWalking() {
        // the office is nearer than the globe through the air, but no edge leads into it; the
        // reading room is a longer walk than the globe
        Path route = planner.planBestRoute(atEntrance, Arrays.asList(office, readingRoom, globe));
        // Measured in a straight line, the office is 28.6 m away and the globe 32.0 m. By walking,
        // the globe takes 32.3 m and the reading room 33.5 m, so the globe wins.
        assertEquals("[5 4 0.0, 10 4 0.0, 25 10 0.0, 35 15 0.0]", points(route));
    }

    @Test
    public void targetTheGraphCannotReachGivesAnEmptyRoute() {
        Path route = planner.planRoute(atEntrance, Arrays.asList(globe, office));
        // One unreachable target empties the whole route, even though the globe alone can be
        // reached.
        assertEquals(0, route.getPointCount());
    }

    @Test
    public void screenWithoutAGraphHasNoNodes() throws Exception {
        TestDb.exec("INSERT INTO location VALUES(2, 'Park', NULL, 1)");
        TestDb.exec("INSERT INTO screen(id, name) VALUES(2, 'Park')");
        TestDb.exec("INSERT INTO screen_location VALUES(2, 2, 0)");
        // Adding id 2 with a screen but no graph leaves the 10 nodes of id 1 unchanged.
        assertEquals(10, RoutePlanner.getNodes(1).size());
        assertEquals(0, RoutePlanner.getNodes(2).size());
    }
}
