/*
 * Loads a semantic floor file and checks that the loader finds the geometry file that goes with
 * it, then reads floors, areas and per-layer shapes from the pair. A second test copies the
 * semantic file alone into an empty temporary folder and expects an invalid plan. That plan still
 * holds the floors but has no shapes. Each test builds its own loader, and only the temporary
 * folder is written to.
 */
package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.XmlArc;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolygon;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CafmFileLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a file under the test classpath's /cafm folder; a missing resource makes
     * getResource return null, and toURI then throws a NullPointerException.
     */
    private static File resource(String name) throws Exception {
        return new File(CafmFileLoaderTest.class.getResource("/cafm/" + name).toURI());
    }

    @Test
    public void aPairIsReadIntoFloorsAreasAndShapesByLayer() throws Exception {
        LoadedFloorPlan plan = new CafmFileLoader().loadFloorPlan(resource("floor.xml"));

        assertTrue(plan.isValid());
        assertEquals("EG", plan.getFloorName());
        // The plan reports plan.xml although floor.xml was passed in, so the loader locates the
        // geometry partner by itself.
        assertEquals(resource("plan.xml"), plan.getFile());
        assertEquals(Arrays.asList(100), Arrays.asList(plan.getFloors().keySet().toArray()));
        assertEquals(Arrays.asList(5001), Arrays.asList(plan.getAreas().keySet().toArray()));
        // The area stored under key 5001 reports id 1, so the map key and getId are different
        // values.
        assertEquals(1, plan.getAreas().get(5001).getId());

        // Comparing the key set as a list also checks its iteration order, which here is the
        // alphabetical order of the layer names.
        assertEquals(Arrays.asList("doors", "rooms", "walls"),
                Arrays.asList(plan.getShapesByLayer().keySet().toArray()));
        assertEquals(1, plan.getShapesByLayer().get("walls").size());
        assertTrue(plan.getShapesByLayer().get("walls").get(0) instanceof XmlLine);
        // the shape inside the cell is read once
        assertEquals(1, plan.getShapesByLayer().get("doors").size());
        assertTrue(plan.getShapesByLayer().get("doors").get(0) instanceof XmlArc);
        // the two-point polygon is dropped; the other one is stored with its hole
        List<ConvertableToShape> rooms = plan.getShapesByLayer().get("rooms");
        assertEquals(2, rooms.size());
        assertTrue(rooms.get(0) instanceof XmlPolygon && rooms.get(1) instanceof XmlPolygon);
    }

    @Test
    public void aPairWithoutItsGeometryFileIsInvalid() throws Exception {
        // Only floor.xml is copied, so no plan.xml sits beside it in the fresh folder.
        File semantic = new File(tmp.getRoot(), "floor.xml");
        Files.copy(resource("floor.xml").toPath(), semantic.toPath());

        LoadedFloorPlan plan = new CafmFileLoader().loadFloorPlan(semantic);

        assertFalse(plan.isValid());
        // The floors still come from the semantic file even though the pair is invalid; only the
        // geometry side stays empty.
        assertEquals(1, plan.getFloors().size());
        assertTrue(plan.getShapesByLayer().isEmpty());
    }
}
