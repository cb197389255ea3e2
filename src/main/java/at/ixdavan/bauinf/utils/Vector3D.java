/*
 * Holds a 3-D vector in public mutable fields, with exact componentwise equality and a hash built
 * from all three coordinates.
 */
package at.ixdavan.bauinf.utils;

/**
 * A mutable 3-D vector.
 */
public class Vector3D {
    public double x;
    public double y;
    public double z;

    public Vector3D() {
    }

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector3D)) {
            return false;
        }
        Vector3D v = (Vector3D) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        // The coordinate hashes are combined with factor 31 in the order x, y, z, so swapping two
        // coordinates usually changes the hash.
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        // Prints like (1.0, 2.0, 3.0), using Java's default text for doubles.
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
