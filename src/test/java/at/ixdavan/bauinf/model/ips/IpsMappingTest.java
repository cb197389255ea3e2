/*
 * Builds an IpsMapping from two reference areas and checks the scale, rotation and shift it
 * derives. Local points (0,0) and (10,0) are tied to UTM points 20 m apart in a direction 30
 * degrees from east. The mapping is checked from global to local, from local to grid through the
 * transform matrix, and for a round trip of a point in the neighbouring zone.
 */
package at.ixdavan.bauinf.model.ips;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.Arrays;

import org.junit.Test;

public class IpsMappingTest {

    @Test
    public void twoReferenceAreasFixScaleRotationAndShift() {
        // Near the border of UTM zones 33 and 34; the plan is turned 30 degrees and drawn at 1:2.
        GeoPoint origin = new GeoPoint(48.0, 17.99);
        double angle = Math.toRadians(30);
        // The second point lies 20 m from the origin in the origin's zone, so 10 local units map
        // to 20 m and the scale is 2.
        GeoPoint second = new GeoPoint(origin.getX() + 20 * Math.cos(angle), origin.getY() + 20 * Math.sin(angle),
                origin.getZone(), origin.getZoneNumber());
        IpsMapping mapping = new IpsMapping(Arrays.asList(
                new ReferenceArea(new Vector2D(0, 0), origin), new ReferenceArea(new Vector2D(10, 0), second)));

        Vector3D local = mapping.toLocal(second);
        assertEquals(10, local.x, 1e-6);
        assertEquals(0, local.y, 1e-6);
        assertEquals(0, local.z, 0);

        Vector2D grid = new Vector2D(0, 5);
        // Local (0,5) scaled by 2 and turned 30 degrees becomes the offset (-10·sin30, 10·cos30) =
        // (-5, 8.66) m from the origin.
        IpsMapping.toMatrix(mapping.getTransform()).applyTo(grid);
        assertEquals(origin.getX() - 10 * Math.sin(angle), grid.x, 1e-6);
        assertEquals(origin.getY() + 10 * Math.cos(angle), grid.y, 1e-6);

        // A point of the next zone comes back to the same place, and its height stays the local z.
        GeoPoint east = new GeoPoint(48.0005, 18.002);
        assertEquals(34, east.getZoneNumber());
        east.setZ(3.5);
        Vector3D eastLocal = mapping.toLocal(east);
        assertEquals(3.5, eastLocal.z, 0);
        GeoPoint back = mapping.toGlobal(eastLocal);
        assertEquals(48.0005, back.getLatitude(), 1e-7);
        assertEquals(18.002, back.getLongitude(), 1e-7);
        assertEquals(3.5, back.getZ(), 0);
    }
}
