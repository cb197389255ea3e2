/*
 * Stores an elliptic arc of a CAFM geometry file: center, two radii, a rotation angle and start
 * and end angles. Each value is stored as given, with no conversion or check; layer, color and
 * fill come from ConvertableToShape.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * An elliptic arc around a center, with two radii and a rotation. The angles are kept as the file
 * writes them.
 */
public class XmlEllipse extends ConvertableToShape {
    private final double startAngle;

    private final double endAngle;

    private final double radiusX;

    private final double radiusY;

    private final double rotationAngle;

    private final Vector2D center;

    public XmlEllipse(double startAngle, double endAngle, double radiusX, double radiusY, double rotationAngle,
                      Vector2D center) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.rotationAngle = rotationAngle;
        this.center = center;
    }
}
