/*
 * Holds its four values unchanged and tests points against them.
 */
package at.ixdavan.bauinf.utils;

/**
 * An axis-aligned rectangle given by its corner with the smallest coordinates and its size.
 */
public class BoundingBox {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public BoundingBox(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(double px, double py) {
        // Both edges are inclusive. Example: the box (0, 0, 2, 1) contains (2, 1) but not (2.1,
        // 0). With a negative width or height, no point is ever contained.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
