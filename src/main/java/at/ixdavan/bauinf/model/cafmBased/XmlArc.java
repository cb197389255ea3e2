/*
 * Stores an arc element of a CAFM geometry file: center, radius, start and end angle and angular
 * size. Each value is kept exactly as passed and is not checked against the others; layer, color
 * and fill come from ConvertableToShape.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A circular arc around a center. The angles are kept as the file writes them.
 */
public class XmlArc extends ConvertableToShape {
    private final double startAngle;

    private final double endAngle;

    private final double radius;

    private final double angularSize;

    private final Vector2D center;

    public XmlArc(double startAngle, double endAngle, double radius, double angularSize, Vector2D center) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.angularSize = angularSize;
        this.center = center;
    }
}
