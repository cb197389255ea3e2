/*
 * Builds a fixed local-to-UTM similarity once, in the constructor, and then converts points both
 * ways with it. Every geo point first passes through toGrid, which uses the first reference area's
 * centre as its origin and takes that area's zone for all results. fit turns each reference centre
 * into grid metres and solves the similarity in closed form. toGlobal applies the similarity,
 * toLocal inverts it and toMatrix returns it as a matrix. The transform is fitted only in the
 * constructor, so changing the list returned by getReferenceAreas later does not refit it.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Places a plan's local metres on the earth. The global frame is the UTM grid of the first
 * reference area's zone. The transform is the similarity (scale, rotation, shift) that fits the
 * reference areas best in the least-squares sense; a single reference area gives a pure shift. The
 * height passes through unchanged: a geo point's z is the local z, and a point without z lies at
 * local z 0.
 */
public class IpsMapping {
    private final List<ReferenceArea> referenceAreas;

    private final Transform transform;

    public IpsMapping(List<ReferenceArea> referenceAreas) {
        // A null list also fails here, with a NullPointerException from isEmpty.
        if (referenceAreas.isEmpty()) {
            throw new IllegalArgumentException("an IPS mapping needs at least one reference area");
        }
        this.referenceAreas = new ArrayList<ReferenceArea>(referenceAreas);
        this.transform = fit(this.referenceAreas);
    }

    public List<ReferenceArea> getReferenceAreas() {
        return referenceAreas;
    }

    public Transform getTransform() {
        return transform;
    }

    /**
     * The local-to-global transform as a matrix on (x, y, 1), giving UTM metres of the mapping's
     * zone.
     */
    public static Matrix3x3 toMatrix(Transform t) {
        return new Matrix3x3(t.a, -t.b, t.tx, t.b, t.a, t.ty, 0, 0, 1);
    }

    /** The geo point in local metres. */
    public Vector3D toLocal(GeoPoint point) {
        Vector2D grid = toGrid(point);
        double dx = grid.x - transform.tx;
        double dy = grid.y - transform.ty;
        // a² + b² is the squared scale, and the transpose of [[a, -b], [b, a]] divided by it
        // undoes the rotation and scale. Example: a = 0, b = 2 and a grid offset (0, 2) give local
        // ((0 + 4) / 4, (0 - 0) / 4) = (1, 0), which toGlobal maps back to (0, 2) plus the shift.
        double det = transform.a * transform.a + transform.b * transform.b;
        return new Vector3D((transform.a * dx + transform.b * dy) / det,
                (transform.a * dy - transform.b * dx) / det, point.hasZ() ? point.getZ() : 0);
    }

    /** The local point as a geo point, with its z as height. */
    public GeoPoint toGlobal(Vector3D local) {
        GeoPoint point = new GeoPoint(transform.a * local.x - transform.b * local.y + transform.tx,
                transform.b * local.x + transform.a * local.y + transform.ty,
                transform.zone, transform.zoneNumber);
        point.setZ(local.z);
        return point;
    }

    /** UTM metres of the point in the zone of the first reference area. */
    private Vector2D toGrid(GeoPoint point) {
        GeoPoint origin = referenceAreas.get(0).getCenter();
        // vectorTo turns the grid offset to true north at the origin; turn it back.
        Vector2D v = origin.vectorTo(point);
        // gamma is the grid convergence, atan(tan(lon - lon0) sin(lat)), where lon0 = 6 zone - 183
        // is the zone's central meridian; zone 33 gives 15 degrees.
        double gamma = Math.atan(Math.tan(Math.toRadians(origin.getLongitude() - (origin.getZoneNumber() * 6 - 183)))
                * Math.sin(Math.toRadians(origin.getLatitude())));
        double cos = Math.cos(gamma), sin = Math.sin(gamma);
        // The offset is turned by gamma about the origin and added to the origin's own x and y, so
        // the origin maps exactly onto those.
        return new Vector2D(origin.getX() + v.x * cos - v.y * sin, origin.getY() + v.x * sin + v.y * cos);
    }

    private Transform fit(List<ReferenceArea> areas) {
        int n = areas.size();
        Vector2D[] local = new Vector2D[n];
        Vector2D[] grid = new Vector2D[n];
        double lx = 0, ly = 0, gx = 0, gy = 0;
        for (int i = 0; i < n; i++) {
            local[i] = areas.get(i).getLocalCenter();
            grid[i] = toGrid(areas.get(i).getCenter());
            // Each term is divided by n as it is added, so the four sums end up as the means of
            // the local and grid centres.
            lx += local[i].x / n;
            ly += local[i].y / n;
            gx += grid[i].x / n;
            gy += grid[i].y / n;
        }
        double sa = 0, sb = 0, ss = 0;
        for (int i = 0; i < n; i++) {
            double px = local[i].x - lx, py = local[i].y - ly;
            double qx = grid[i].x - gx, qy = grid[i].y - gy;
            // Over the centred pairs p and q, sa sums the dot products, sb the cross products and
            // ss the squared local lengths; sa / ss and sb / ss are then the least-squares
            // scale-cosine and scale-sine.
            sa += px * qx + py * qy;
            sb += px * qy - py * qx;
            ss += px * px + py * py;
        }
        // Without spread in the local centres only the shift can be fitted.
        double a = ss > 0 ? sa / ss : 1;
        // Example: local (0, 0) and (2, 0) against grid (10, 10) and (10, 12) give means (1, 0)
        // and (10, 11), sa = 0, sb = 2 and ss = 2, so a = 0 and b = 1, a quarter turn at scale 1.
        double b = ss > 0 ? sb / ss : 0;
        GeoPoint origin = areas.get(0).getCenter();
        // The shift maps the local mean onto the grid mean; in the example tx = 10 - 0 = 10 and ty
        // = 11 - 1 = 10, and local (2, 0) lands on (10, 12).
        return new Transform(a, b, gx - (a * lx - b * ly), gy - (b * lx + a * ly),
                origin.getZone(), origin.getZoneNumber());
    }

    /**
     * A similarity from local metres to UTM metres: (x, y) goes to (a x - b y + tx, b x + a y + ty),
     * so a = scale cos(rotation) and b = scale sin(rotation), the rotation counter-clockwise.
     */
    public static final class Transform {
        private final double a;
        private final double b;
        private final double tx;
        private final double ty;
        /**
         * zone and zoneNumber come from the first reference area and go into every point that
         * toGlobal builds.
         */
        private final String zone;
        private final int zoneNumber;

        Transform(double a, double b, double tx, double ty, String zone, int zoneNumber) {
            this.a = a;
            this.b = b;
            this.tx = tx;
            this.ty = ty;
            this.zone = zone;
            this.zoneNumber = zoneNumber;
        }
    }
}
