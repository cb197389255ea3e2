/*
 * Keeps the speed and heading from setMeasurement for the next update, which turns them into
 * velocity noise, so setMeasurement must come before update in each step. predict builds the
 * constant-velocity transition and acceleration noise and passes them to the base propagate.
 * update builds the noise and observation for the flagged components and passes them to the base
 * correct. The x and y given to setMeasurement are not kept; the GPS position arrives through
 * update.
 */
package at.ixdavan.bauinf.sensor.kalman;

import Jama.Matrix;

import java.util.Arrays;

/**
 * Fuses GPS positions with the velocity of the steps walked: state [x, y, vx, vy] in metres and
 * m/s of the local GPS frame, moving at constant velocity between steps. The step velocity's
 * noise comes from its speed and heading noise, turned into x and y at the heading given with
 * setMeasurement. Until the first update the state is unknown; that update takes the measured
 * values as they are.
 */
public class BeltavioKalmanFilter extends KalmanFilterBase {
    private final double gpsNoiseX;
    private final double gpsNoiseY;
    private final double speedNoise;
    private final double headingNoise;
    private double speed;
    private double heading;
    private boolean started;

    /**
     * @param systemNoiseX acceleration noise (m/s^2) of the motion model; each predict call
     *        passes the one to use for its step
     * @param gpsNoiseX GPS position noise in m, x
     * @param speedNoise step speed noise in m/s
     * @param compassDeg step heading noise in degrees
     */
    public BeltavioKalmanFilter(String name, double systemNoiseX, double systemNoiseY, double gpsNoiseX,
            double gpsNoiseY, double speedNoise, double compassDeg) {
        super(name, 4);
        this.gpsNoiseX = gpsNoiseX;
        this.gpsNoiseY = gpsNoiseY;
        this.speedNoise = speedNoise;
        this.headingNoise = Math.toRadians(compassDeg);
        // The first update leaves the covariance as it is, so these variances stand for the
        // starting state: GPS noise for position and speedNoise for both velocities.
        this.covariance = diag(new Matrix(new double[] {sq(gpsNoiseX), sq(gpsNoiseY), sq(speedNoise), sq(speedNoise)}, 4));
    }

    @Override
    public void predict(double dt, double noiseX, double noiseY) {
        Matrix transition = Matrix.identity(4, 4);
        // Position grows by velocity times dt, and velocity carries over unchanged.
        transition.set(0, 2, dt);
        transition.set(1, 3, dt);
        Matrix noise = new Matrix(4, 4);
        double[] q = {sq(noiseX), sq(noiseY)};
        for (int axis = 0; axis < 2; axis++) {
            // Discrete white-acceleration noise per axis: q dt^4/4 on position, q dt^3/2 between
            // position and velocity, and q dt^2 on velocity. Example: dt = 1 and noise 0.5 give
            // 0.0625, 0.125 and 0.25.
            noise.set(axis, axis, q[axis] * Math.pow(dt, 4) / 4);
            noise.set(axis, axis + 2, q[axis] * Math.pow(dt, 3) / 2);
            noise.set(axis + 2, axis, q[axis] * Math.pow(dt, 3) / 2);
            noise.set(axis + 2, axis + 2, q[axis] * dt * dt);
        }
        propagate(transition, noise);
    }

    @Override
    public void setMeasurement(double x, double y, double speed, double heading) {
        this.speed = speed;
        this.heading = heading;
    }

    @Override
    public void update(double x, boolean useX, double y, boolean useY, double vx, boolean useVx, double vy,
            boolean useVy) {
        double[] values = {x, y, vx, vy};
        boolean[] used = {useX, useY, useVx, useVy};
        // Flagged components are copied straight into the state. The rest stay zero, since predict
        // keeps a zero state at zero, and no correction is made.
        if (!started) {
            for (int i = 0; i < 4; i++) {
                if (used[i]) {
                    state.set(i, 0, values[i]);
                }
            }
            started = true;
            return;
        }
        // Velocity noise: J diag(speed^2, heading^2) J' with J the derivative of
        // (s cos h, s sin h) by (s, h).
        double cos = Math.cos(heading), sin = Math.sin(heading);
        // Example: speed 2 m/s at heading 0 gives J = [[1, 0], [0, 2]], so the along-track
        // variance is speedNoise^2 and the cross-track variance is 4 headingNoise^2.
        Matrix j = new Matrix(new double[][] {{cos, -speed * sin}, {sin, speed * cos}});
        Matrix velocityNoise = j.times(diag(new Matrix(new double[] {sq(speedNoise), sq(headingNoise)}, 2)))
                .times(j.transpose());
        Matrix noise = new Matrix(4, 4);
        noise.set(0, 0, sq(gpsNoiseX));
        noise.set(1, 1, sq(gpsNoiseY));
        noise.setMatrix(2, 3, 2, 3, velocityNoise);
        // Collects the flagged indices in order; with only useX and useY set, picked is {0, 1} and
        // the observation selects x and y.
        int[] rows = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (used[i]) {
                rows[n++] = i;
            }
        }
        // After the first update, a call with no flags set corrects nothing.
        if (n == 0) {
            return;
        }
        int[] picked = Arrays.copyOf(rows, n);
        Matrix measurement = new Matrix(n, 1);
        Matrix observation = new Matrix(n, 4);
        for (int k = 0; k < n; k++) {
            measurement.set(k, 0, values[picked[k]]);
            observation.set(k, picked[k], 1);
        }
        // A speed of 0 leaves no heading noise; a floor keeps the noise matrix invertible.
        Matrix r = noise.getMatrix(picked, picked).plus(Matrix.identity(n, n).times(1e-9));
        correct(measurement, observation, r);
    }

    private static double sq(double value) {
        return value * value;
    }

    private static Matrix diag(Matrix values) {
        int n = values.getRowDimension();
        Matrix result = new Matrix(n, n);
        for (int i = 0; i < n; i++) {
            result.set(i, i, values.get(i, 0));
        }
        return result;
    }
}
