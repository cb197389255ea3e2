/*
 * Immutable value type; positionsFrom in WindowedIntegration returns lists of these, one per
 * position found.
 */
package at.ixdavan.bauinf.sensor;

/**
 * A position found by a foot-IMU integration: the sample time in seconds and x east, y north and
 * z up in metres; aligned tells whether the heading was already set (from GPS or from the start).
 */
public class RawPosition {
    /**
     * In seconds, whereas SensorSample timestamps are in milliseconds.
     */
    public final double timestamp;
    public final double x;
    public final double y;
    public final double z;
    public final boolean aligned;

    public RawPosition(double timestamp, double x, double y, double z, boolean aligned) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
        this.aligned = aligned;
    }
}
