/*
 * Holds nine values row-major and applies them to a point as a projective transform. With a last
 * row of (0, 0, 1) the divide is by 1 and the transform is affine.
 */
package at.ixdavan.bauinf.utils;

/**
 * A 3x3 matrix, used as a 2-D affine transform on homogeneous coordinates (x, y, 1).
 */
public class Matrix3x3 {
    /** Row-major values: m[row * 3 + column]. */
    public final double[] m;

    /** The identity. */
    public Matrix3x3() {
        // Row-major: the first three arguments are row 0.
        this(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    public Matrix3x3(double m00, double m01, double m02, double m10, double m11, double m12,
                     double m20, double m21, double m22) {
        m = new double[] {m00, m01, m02, m10, m11, m12, m20, m21, m22};
    }

    public double get(int row, int column) {
        return m[row * 3 + column];
    }

    /** Transforms the point in place. */
    public void applyTo(Vector2D v) {
        double x = m[0] * v.x + m[1] * v.y + m[2];
        double y = m[3] * v.x + m[4] * v.y + m[5];
        double w = m[6] * v.x + m[7] * v.y + m[8];
        // Divides by w. Example: the matrix (1, 0, 5; 0, 1, -2; 0, 0, 1) moves (1, 1) to (6, -1).
        // A w of 0 gives infinite or NaN coordinates.
        v.x = x / w;
        v.y = y / w;
    }
}
