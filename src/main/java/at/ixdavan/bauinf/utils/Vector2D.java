/*
 * Holds a 2-D vector in public fields, with value-based equality and hashing.
 */
package at.ixdavan.bauinf.utils;

/**
 * A mutable 2-D vector; the arithmetic methods change this vector and return it.
 */
public class Vector2D {
    public double x;
    public double y;

    public Vector2D() {
    }

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double length() {
        // Math.hypot avoids overflow and underflow in the intermediate squares.
        return Math.hypot(x, y);
    }

    /**
     * Changes this vector in place, so a.subtract(b).length() alters a; copy a first to keep it.
     */
    public Vector2D subtract(Vector2D other) {
        x -= other.x;
        y -= other.y;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector2D)) {
            return false;
        }
        Vector2D v = (Vector2D) o;
        // Coordinates are compared exactly with ==, with no tolerance, so results that differ only
        // by rounding are not equal.
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
