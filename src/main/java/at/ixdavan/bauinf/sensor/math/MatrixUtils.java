/*
 * Pure static conversions that never change their inputs and always allocate new results. Vectors
 * change frame by negating y and z. A rotation matrix changes frame by flip, which multiplies it
 * by T on both sides, so the result describes the same rotation in the other frame. toEulerAngles
 * and eulerToRotationMatrix compose flip with nedToEuler and eulerToNed, so callers holding NWU
 * matrices get NED angles and can go back.
 */
package at.ixdavan.bauinf.sensor.math;

import Jama.Matrix;

/**
 * Frame and attitude helpers of the foot-IMU integrations. The sensors give their axes and their
 * orientation in NWU (x north or forward, y west or left, z up); the strapdown filter works in
 * NED (x north or forward, y east or right, z down). Both share x, so turning one into the other
 * negates y and z, and the same map turns NED back into NWU.
 */
public final class MatrixUtils {
    /**
     * The diagonal of T. Each entry squared is 1, so T is its own inverse and one map serves both
     * directions.
     */
    private static final double[] FLIP = {1, -1, -1};

    private MatrixUtils() {
    }

    /** A 3x1 vector turned between NWU and NED axes. */
    public static Matrix toNwu(Matrix vector) {
        // A 3x1 input gives three column-packed values, and the row count 3 rebuilds them as a 3x1
        // column.
        return new Matrix(transformVector(vector.getColumnPackedCopy()), 3);
    }

    /** A 3-vector turned between NWU and NED axes. */
    public static double[] transformVector(double[] vector) {
        return new double[] {vector[0] * FLIP[0], vector[1] * FLIP[1], vector[2] * FLIP[2]};
    }

    /**
     * Roll, pitch and yaw (3x1, rad) in NED of a sensor orientation given as an NWU rotation
     * matrix (sensor axes to world axes); e.g. a sensor turned 90 degrees to the left (west) has
     * yaw -pi/2.
     */
    public static Matrix toEulerAngles(Matrix rotation) {
        return nedToEuler(flip(rotation));
    }

    /** The NWU rotation matrix of NED roll, pitch and yaw (3x1); the inverse of toEulerAngles. */
    public static Matrix eulerToRotationMatrix(Matrix euler) {
        return flip(eulerToNed(euler));
    }

    /** Roll, pitch and yaw (3x1, rad, z-y-x order) of an NED direction cosine matrix (body to NED). */
    public static Matrix nedToEuler(Matrix c) {
        // Row 2, column 0 of the matrix is -sin(pitch). Clamping keeps rounding just past plus or
        // minus 1 from making asin return NaN. Example: a pitch of 30 degrees stores -0.5, asin
        // gives -30 degrees, and the negation gives 30.
        double pitch = -Math.asin(Math.max(-1, Math.min(1, c.get(2, 0))));
        // Roll comes from cos(pitch)·sin(roll) over cos(pitch)·cos(roll), and yaw from
        // sin(yaw)·cos(pitch) over cos(yaw)·cos(pitch). At a pitch of plus or minus 90 degrees
        // both pairs go to zero, and the angles lose their meaning.
        return new Matrix(new double[] {Math.atan2(c.get(2, 1), c.get(2, 2)), pitch,
                Math.atan2(c.get(1, 0), c.get(0, 0))}, 3);
    }

    /** The NED direction cosine matrix (body to NED) of roll, pitch and yaw (3x1, rad). */
    public static Matrix eulerToNed(Matrix euler) {
        double cr = Math.cos(euler.get(0, 0)), sr = Math.sin(euler.get(0, 0));
        double cp = Math.cos(euler.get(1, 0)), sp = Math.sin(euler.get(1, 0));
        double cy = Math.cos(euler.get(2, 0)), sy = Math.sin(euler.get(2, 0));
        // C = Rz(yaw)·Ry(pitch)·Rx(roll). Example: yaw 90 degrees with roll and pitch 0 gives a
        // first column of (0, 1, 0), so body x points east.
        return new Matrix(new double[][] {
                {cy * cp, cy * sp * sr - sy * cr, cy * sp * cr + sy * sr},
                {sy * cp, sy * sp * sr + cy * cr, sy * sp * cr - cy * sr},
                {-sp, cp * sr, cp * cr}});
    }

    /** T m T with T = diag(1, -1, -1): a rotation matrix turned between NWU and NED. */
    private static Matrix flip(Matrix m) {
        Matrix result = new Matrix(3, 3);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Entry (i, j) is multiplied by FLIP[i]·FLIP[j]. Entries (0,1), (0,2), (1,0) and
                // (2,0) change sign, while (0,0) and the y-z block keep theirs.
                result.set(i, j, FLIP[i] * FLIP[j] * m.get(i, j));
            }
        }
        return result;
    }
}
