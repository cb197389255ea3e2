/*
 * A point is built either from latitude and longitude, with the zone, band and UTM coordinates
 * computed by project, or from UTM, with latitude and longitude computed by unproject. All fields
 * are then fixed except the optional height z. project and unproject are the series forms of the
 * Transverse Mercator projection and its inverse on the WGS84 ellipsoid. vectorTo measures a local
 * metric offset: it brings the other point into this point's zone and rotates it from grid north
 * to true north.
 */
package at.ixdavan.bauinf.utils;

/**
 * A position on the earth (WGS84), kept both as latitude/longitude in degrees and as UTM
 * coordinates in metres: x east, y north, in the zone given by its number and latitude band
 * letter. An optional height z is kept alongside.
 */
public class GeoPoint {
    /**
     * WGS84 semi-major axis in metres and flattening. E2 and EP2 are the first and second
     * eccentricity squared.
     */
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    /**
     * Scale factor on the central meridian, and the 500 km easting that keeps eastings positive.
     */
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    /**
     * Added to southern northings so they stay positive.
     */
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    private final double latitude;
    private final double longitude;
    private final double x;
    private final double y;
    private final String zone;
    private final int zoneNumber;
    private double z = Double.NaN;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Example: longitude 16.37 gives floor(196.37 / 6) + 1 = 33. The clamp to 1 to 60 maps
        // longitude 180, which would give 61, to 60.
        this.zoneNumber = Math.max(1, Math.min(60, (int) Math.floor((longitude + 180) / 6) + 1));
        // Example: latitude 48.2 gives floor(128.2 / 8) = 16, which is band U. Latitudes below -80
        // or at 80 and above are clamped to C or X.
        this.zone = String.valueOf(BANDS.charAt(Math.max(0, Math.min(19, (int) Math.floor((latitude + 80) / 8)))));
        // The hemisphere follows the sign of the latitude, with 0 counting as north.
        double[] en = project(latitude, longitude, zoneNumber, latitude >= 0);
        this.x = en[0];
        this.y = en[1];
    }

    /**
     * @param zone the latitude band letter; "N" to "X" lie north of the equator, "C" to "M" south.
     */
    public GeoPoint(double x, double y, String zone, int zoneNumber) {
        this.x = x;
        this.y = y;
        this.zone = zone;
        this.zoneNumber = zoneNumber;
        // The hemisphere comes from the zone's last letter, as isNorth reads it.
        double[] latLon = unproject(x, y, zoneNumber, isNorth(zone));
        this.latitude = latLon[0];
        this.longitude = latLon[1];
    }

    /**
     * Copies the height too; a NaN height stays unset.
     */
    public GeoPoint(GeoPoint other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.x = other.x;
        this.y = other.y;
        this.zone = other.zone;
        this.zoneNumber = other.zoneNumber;
        this.z = other.z;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** UTM easting in metres. */
    public double getX() {
        return x;
    }

    /** UTM northing in metres. */
    public double getY() {
        return y;
    }

    /** The height, or NaN when none is set. */
    public double getZ() {
        return z;
    }

    public boolean hasZ() {
        return !Double.isNaN(z);
    }

    /**
     * Setting NaN clears the height again.
     */
    public void setZ(double z) {
        this.z = z;
    }

    public String getZone() {
        return zone;
    }

    public int getZoneNumber() {
        return zoneNumber;
    }

    /**
     * The vector from this point to the other one in metres, x east and y north. It is measured
     * in this point's UTM zone and turned from grid north to true north at this point.
     */
    public Vector2D vectorTo(GeoPoint other) {
        // In the same zone and hemisphere, the other point's stored UTM is used directly.
        // Otherwise its latitude and longitude are projected into this point's zone, so both
        // points share one grid.
        double[] en = other.zoneNumber == zoneNumber && isNorth(other.zone) == isNorth(zone)
                ? new double[] {other.x, other.y}
                : project(other.latitude, other.longitude, zoneNumber, isNorth(zone));
        double dx = en[0] - x, dy = en[1] - y;
        // Meridian convergence: the angle from true north to grid north at this point.
        double gamma = Math.atan(Math.tan(Math.toRadians(longitude) - centralMeridian(zoneNumber))
                * Math.sin(Math.toRadians(latitude)));
        // gamma is positive east of the central meridian in the north. Example: at latitude 48.2
        // and longitude 16.37 in zone 33 (meridian 15), tan(1.37 degrees)·sin(48.2 degrees) gives
        // about 0.0178 rad, roughly 1 degree.
        double cos = Math.cos(gamma), sin = Math.sin(gamma);
        // Rotates the grid vector by gamma. With gamma 0.0178, a 100 m step to grid north becomes
        // about 1.78 m east and 99.98 m north.
        return new Vector2D(dx * cos + dy * sin, dy * cos - dx * sin);
    }

    private static boolean isNorth(String zone) {
        // A null or empty zone counts as north. Otherwise only the last character counts,
        // case-insensitively, and anything below 'N' is south. So "33U" is north, "m" is south,
        // and a zone ending in a digit, such as "33", is south.
        return zone == null || zone.isEmpty() || Character.toUpperCase(zone.charAt(zone.length() - 1)) >= 'N';
    }

    private static double centralMeridian(int zoneNumber) {
        // Zone 33 gives 33·6 - 183 = 15 degrees.
        return Math.toRadians(zoneNumber * 6 - 183);
    }

    private static double meridianArc(double phi) {
        double e4 = E2 * E2, e6 = e4 * E2;
        // The meridian arc length in metres from the equator to latitude phi (radians); it is 0 at
        // the equator.
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** Transverse Mercator projection of latitude/longitude into the given zone: {east, north}. */
    static double[] project(double latitude, double longitude, int zoneNumber, boolean north) {
        double phi = Math.toRadians(latitude);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        // a is the longitude offset from the central meridian in radians, scaled by cos(latitude).
        // Example: on the equator at the central meridian, a = 0, and the result is east 500000
        // and north 0.
        double a = cos * (Math.toRadians(longitude) - centralMeridian(zoneNumber));
        double east = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
        double northing = K0 * (meridianArc(phi) + n * tan * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        // The hemisphere flag, not the latitude, decides the offset, so a point can be forced into
        // the other hemisphere's grid.
        return new double[] {east, north ? northing : northing + FALSE_NORTHING_SOUTH};
    }

    /** The inverse of {@link #project}: {latitude, longitude} in degrees. */
    static double[] unproject(double east, double northing, int zoneNumber, boolean north) {
        // Removes the false northing and the scale, giving the meridian arc length. mu is that
        // length as a rectifying latitude, and phi1 the footpoint latitude derived from it.
        double m = (north ? northing : northing - FALSE_NORTHING_SOUTH) / K0;
        double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double r = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        // d is the scaled distance from the central meridian. Example: easting 500000 gives d = 0,
        // so the longitude is the central meridian and the latitude is phi1.
        double d = (east - FALSE_EASTING) / (n * K0);
        double lat = phi1 - (n * tan / r) * (d * d / 2
                - (5 + 3 * t + 10 * c - 4 * c * c - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * c + 45 * t * t - 252 * EP2 - 3 * c * c) * Math.pow(d, 6) / 720);
        double lon = centralMeridian(zoneNumber) + (d - (1 + 2 * t + c) * Math.pow(d, 3) / 6
                + (5 - 2 * c + 28 * t - 3 * c * c + 8 * EP2 + 24 * t * t) * Math.pow(d, 5) / 120) / cos;
        return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    @Override
    public boolean equals(Object o) {
        // Compares UTM coordinates exactly, the zone number, and only the hemisphere of the band
        // letters, so "T" and "U" with the same coordinates are equal. Latitude and longitude are
        // not compared. Two unset heights are equal even though NaN == NaN is false.
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint p = (GeoPoint) o;
        return x == p.x && y == p.y && zoneNumber == p.zoneNumber && isNorth(zone) == isNorth(p.zone)
                && (hasZ() ? z == p.z : !p.hasZ());
    }

    @Override
    public int hashCode() {
        // Built only from fields that equals compares, so equal points share a hash.
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + zoneNumber;
    }

    @Override
    public String toString() {
        // Shows latitude and longitude, and the height only when it is set.
        return "GeoPoint(" + latitude + ", " + longitude + (hasZ() ? ", z=" + z : "") + ")";
    }
}
