/*
 * An open polyline element that grows one point at a time; each addPoint wraps its coordinates in
 * a new Vector2D.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * An open line through its points in the order they were added.
 */
public class XmlPolyLine extends ConvertableToShape {
    private final List<Vector2D> points = new ArrayList<Vector2D>();

    public void addPoint(double x, double y) {
        points.add(new Vector2D(x, y));
    }
}
