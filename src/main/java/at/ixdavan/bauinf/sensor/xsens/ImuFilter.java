/*
 * Calibration is latched: the first non-empty batch given to addCalibrationSamples is copied and
 * kept, and later batches are ignored. The orientation, coarse alignment and biases are computed
 * on demand from that copy through mean. Until a batch arrives they return identity or zeros.
 * getRotationMatrix works on any raw row and does not depend on the calibration. The strapdown
 * filter reference is only stored.
 */
package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.kalman.StrapdownKalmanFilter;
import at.ixdavan.bauinf.sensor.math.MatrixUtils;
import at.ixdavan.bauinf.utils.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Calibration state of a foot IMU. It keeps the first batch of raw samples taken at standstill
 * and derives from them what starts the strapdown filter: the sensor's own orientation, a coarse
 * alignment from gravity and the magnetic field, and the gyro and accelerometer biases. It also
 * turns a raw sample's orientation quaternion into a rotation matrix.
 */
public class ImuFilter {
    /** Columns of a processed sample row (acceleration without gravity, in the world frame NWU). */
    public static final String[] SAMPLE_COLUMNS = {"time", "acc_n", "acc_w", "acc_u", "gyr_x", "gyr_y", "gyr_z",
            "mag_x", "mag_y", "mag_z", "q_w", "q_x", "q_y", "q_z", "roll", "yaw", "pitch", "gps_valid",
            "gps_latitude", "gps_longitude", "pressure"};
    /**
     * Columns of a raw sample row, in sensor axes (x forward, y left, z up); the quaternion turns
     * sensor axes into the world frame NWU.
     */
    public static final String[] RAW_SAMPLE_COLUMNS = {"time", "acc_x", "acc_y", "acc_z", "gyr_x", "gyr_y",
            "gyr_z", "mag_x", "mag_y", "mag_z", "q_w", "q_x", "q_y", "q_z"};
    /**
     * The gravity magnitude in m/s^2 that getAccBias removes from the mean specific force.
     */
    private static final double GRAVITY = 9.81;

    private final boolean estimateGyroBias;
    /**
     * Null until the first non-empty batch arrives, and never replaced after that.
     */
    private List<double[]> calibration;
    private StrapdownKalmanFilter strapdownFilter;

    /**
     * @param estimateGyroBias whether the gyro bias is the mean rate at standstill (otherwise 0)
     * @param settings the sensor's settings section
     */
    public ImuFilter(boolean estimateGyroBias, Settings settings) {
        this.estimateGyroBias = estimateGyroBias;
    }

    /** The standstill samples calibrated on, or null before the first batch. */
    public List<double[]> getCalibration() {
        return calibration;
    }

    /** Keeps the first non-empty batch of raw standstill samples. */
    public void addCalibrationSamples(ArrayList<double[]> samples) {
        // An empty batch leaves calibration null, so a later batch can still be taken. The copy is
        // a new list, but it shares the caller's row arrays.
        if (calibration == null && !samples.isEmpty()) {
            calibration = new ArrayList<double[]>(samples);
        }
    }

    /** The sensor-to-world rotation (NWU) of a raw sample's quaternion; identity without one. */
    public double[][] getRotationMatrix(double[] raw) {
        // A row shorter than 14 columns lacks q_w to q_z, which sit at indices 10 to 13.
        if (raw.length < 14) {
            return Matrix.identity(3, 3).getArray();
        }
        double w = raw[10], x = raw[11], y = raw[12], z = raw[13];
        // This is the squared norm. Using s = 2/|q|^2 lets a quaternion of any nonzero length give
        // the same matrix as its normalised form. Example: q = (2, 0, 0, 0) gives a norm of 4 and
        // s = 0.5, which yields the identity.
        double norm = w * w + x * x + y * y + z * z;
        // An all-zero quaternion would divide by zero.
        if (norm == 0) {
            return Matrix.identity(3, 3).getArray();
        }
        double s = 2 / norm;
        // Example: a 90 degree yaw has w = z = 0.7071 and s = 2, giving rows [0, -1, 0], [1, 0, 0]
        // and [0, 0, 1]. Sensor x then maps to world (0, 1, 0), which is west in NWU.
        return new double[][] {
                {1 - s * (y * y + z * z), s * (x * y - w * z), s * (x * z + w * y)},
                {s * (x * y + w * z), 1 - s * (x * x + z * z), s * (y * z - w * x)},
                {s * (x * z - w * y), s * (y * z + w * x), 1 - s * (x * x + y * y)}};
    }

    /** The sensor's own orientation at the end of the standstill. */
    public double[][] getOrientationMatrix() {
        // Uses the last standstill row alone, not an average over the batch.
        return calibration == null ? Matrix.identity(3, 3).getArray()
                : getRotationMatrix(calibration.get(calibration.size() - 1));
    }

    /**
     * Roll, pitch and yaw (rad, NED) from the mean specific force and magnetic field at standstill:
     * gravity gives the tilt, the levelled field the heading.
     */
    public double[] getCoarseAlignment() {
        // mean(1) averages acc_x to acc_z, and mean(7) averages mag_x to mag_z; both are then
        // turned into NED axes. At rest and level, the accelerometer reads +g up in NWU, which
        // becomes f = (0, 0, -9.81). That gives roll atan2(0, 9.81) = 0 and pitch atan2(0, 9.81) =
        // 0.
        double[] f = MatrixUtils.transformVector(mean(1));
        double[] m = MatrixUtils.transformVector(mean(7));
        double roll = Math.atan2(-f[1], -f[2]);
        double pitch = Math.atan2(f[0], Math.hypot(f[1], f[2]));
        // Levels the field with roll and pitch to get its horizontal north and east parts.
        // Example: level with body x pointing east, north lies along body -y, so east < 0 and the
        // yaw is atan2(+, 0) = +90 degrees.
        double north = m[0] * Math.cos(pitch) + (m[1] * Math.sin(roll) + m[2] * Math.cos(roll)) * Math.sin(pitch);
        double east = m[1] * Math.cos(roll) - m[2] * Math.sin(roll);
        return new double[] {roll, pitch, Math.atan2(-east, north)};
    }

    /** Gyro bias (rad/s) in the strapdown filter's axes. */
    public double[] getGyroBias() {
        // Averages gyr_x to gyr_z (columns 4 to 6) into NED axes. When estimation is off, the bias
        // is zero.
        return estimateGyroBias ? MatrixUtils.transformVector(mean(4)) : new double[3];
    }

    /**
     * Accelerometer bias (m/s^2, sensor axes): the mean specific force at standstill less gravity
     * seen through the given sensor-to-world rotation (NWU).
     */
    public double[] getAccBias(Matrix rotation) {
        // Without a calibration the bias is zero.
        if (calibration == null) {
            return new double[3];
        }
        // The transpose turns the world's up-pointing gravity (0, 0, g) into sensor axes. Unlike
        // the gyro bias, this result stays in NWU sensor axes. Example: with the identity rotation
        // and a mean of (0.1, 0, 9.9), the bias is (0.1, 0, 0.09).
        double[] gravity = rotation.transpose().times(new Matrix(new double[] {0, 0, GRAVITY}, 3))
                .getColumnPackedCopy();
        double[] f = mean(1);
        return new double[] {f[0] - gravity[0], f[1] - gravity[1], f[2] - gravity[2]};
    }

    /** The strapdown filter that this calibration started. */
    public void setStrapdownFilter(StrapdownKalmanFilter strapdownFilter) {
        this.strapdownFilter = strapdownFilter;
    }

    /** Mean of three raw columns from the given one on over the standstill; zeros without one. */
    private double[] mean(int column) {
        // Stays all zeros when there is no calibration.
        double[] sum = new double[3];
        if (calibration == null) {
            return sum;
        }
        for (double[] sample : calibration) {
            for (int i = 0; i < 3; i++) {
                // Divides each term by the count as it adds, which gives the same mean as summing
                // first. Each row needs the columns column to column+2. Example: gyr_x values 0.01
                // and 0.03 give 0.02.
                sum[i] += sample[column + i] / calibration.size();
            }
        }
        return sum;
    }
}
