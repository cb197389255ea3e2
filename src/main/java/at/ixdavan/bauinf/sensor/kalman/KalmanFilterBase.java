/*
 * Subclasses build the transition, noise and observation matrices and pass them to propagate and
 * correct, which replace state and covariance. gain is static and package-private, and
 * StrapdownKalmanFilter uses it for the same measurement step on its own error state. gain returns
 * a correction, which that class applies to its own nominal values.
 */
package at.ixdavan.bauinf.sensor.kalman;

import Jama.Matrix;

/**
 * A linear Kalman filter over a state vector and its covariance, with the calls through which the
 * foot-IMU integrations fuse GPS positions with step velocities: predict for a time step, then
 * setMeasurement and update for the measurements of that step.
 */
public abstract class KalmanFilterBase {
    protected final String name;
    protected Matrix state;
    protected Matrix covariance;

    protected KalmanFilterBase(String name, int size) {
        this.name = name;
        this.state = new Matrix(size, 1);
        // Identity until a subclass sets its own starting covariance.
        this.covariance = Matrix.identity(size, size);
    }

    /** Advances the state by dt seconds with the given acceleration noise (m/s^2) per axis. */
    public abstract void predict(double dt, double noiseX, double noiseY);

    /** The speed (m/s) and heading (rad) behind the next step velocity, with the GPS position. */
    public abstract void setMeasurement(double x, double y, double speed, double heading);

    /**
     * Corrects the state with those of the GPS position (x, y in m) and step velocity (vx, vy in
     * m/s) whose flag is set.
     */
    public abstract void update(double x, boolean useX, double y, boolean useY, double vx, boolean useVx,
            double vy, boolean useVy);

    public Matrix getState() {
        // Returns the live matrix; propagate and correct assign new matrices, so a reference taken
        // from here keeps its old values.
        return state;
    }

    /** x = F x and P = F P F' + Q. */
    protected void propagate(Matrix transition, Matrix processNoise) {
        state = transition.times(state);
        covariance = transition.times(covariance).times(transition.transpose()).plus(processNoise);
    }

    /** x = x + K (z - H x) with the new covariance. */
    protected void correct(Matrix measurement, Matrix observation, Matrix noise) {
        Matrix[] gain = gain(covariance, observation, noise, measurement.minus(observation.times(state)));
        state = state.plus(gain[0]);
        covariance = gain[1];
    }

    /**
     * One Kalman measurement step: returns the state correction K y for the innovation y and the
     * corrected covariance (Joseph form, which keeps it symmetric and positive).
     */
    static Matrix[] gain(Matrix p, Matrix h, Matrix r, Matrix innovation) {
        Matrix ph = p.times(h.transpose());
        // K = P H' (H P H' + R)^-1; with R positive definite the sum can be inverted, but a
        // singular sum makes inverse fail.
        Matrix k = ph.times(h.times(ph).plus(r).inverse());
        Matrix ikh = Matrix.identity(p.getRowDimension(), p.getRowDimension()).minus(k.times(h));
        Matrix newP = ikh.times(p).times(ikh.transpose()).plus(k.times(r).times(k.transpose()));
        return new Matrix[] {k.times(innovation), newP};
    }
}
