/*
 * Holds a path as a name, a duration and ordered points, and reads the stored paths of a location.
 * findFrom reads the location's mapping once, then runs one joined query over path and path_point,
 * grouping rows by path id into Path objects and turning each point's local metres into a geo
 * point. getPoints and getLength derive their results from the points list in the order points
 * were added.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A path through a location, such as a tour (rows of path and path_point) or a planned route. */
public class Path {
    private String name;
    private String duration;
    /**
     * getPathPoints returns this list itself, so points added through it count as well.
     */
    private final List<PathPoint> points = new ArrayList<PathPoint>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The walking time in minutes as stored, or null. */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void addPoint(PathPoint point) {
        points.add(point);
    }

    public List<PathPoint> getPathPoints() {
        return points;
    }

    /** The geo points of the path points, in order. */
    public List<GeoPoint> getPoints() {
        List<GeoPoint> ret = new ArrayList<GeoPoint>();
        for (PathPoint point : points) {
            ret.add(point.getLocation());
        }
        return ret;
    }

    public int getPointCount() {
        return points.size();
    }

    /** The length in metres along the points, measured on the ground (x, y). */
    public double getLength() {
        double length = 0;
        // Sums the straight distances between neighbours, ignoring z: points (0, 0), (3, 4) and
        // (3, 10) give 5 + 6 = 11, and fewer than two points give 0.
        for (int i = 1; i < points.size(); i++) {
            length += Math.hypot(points.get(i).getX() - points.get(i - 1).getX(),
                points.get(i).getY() - points.get(i - 1).getY());
        }
        return length;
    }

    /** The stored paths of the location by id, with geo points by the location's mapping. */
    public static List<Path> findFrom(Location location) {
        // The LinkedHashMap keeps the paths in p.id order, as the rows arrive.
        final Map<Integer, Path> paths = new LinkedHashMap<Integer, Path>();
        if (location == null || location.getId() == null) {
            return new ArrayList<Path>();
        }
        final IpsMapping mapping = location.getMapping();
        // The LEFT JOIN returns a path with no points as one row with null coordinates, so the
        // path still appears, empty; ordering by t.seq adds each path's points in sequence.
        QueryRunner.select("SELECT p.id, p.name, p.duration, t.x, t.y, t.z FROM path p "
                + "LEFT JOIN path_point t ON t.path_id = p.id WHERE p.location_id = ? ORDER BY p.id, t.seq",
            row -> {
                Path path = paths.get(row.getInteger("id"));
                if (path == null) {
                    path = new Path();
                    path.name = row.getString("name");
                    path.duration = row.getString("duration");
                    paths.put(row.getInteger("id"), path);
                }
                if (row.getDouble("x") != null) {
                    Vector3D local = new Vector3D(row.getDouble("x"), row.getDouble("y"), row.getDouble("z"));
                    path.addPoint(new PathPoint(local.x, local.y, local.z,
                        mapping == null ? null : mapping.toGlobal(local)));
                }
            }, location.getId());
        return new ArrayList<Path>(paths.values());
    }
}
