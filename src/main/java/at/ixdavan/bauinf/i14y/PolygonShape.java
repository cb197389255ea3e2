/*
 * The app reaches the platform's polygon only through these methods. The installed instance acts
 * as a factory through createEmpty and create, and each shape gives its points and bounds, tests
 * whether a point lies inside and is transformed in place.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.BoundingBox;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * A polygon as the platform draws it; the platform's implementation is installed through
 * {@link PathProvider}.
 */
public interface PolygonShape {
    PolygonShape createEmpty();

    PolygonShape create(List<? extends Vector2D> points);

    List<Vector2D> getPoints();

    void setPoints(List<? extends Vector2D> points);

    BoundingBox getBounds();

    boolean contains(double x, double y);

    void applyTransform(Matrix3x3 transform);
}
