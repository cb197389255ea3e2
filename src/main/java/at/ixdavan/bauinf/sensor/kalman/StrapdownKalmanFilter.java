/*
 * propagate advances the nominal attitude, velocity and position with each IMU sample and carries
 * the 9x9 error covariance along. Each measurement method builds an innovation and an observation
 * over the error states (attitude 0-2, velocity 3-5, position 6-8) and goes through correct.
 * correct applies KalmanFilterBase.gain and feeds the whole error estimate back into the nominal
 * state, so innovations are always taken against the nominal values. The yaw threshold and yaw
 * noise are read from the settings once and can be changed later through the setters.
 */
package at.ixdavan.bauinf.sensor.kalman;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.math.MatrixUtils;
import at.ixdavan.bauinf.utils.Settings;

import org.apache.log4j.Logger;

/**
 * Strapdown inertial navigation of a foot-mounted IMU with an error-state Kalman filter. Gyro and
 * accelerometer samples (body axes x forward, y right, z down) are integrated into attitude,
 * velocity and position in NED (north, east, down; metres, m/s, rad). The filter estimates the
 * errors of attitude, velocity and position (nine states) and corrects them with zero-velocity
 * updates at standstill, yaw and roll/pitch measurements and the magnetometer's heading.
 */
public class StrapdownKalmanFilter {
    private static final Logger LOG = Logger.getLogger(StrapdownKalmanFilter.class);
    /**
     * Added on the down axis: at rest and level, the turned specific force is about (0, 0, -9.81),
     * so the velocity does not change.
     */
    private static final double GRAVITY = 9.81;
    /**
     * Default standard deviations per sample, used when propagate gets no noise matrix.
     */
    private static final double GYRO_NOISE = 0.01;
    private static final double ACC_NOISE = 0.1;
    private static final double ZUPT_NOISE = 0.01;
    private static final double ROLL_PITCH_NOISE = Math.toRadians(1.0);
    /**
     * Angle step, in radians, for the numerical observation matrix of updateAngles.
     */
    private static final double JACOBIAN_STEP = 1e-6;

    private final String name;
    private final boolean verbose;
    /**
     * -1 marks that the time step is taken from the sample times.
     */
    private final double period;
    private final double[] gyroBias;
    private final double[] accBias;
    private final double[] velocity;
    private final double[] position;
    /**
     * Rotation from body axes to NED; propagate and magneticUpdate use it to turn body vectors
     * into NED.
     */
    private Matrix attitude;
    private Matrix covariance;
    /**
     * NaN until the first propagate, which then uses a time step of 0.
     */
    private double time = Double.NaN;
    private double yawUpdateThreshold;
    private double yawNoise;

    /**
     * @param degrees whether the initial roll, pitch and yaw are in degrees rather than radians
     * @param verbose logs the state after each measurement update
     * @param rollPitchYaw initial attitude (NED)
     * @param gyroBias gyro bias (rad/s) and accBias accelerometer bias (m/s^2), both in body axes;
     *        they are taken off every sample
     * @param frequency samples per second; 0 or less takes the time step from the sample times
     * @param config the sensor's settings: the magnetic yaw noise and the starting yaw update
     *        threshold are read from it (degrees); null keeps 10 and 30
     */
    public StrapdownKalmanFilter(String name, boolean degrees, boolean verbose, double[] rollPitchYaw,
            double[] velocity, double[] position, double[] gyroBias, double[] accBias, double frequency,
            Settings config) {
        this.name = name;
        this.verbose = verbose;
        // The arrays are cloned, so the caller's arrays are never changed and later changes to
        // them have no effect here.
        double[] angles = rollPitchYaw.clone();
        // When degrees is false the loop does not run and the angles stay in radians.
        for (int i = 0; degrees && i < 3; i++) {
            angles[i] = Math.toRadians(angles[i]);
        }
        this.attitude = MatrixUtils.eulerToNed(new Matrix(angles, 3));
        this.velocity = velocity.clone();
        this.position = position.clone();
        this.gyroBias = gyroBias.clone();
        this.accBias = accBias.clone();
        this.period = frequency > 0 ? 1.0 / frequency : -1.0;
        this.yawNoise = config != null
                ? config.get("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0) : 10.0;
        this.yawUpdateThreshold = config != null
                ? config.get("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 30.0) : 30.0;
        this.covariance = new Matrix(9, 9);
        // Starting standard deviations: 2 degrees for roll and pitch, 10 degrees for yaw, 0.01 m/s
        // for velocity and 0.001 m for position.
        double[] initial = {sq(Math.toRadians(2)), sq(Math.toRadians(2)), sq(Math.toRadians(10)), 1e-4, 1e-4, 1e-4,
                1e-6, 1e-6, 1e-6};
        for (int i = 0; i < 9; i++) {
            covariance.set(i, i, initial[i]);
        }
    }

    /**
     * Integrates one IMU sample taken at time t: gyro (rad/s) in rows 0-2 and specific force (m/s^2)
     * in rows 3-5. noise may give this sample's gyro and accelerometer noise (2x1); null keeps the
     * defaults. The first sample only sets the time unless a frequency was given.
     */
    public void propagate(Matrix sample, double t, Matrix noise) {
        // Example: frequency 100 gives dt 0.01 whatever t is. With frequency 0, the first call
        // only stores t, and t = 1.02 after 1.00 gives 0.02. A repeated or earlier t skips the
        // sample but still updates the stored time.
        double dt = period > 0 ? period : (Double.isNaN(time) ? 0 : t - time);
        time = t;
        if (dt <= 0) {
            return;
        }
        double[] rate = new double[3];
        double[] force = new double[3];
        for (int i = 0; i < 3; i++) {
            // The gyro rate times dt is this step's rotation vector.
            rate[i] = (sample.get(i, 0) - gyroBias[i]) * dt;
            force[i] = sample.get(i + 3, 0) - accBias[i];
        }
        // The force is turned with the attitude from the start of the step, before the attitude
        // moves.
        Matrix navForce = attitude.times(new Matrix(force, 3));
        // Multiplying on the right applies the increment about body axes.
        attitude = attitude.times(rotation(rate));
        for (int i = 0; i < 3; i++) {
            double next = velocity[i] + (navForce.get(i, 0) + (i == 2 ? GRAVITY : 0)) * dt;
            // Position uses the mean of the old and new velocity (trapezoid rule).
            position[i] += (velocity[i] + next) / 2 * dt;
            velocity[i] = next;
        }
        // Error dynamics: attitude error tilts the specific force into the velocity error, and
        // velocity error runs into position error.
        Matrix transition = Matrix.identity(9, 9);
        // Rows 3-5, columns 0-2 hold -dt times the skew matrix of the NED force; rows 6-8, columns
        // 3-5 hold dt times the identity.
        transition.setMatrix(3, 5, 0, 2, skew(navForce.getColumnPackedCopy()).times(-dt));
        transition.setMatrix(6, 8, 3, 5, Matrix.identity(3, 3).times(dt));
        double gyroNoise = noise != null ? noise.get(0, 0) : GYRO_NOISE;
        double accNoise = noise != null ? noise.get(1, 0) : ACC_NOISE;
        Matrix processNoise = new Matrix(9, 9);
        for (int i = 0; i < 3; i++) {
            // Noise enters only the attitude and velocity errors, as (sigma dt)^2; position error
            // grows only through velocity.
            processNoise.set(i, i, sq(gyroNoise * dt));
            processNoise.set(i + 3, i + 3, sq(accNoise * dt));
        }
        // Only the covariance is propagated here, because the nominal state has already moved
        // above.
        covariance = transition.times(covariance).times(transition.transpose()).plus(processNoise);
    }

    /** Zero-velocity update: the foot stands still at time t. */
    public void zeroVelocityUpdate(double t) {
        Matrix observation = new Matrix(3, 9);
        // The observation selects the velocity error states and the innovation is 0 - v. The
        // correction pulls the velocity toward zero and, through the covariance, also shifts
        // attitude and position.
        observation.setMatrix(0, 2, 3, 5, Matrix.identity(3, 3));
        Matrix innovation = new Matrix(3, 1);
        for (int i = 0; i < 3; i++) {
            innovation.set(i, 0, -velocity[i]);
        }
        correct(innovation, observation, Matrix.identity(3, 3).times(sq(ZUPT_NOISE)));
    }

    /** A yaw measurement (rad, NED) at time t, with the yaw measurement noise. */
    public void updateYaw(double t, double yaw) {
        // yawNoise is read on every call, so setYawMeasurementNoise takes effect from the next
        // update.
        updateAngles(2, new double[] {yaw}, Math.toRadians(yawNoise));
    }

    /** A roll and pitch measurement (rad, NED) at time t. */
    public void updateRollPitch(double t, double[] rollPitch) {
        updateAngles(0, rollPitch, ROLL_PITCH_NOISE);
    }

    /**
     * Heading from the magnetometer (body axes, any unit) at time t: the field turned into NED must
     * point north. The yaw is corrected only when it is off by more than the yaw update
     * threshold; returns the attitude (roll, pitch, yaw) and the error covariance after that.
     */
    public Matrix[] magneticUpdate(double t, double mx, double my, double mz) {
        Matrix field = attitude.times(new Matrix(new double[] {mx, my, mz}, 3));
        // atan2(east, north) is the field's heading in NED, and its negative is the yaw change
        // that turns the field north. Example: a field of (1, 1) gives -45 degrees, which is
        // beyond the default 30, so the yaw is corrected.
        double offset = -Math.atan2(field.get(1, 0), field.get(0, 0));
        if (Math.abs(Math.toDegrees(offset)) > yawUpdateThreshold) {
            // The measurement is the current yaw plus offset, so the innovation is the wrapped
            // offset.
            updateAngles(2, new double[] {getAttitude().get(2, 0) + offset}, Math.toRadians(yawNoise));
        }
        // The covariance is copied, so the caller cannot change the filter's matrix.
        return new Matrix[] {getAttitude(), covariance.copy()};
    }

    /** Roll, pitch and yaw (3x1, rad, NED). */
    public Matrix getAttitude() {
        return MatrixUtils.nedToEuler(attitude);
    }

    public double getNorth() {
        return position[0];
    }

    public double getEast() {
        return position[1];
    }

    public double getDown() {
        return position[2];
    }

    /** The time of the last sample integrated. */
    public double getTime() {
        return time;
    }

    /** Magnetic yaw corrections smaller than this (degrees) are left out. */
    public void setYawUpdateThreshold(double degrees) {
        this.yawUpdateThreshold = degrees;
    }

    /** Noise of yaw measurements, in degrees. */
    public void setYawMeasurementNoise(double degrees) {
        this.yawNoise = degrees;
    }

    /**
     * Corrects the attitude with measured Euler angles from index first on (0 roll, 1 pitch, 2 yaw).
     * The observation matrix is taken numerically: how each angle moves when the attitude turns a
     * little about each NED axis.
     */
    private void updateAngles(int first, double[] measured, double noise) {
        int n = measured.length;
        // Taken once, before any trial turn.
        double[] now = getAttitude().getColumnPackedCopy();
        Matrix observation = new Matrix(n, 9);
        Matrix innovation = new Matrix(n, 1);
        for (int axis = 0; axis < 3; axis++) {
            double[] step = new double[3];
            step[axis] = JACOBIAN_STEP;
            // Turning on the left is a turn about NED axes, the same way correct applies the
            // attitude error.
            double[] turned = MatrixUtils.nedToEuler(rotation(step).times(attitude)).getColumnPackedCopy();
            for (int k = 0; k < n; k++) {
                // Wrapping keeps a crossing of plus or minus pi from giving a huge slope. Columns
                // 3-8 stay zero, because the angles do not depend on velocity or position.
                observation.set(k, axis, wrap(turned[first + k] - now[first + k]) / JACOBIAN_STEP);
            }
        }
        for (int k = 0; k < n; k++) {
            // Example: a measured 179 degrees against a current -179 degrees is a difference of
            // 358 degrees, which wraps to -2.
            innovation.set(k, 0, wrap(measured[k] - now[first + k]));
        }
        correct(innovation, observation, Matrix.identity(n, n).times(sq(noise)));
    }

    /** Applies a measurement: the error estimate turns the attitude and moves velocity and position. */
    private void correct(Matrix innovation, Matrix observation, Matrix noise) {
        Matrix[] result = KalmanFilterBase.gain(covariance, observation, noise, innovation);
        double[] error = result[0].getColumnPackedCopy();
        covariance = result[1];
        // Multiplying on the left matches the NED-axis turns behind the observation matrix.
        attitude = rotation(new double[] {error[0], error[1], error[2]}).times(attitude);
        for (int i = 0; i < 3; i++) {
            velocity[i] += error[i + 3];
            // The error is applied in full at once, so no error vector is kept between updates.
            position[i] += error[i + 6];
        }
        if (verbose) {
            LOG.debug(name + " t=" + time + " N/E/D=" + position[0] + "/" + position[1] + "/" + position[2]
                    + " yaw=" + Math.toDegrees(getAttitude().get(2, 0)));
        }
    }

    /** The rotation matrix of a rotation vector (Rodrigues). */
    private static Matrix rotation(double[] angle) {
        double norm = Math.sqrt(angle[0] * angle[0] + angle[1] * angle[1] + angle[2] * angle[2]);
        Matrix result = Matrix.identity(3, 3);
        // For a tiny angle, the first-order I + [v x] avoids dividing by a near-zero norm.
        if (norm < 1e-12) {
            return result.plus(skew(angle));
        }
        Matrix k = skew(new double[] {angle[0] / norm, angle[1] / norm, angle[2] / norm});
        // I + sin(n) K + (1 - cos(n)) K^2, where K is the skew matrix of the unit axis and n the
        // angle.
        return result.plus(k.times(Math.sin(norm))).plus(k.times(k).times(1 - Math.cos(norm)));
    }

    private static Matrix skew(double[] v) {
        // skew(v) times w equals the cross product v x w.
        return new Matrix(new double[][] {{0, -v[2], v[1]}, {v[2], 0, -v[0]}, {-v[1], v[0], 0}});
    }

    /** An angle difference folded into -pi..pi. */
    private static double wrap(double angle) {
        // Example: 3 pi/2 becomes -pi/2.
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double sq(double value) {
        return value * value;
    }
}
