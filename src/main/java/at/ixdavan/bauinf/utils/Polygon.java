/*
 * The constructor copies the list, so later changes to the caller's list do not reach the polygon.
 * The point objects themselves are shared.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon given by its corner points.
 */
public class Polygon {
    private final List<Vector2D> points;

    public Polygon(List<? extends Vector2D> points) {
        this.points = new ArrayList<Vector2D>(points);
    }

    public List<? extends Vector2D> getPoints() {
        // Returns the internal list itself, not a copy.
        return points;
    }
}
