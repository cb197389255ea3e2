/*
 * load reads a location's graph from the database once, with nodes keyed by id and each edge added
 * in both directions. planRoute chains shortest legs from the start through the waypoints in
 * order, while planBestRoute keeps the shortest of the alternative legs. shortest runs Dijkstra's
 * algorithm between the nodes nearest to the two points and keeps the points themselves as the
 * walk's ends. Each plan records the run counter in begin, and cancel bumps it so running searches
 * stop. toPath drops repeated consecutive points, adds geo points and sets the duration.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Plans walking routes over the routing graph of a location (route_node and route_edge): nodes in
 * local metres, joined by edges walkable both ways, on a floor or over stairs between floors. A
 * point enters the graph at its nearest node at its height: of the nodes whose height lies nearest
 * to the point's, the one nearest on the ground. A route is the shortest walk in metres.
 */
public class RoutePlanner {
    /** Metres a second, for the duration of a route. */
    private static final double WALKING_SPEED = 1.2;

    /** A node of the routing graph, with the nodes its edges lead to. */
    public static class Node {
        public final Vector3D position;
        final List<Node> neighbours = new ArrayList<Node>();

        Node(Vector3D position) {
            this.position = position;
        }
    }

    private final List<Node> nodes;
    private final IpsMapping mapping;
    /**
     * Volatile, so a cancel from another thread is seen by the loop in shortest at its next check.
     */
    private volatile int runs;
    private TimestampedPosition start;
    private List<Vector3D> waypoints;

    /** Reads the location's routing graph; the mapping gives the geo points of the routes. */
    public RoutePlanner(Location location, IpsMapping mapping) {
        // The condition fragment completes the SQL, with the id bound to its one placeholder.
        this.nodes = load("= ?", location.getId());
        this.mapping = mapping;
    }

    /** The routing graph of the locations that the screen shows; empty where it has none. */
    public static List<Node> getNodes(Integer screenId) {
        // Takes the nodes of every location linked to the screen; a screen with no locations gives
        // an empty list.
        return load("IN (SELECT location_id FROM screen_location WHERE screen_id = ?)", screenId);
    }

    private static List<Node> load(String locations, Integer id) {
        final Map<Integer, Node> graph = new LinkedHashMap<Integer, Node>();
        // ORDER BY id, together with the LinkedHashMap, keeps the nodes in id order. That order
        // decides ties in nearest, where the earlier node wins.
        QueryRunner.select("SELECT id, x, y, z FROM route_node WHERE location_id " + locations + " ORDER BY id",
            row -> graph.put(row.getInteger("id"),
                new Node(new Vector3D(row.getDouble("x"), row.getDouble("y"), row.getDouble("z")))), id);
        // Edges are chosen by the location of their from node. An edge whose to node lies outside
        // the loaded set is skipped below. A duplicate edge lists the neighbour twice, which only
        // repeats one relaxation.
        QueryRunner.select("SELECT e.from_node_id, e.to_node_id FROM route_edge e JOIN route_node n "
                + "ON n.id = e.from_node_id WHERE n.location_id " + locations,
            row -> {
                Node a = graph.get(row.getInteger("from_node_id"));
                Node b = graph.get(row.getInteger("to_node_id"));
                if (a != null && b != null) {
                    a.neighbours.add(b);
                    b.neighbours.add(a);
                }
            }, id);
        return new ArrayList<Node>(graph.values());
    }

    /** The waypoints of the last plan. */
    public List<Vector3D> getWaypoints() {
        return waypoints;
    }

    /** The start of the last plan. */
    public TimestampedPosition getStart() {
        return start;
    }

    /** Stops the plans running now; they give an empty route. */
    public void cancel() {
        // Every plan that recorded the old value stops at its next check and gives an empty route.
        // Plans that start afterwards record the new value and run normally.
        runs++;
    }

    /**
     * The shortest route from the start through the waypoints (local metres) in order; empty where
     * the graph does not join them, or when cancelled.
     */
    public Path planRoute(TimestampedPosition start, List<Vector3D> waypoints) {
        int run = begin(start, waypoints);
        List<Vector3D> route = new ArrayList<Vector3D>();
        // Each leg starts at the previous waypoint itself, not at a graph node.
        Vector3D from = start.position;
        for (Vector3D to : waypoints) {
            // Consecutive legs share their end point. Example: legs [S, ..., A] and [A, ..., B]
            // repeat A, and toPath removes the second A.
            List<Vector3D> leg = shortest(from, to, run);
            // One unreachable or cancelled leg empties the whole route, with no partial result.
            // Empty waypoints also give an empty path.
            if (leg == null) {
                return toPath(new ArrayList<Vector3D>());
            }
            route.addAll(leg);
            from = to;
        }
        return toPath(route);
    }

    /**
     * The shortest route from the start to the best of the waypoints, taken as alternative
     * targets: the one the shortest walk reaches. Empty where the graph reaches none, or when
     * cancelled.
     */
    public Path planBestRoute(TimestampedPosition start, List<Vector3D> waypoints) {
        int run = begin(start, waypoints);
        List<Vector3D> best = new ArrayList<Vector3D>();
        for (Vector3D to : waypoints) {
            List<Vector3D> leg = shortest(start.position, to, run);
            // A leg always holds at least its two ends, so an empty best means none has been found
            // yet. When lengths tie, the earlier waypoint is kept.
            if (leg != null && (best.isEmpty() || length(leg) < length(best))) {
                best = leg;
            }
        }
        return toPath(best);
    }

    private int begin(TimestampedPosition start, List<Vector3D> waypoints) {
        this.start = start;
        this.waypoints = waypoints;
        // The counter value as the plan starts; shortest runs only while runs still equals it.
        return runs;
    }

    /** The walk from one point to another over the graph, both included; null if none. */
    private List<Vector3D> shortest(Vector3D from, Vector3D to, int run) {
        // On an empty graph both ends are null, nothing is open, and the search returns null.
        Node first = nearest(from);
        Node last = nearest(to);
        Map<Node, Double> walked = new HashMap<Node, Double>();
        Map<Node, Node> previous = new HashMap<Node, Node>();
        List<Node> open = new ArrayList<Node>(nodes);
        walked.put(first, 0d);
        // Checks for cancellation before each node is settled.
        while (run == runs) {
            Node next = null;
            // A linear scan for the open node with the least known distance. Nodes never reached
            // are skipped, so the whole search is quadratic in the node count.
            for (Node n : open) {
                if (walked.containsKey(n) && (next == null || walked.get(n) < walked.get(next))) {
                    next = n;
                }
            }
            // No reached node is left open, so the target cannot be reached.
            if (next == null) {
                return null;
            }
            // If both points share one node, the walk is [from, node, to].
            if (next == last) {
                LinkedList<Vector3D> walk = new LinkedList<Vector3D>();
                walk.add(to);
                // The start node has no predecessor, which ends the walk back.
                for (Node n = last; n != null; n = previous.get(n)) {
                    walk.addFirst(n.position);
                }
                walk.addFirst(from);
                return walk;
            }
            open.remove(next);
            for (Node n : next.neighbours) {
                double d = walked.get(next) + distance(next.position, n.position);
                // Only open nodes are relaxed; settled nodes already hold their final distance.
                if (open.contains(n) && (!walked.containsKey(n) || d < walked.get(n))) {
                    walked.put(n, d);
                    previous.put(n, next);
                }
            }
        }
        // Reached only when the plan is cancelled.
        return null;
    }

    /** The node where the point enters the graph; null for an empty graph. */
    private Node nearest(Vector3D p) {
        Node found = null;
        for (Node n : nodes) {
            // Height is compared first and ground distance only breaks ties. Example: for a point
            // at z 0.1, a node at z 0 that is 10 m away beats a node at z 3 that is 1 m away. When
            // both measures tie, the earlier node stays.
            double dz = Math.abs(n.position.z - p.z);
            // The 0 is never used, because found == null is tested first.
            double foundDz = found == null ? 0 : Math.abs(found.position.z - p.z);
            if (found == null || dz < foundDz || dz == foundDz && Math.hypot(n.position.x - p.x, n.position.y - p.y)
                    < Math.hypot(found.position.x - p.x, found.position.y - p.y)) {
                found = n;
            }
        }
        return found;
    }

    /**
     * Includes height, so a stair edge costs its sloped length.
     */
    private static double distance(Vector3D a, Vector3D b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    private static double length(List<Vector3D> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        return length;
    }

    /** The points as a path with their geo points, each once in a row; its duration in minutes. */
    private Path toPath(List<Vector3D> points) {
        Path path = new Path();
        List<Vector3D> walk = new ArrayList<Vector3D>();
        for (Vector3D p : points) {
            // Only repeats next to each other are dropped; a point visited again later in the walk
            // stays.
            if (walk.isEmpty() || !p.equals(walk.get(walk.size() - 1))) {
                walk.add(p);
                // Without a mapping the geo point is null.
                path.addPoint(new PathPoint(p.x, p.y, p.z, mapping == null ? null : mapping.toGlobal(p)));
            }
        }
        if (!walk.isEmpty()) {
            // Minutes are rounded up. Example: 150 m at 1.2 m/s is 125 s, or 2.08 min, which gives
            // "3". An empty walk sets no duration.
            path.setDuration(String.valueOf((int) Math.ceil(length(walk) / WALKING_SPEED / 60)));
        }
        return path;
    }
}
