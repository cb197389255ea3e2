/*
 * Checks, against a copy of the shipped sample database, that BimControl makes its model the
 * active one, starts on the requested floor, finds floors by position and reports area and floor
 * changes to listeners in order. Each test opens its own copy in a temporary folder, and the
 * shared database instance is released after every test.
 */
package at.ixdavan.bauinf.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.i14y.PathProvider;
import at.ixdavan.bauinf.model.AppModel;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.position.IndoorPosition;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.PolygonPath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BimControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    @Test
    public void followingThePositionUpstairsShowsTheFirstFloor() throws Exception {
        File copy = new File(tmp.getRoot(), "beltavio.h2.db");
        // Working on a copy keeps any writes made while opening out of the shipped asset.
        Files.copy(new File("src/main/assets/db/beltavio.h2.db").toPath(), copy.toPath());
        assertTrue(new AppModel().open(copy));
        // as the start-up installs the platform's polygons
        PathProvider.setImplementation(new PolygonPath());
        // Loads the first indoor model of location 1 with both load flags off, then takes the
        // floors of its first building in the order the model keeps them.
        IndoorModel model = IpsModel.forLocation(Location.getById(1)).get(0).load(false, false);
        List<Floor> floors = model.getBuildings().get(0).getFloors();

        // Floor index 0 is the start floor; constructing the control also registers the model as
        // active in CommRegistry, which dispose clears again.
        BimControl control = new BimControl(model, 0, true);
        assertSame(model, CommRegistry.getActiveModel());
        assertSame(floors.get(0), control.getCurrentFloor());
        // A height of 3.2, below the 3.5 elevation the sample gives the first floor, is still
        // found on that floor.
        assertSame(floors.get(1), control.findFloor(new Vector3D(12, 10, 3.2)));

        final List<String> events = new ArrayList<String>();
        control.addListener(new BimControlListener() {
            @Override
            public void onFloorChanged(Floor previous, Floor next) {
                events.add(previous.getName() + " -> " + next.getName());
            }

            @Override
            public void onAreaChanged(Area previous, Area next) {
                events.add((previous == null ? null : previous.getName()) + " -> " + next.getName());
            }
        });
        // not following: the floor shown stays
        control.updatePosition(at(5, 4, 0));
        // Area changes are still reported while not following, as the expected event list shows,
        // but this move to height 3.5 does not change the floor shown.
        control.updatePosition(at(12, 10, 3.5));
        assertSame(floors.get(0), control.getCurrentFloor());
        control.setFollowing(true);
        // Once following, the next position switches the floor, and its floor event is reported
        // after the area event of the same update.
        control.updatePosition(at(30, 10, 3.4));
        assertEquals("[null -> Entrance, Entrance -> Library, Library -> Office, Ground floor -> First floor]",
            events.toString());
        assertSame(floors.get(1), control.getCurrentFloor());

        control.dispose();
        assertEquals(null, CommRegistry.getActiveModel());
    }

    /**
     * Wraps a local point in an IndoorPosition whose first argument is always 0.
     */
    static IndoorPosition at(double x, double y, double z) {
        return new IndoorPosition(0, new Vector3D(x, y, z));
    }
}
