/*
 * Checks that vectorTo returns metric east and north offsets, and that UTM coordinates convert
 * back to latitude and longitude in both hemispheres. It also checks a vector between points that
 * lie in different zones.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoPointTest {

    @Test
    public void vectorToIsInMetresEastAndNorth() {
        GeoPoint start = new GeoPoint(48.2082, 16.3738);
        // 0.001 deg of latitude is about 111.2 m; 0.001 deg of longitude at 48.2 deg about 74.2 m.
        Vector2D north = start.vectorTo(new GeoPoint(48.2092, 16.3738));
        assertEquals(0, north.x, 0.5);
        assertEquals(111.2, north.y, 0.5);
        Vector2D east = start.vectorTo(new GeoPoint(48.2082, 16.3748));
        assertEquals(74.2, east.x, 0.5);
        assertEquals(0, east.y, 0.5);
    }

    @Test
    public void utmCoordinatesRoundTripAcrossZonesAndHemispheres() {
        GeoPoint vienna = new GeoPoint(48.2082, 16.3738);
        assertEquals(33, vienna.getZoneNumber());
        // Rebuilding a point from x, y, zone letter and zone number must give back the latitude
        // and longitude to within 1e-7 degrees.
        GeoPoint back = new GeoPoint(vienna.getX(), vienna.getY(), vienna.getZone(), vienna.getZoneNumber());
        assertEquals(48.2082, back.getLatitude(), 1e-7);
        assertEquals(16.3738, back.getLongitude(), 1e-7);

        // A southern-hemisphere point must survive the same round trip.
        GeoPoint south = new GeoPoint(-33.8688, 151.2093);
        GeoPoint southBack = new GeoPoint(south.getX(), south.getY(), south.getZone(), south.getZoneNumber());
        assertEquals(-33.8688, southBack.getLatitude(), 1e-7);

        // A point in the next zone is measured in this point's zone: 0.01 deg east is ~741 m.
        GeoPoint west = new GeoPoint(48.0, 17.995);
        Vector2D across = west.vectorTo(new GeoPoint(48.0, 18.005));
        // Only the length is compared, so the direction of the vector in the west point's grid
        // does not affect the test.
        assertEquals(744.5, across.length(), 3);
    }
}
