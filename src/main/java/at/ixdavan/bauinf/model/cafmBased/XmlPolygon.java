/*
 * A closed polygon element with an outline and an optional hole, both built point by point. The
 * hole comes out as a second polygon through getAdditionalShape, carrying the same layer and
 * color.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed outline with at most one hole. The hole is drawn as a shape of its own, see
 * {@link #getAdditionalShape()}.
 */
public class XmlPolygon extends ConvertableToShape {
    private final List<Vector2D> points = new ArrayList<Vector2D>();

    private final List<Vector2D> holePoints = new ArrayList<Vector2D>();

    public void addPoint(double x, double y) {
        points.add(new Vector2D(x, y));
    }

    public void addHolePoint(double x, double y) {
        holePoints.add(new Vector2D(x, y));
    }

    /**
     * @return true when the outline has at least three points, the fewest that close an area
     */
    public boolean isDrawable() {
        // The same test applies to the hole polygon, so a hole of one or two points gives an
        // additional shape that is not drawable.
        return points.size() >= 3;
    }

    /**
     * @return the hole as a polygon on this polygon's layer and in its color; it has no points
     *         when this polygon has no hole
     */
    public ConvertableToShape getAdditionalShape() {
        XmlPolygon hole = new XmlPolygon();
        // The hole's points become the new polygon's outline, and its own hole stays empty. The
        // copy is never filled, since only layer and color are copied.
        hole.points.addAll(holePoints);
        hole.setLayer(getLayer());
        hole.setColor(getColor());
        return hole;
    }
}
