/*
 * Opens a fresh copy of the shipped sample database before each test and checks what its rows
 * produce through the model classes. Covered are the home screen's location, building, floors,
 * picture, points of interest, tour and search, plus category filtering and wildcard search after
 * extra inserts. The last test rebuilds a database from the schema and sample scripts and compares
 * both as SQL, so the shipped file has to change whenever those scripts do. db is the database
 * that AppModel.open registered, and the shared instance is released after every test so the next
 * one can open another file.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleDatabaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CadmsDB db;

    @Before
    public void openShippedSample() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        // Read from CommRegistry right after opening, so it is the copy that AppModel.open
        // registered.
        db = CommRegistry.getDatabase();
    }

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    /** The current database as SQL, without the user line (its password salt is random). */
    private static List<String> script() throws Exception {
        List<String> ret = new ArrayList<String>();
        // H2's SCRIPT statement returns the whole database as SQL, one statement per row in the
        // first column.
        try (PreparedStatement st = CadmsDB.getInstance().prepareStatement("SCRIPT");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                if (!rs.getString(1).startsWith("CREATE USER")) {
                    ret.add(rs.getString(1));
                }
            }
        }
        return ret;
    }

    @Test
    public void homeScreenShowsTheHallWithItsFloorsPicturePoisAndTour() throws Exception {
        ScreenHolder home = ScreenHolder.getHomeScreen();
        assertEquals(ScreenProperties.Type.GEO, home.getProperties().getType());
        List<Location> locations = LocationFinder.findForScreen(home.getProperties());
        assertEquals(1, locations.size());
        Location hall = locations.get(0);
        IpsMapping mapping = hall.getMapping();

        IndoorModel model = IpsModel.forLocation(hall).get(0).load(true, false);
        Building building = model.getBuildings().get(0);
        assertEquals(2, building.getFloors().size());
        Floor upstairs = building.getFloors().get(1);
        assertEquals("First floor", upstairs.getName());
        assertEquals(3.5, upstairs.getElevation(), 0);
        assertEquals(2, upstairs.getAreas().size());
        assertEquals(4, upstairs.getAreas().get(0).getOutline().getPoints().size());
        // Maps local (5, 4, 0) to global with the location's mapping, then back to local through
        // the model, and expects x to return as 5 within 1e-6.
        assertEquals(5, model.toLocalPosition(mapping.toGlobal(new Vector3D(5, 4, 0))).x, 1e-6);

        // The picture is centred on local (20, 10) of the hall's plan.
        Picture picture = new Picture(DbImage.forLocation(hall).get(0));
        Vector3D centre = mapping.toLocal(picture.getPosition());
        assertEquals(20, centre.x, 0.01);
        assertEquals(10, centre.y, 0.01);
        db.loadPictureData(picture);
        // Only the second byte is checked, which shows that loadPictureData actually filled the
        // picture's data.
        assertEquals('P', picture.getData()[1]);

        List<POI> pois = POI.find(hall, home.getProperties());
        assertEquals(5, pois.size());
        for (POI poi : pois) {
            // Every point of interest on the home screen sits directly under the screen's primary
            // category.
            assertEquals(home.getPrimaryCategory(), poi.getCategory().getParent());
        }

        Path tour = Path.findFrom(hall).get(0);
        assertEquals(4, tour.getPointCount());
        Vector3D start = mapping.toLocal(tour.getPoints().get(0));
        assertEquals(5, start.x, 0.01);
        assertEquals(4, start.y, 0.01);

        SearchQuery query = new SearchQuery();
        query.setSearchText("LIBRARY");
        // The upper-case text still yields the hall among the location results, which are keyed by
        // location id.
        assertEquals(hall.getName(), db.search(query).getLocationResults().get(hall.getId()).getName());
        assertEquals("Example Hall", db.getAppInfo().getAppName());
    }

    @Test
    public void poisOfOtherCategoryTreesAreNotOnTheScreenAndSearchTakesWildcards() throws Exception {
        // Adds a category and one point of interest in it; the test expects that point at the hall
        // but outside the home screen's category tree.
        TestDb.exec("INSERT INTO poi_category VALUES(9, 'Depot', NULL, NULL, 0, 0)");
        TestDb.exec("INSERT INTO poi VALUES(9, 9, 1, 'Stored maps', NULL, 1, 1, 0)");
        Location hall = db.getLocation(1);
        // Filtering by the home screen keeps the five sample points, while null screen properties
        // give all six, including the new one.
        assertEquals(5, POI.find(hall, ScreenHolder.getHomeScreen().getProperties()).size());
        assertEquals(6, POI.find(hall, null).size());

        SearchQuery query = new SearchQuery();
        // The asterisk matches any run of text between the two words, giving one picture result
        // and no location results.
        query.setSearchText("hall*above");
        assertEquals(1, db.search(query).getPictureResults().size());
        assertEquals(0, query.getLocationResults().size());
        // An underscore is not treated as a single-character wildcard, so this text finds no
        // picture.
        query.setSearchText("h_ll");
        assertEquals(0, db.search(query).getPictureResults().size());
    }

    @Test
    public void shippedFileHoldsWhatTheScriptsMake() throws Exception {
        List<String> shipped = script();
        // Opening the rebuilt file makes it the current database, so the second script() call
        // reads it and not the shipped copy.
        CadmsDB.open(TestDb.makeFromScripts(tmp.getRoot(), "fresh", "schema.sql", "sample.sql"));
        assertEquals(script(), shipped);
    }
}
