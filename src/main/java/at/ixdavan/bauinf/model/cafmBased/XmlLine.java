/*
 * A straight-line element built from four coordinates, stored as start and end points that are
 * never changed afterwards.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A straight line from a start to an end point.
 */
public class XmlLine extends ConvertableToShape {
    private final Vector2D start;

    private final Vector2D end;

    public XmlLine(double x1, double y1, double x2, double y2) {
        start = new Vector2D(x1, y1);
        end = new Vector2D(x2, y2);
    }
}
