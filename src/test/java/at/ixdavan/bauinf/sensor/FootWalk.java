/*
 * Builds synthetic sensor rows for the engine tests. Every standstill or step call appends rows at
 * 100 Hz through add, which writes one processed row to samples and one raw row to raw. The two
 * lists therefore always have the same length and share indices. The builder calls chain,
 * calibration takes the first 200 raw rows, and feed passes both lists to an Engine in matching
 * 50-row chunks. assertFollows checks the positions that result from northThenEast.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

/**
 * A made-up walk of a foot-mounted IMU at 100 Hz in the engines' sample columns: processed rows
 * (acceleration without gravity in NWU, angular rate, magnetic field in NWU, quaternion, sensor
 * yaw) and raw rows in sensor axes (specific force with gravity, gyro, magnetic field,
 * quaternion). The sensor is mounted turned by a yaw and a pitch and keeps that orientation; each
 * step is one sine swing of the foot, 0.6 s long, followed by a 0.6 s stance.
 */
public class FootWalk {
    private static final double DT = 0.01;
    private static final double SWING = 0.6;
    /**
     * A constant world-frame magnetic field, rotated into sensor axes for the raw rows and kept as
     * given in the processed rows.
     */
    private static final double[] FIELD = {0.2, 0, -0.4};

    public final List<double[]> samples = new ArrayList<double[]>();
    public final List<double[]> raw = new ArrayList<double[]>();
    private final double[][] mount;
    private final double[] quaternion;
    private final double yaw;

    /** The sensor turned by yaw to the left (NWU) and then pitched nose down by pitch, both in degrees. */
    public FootWalk(double yawDeg, double pitchDeg) {
        yaw = Math.toRadians(yawDeg);
        double p = Math.toRadians(pitchDeg);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(p), sp = Math.sin(p);
        // The rotation Rz(yaw)·Ry(pitch); its columns are the sensor axes expressed in world (NWU)
        // axes.
        mount = new double[][] {{cy * cp, -sy, cy * sp}, {sy * cp, cy, sy * sp}, {-sp, 0, cp}};
        // The trace formula for the quaternion scalar; it needs trace > -1. For 30 and 10 degrees
        // the trace is about 2.70, which gives w ≈ 0.962.
        double w = Math.sqrt(1 + mount[0][0] + mount[1][1] + mount[2][2]) / 2;
        quaternion = new double[] {w, (mount[2][1] - mount[1][2]) / (4 * w), (mount[0][2] - mount[2][0]) / (4 * w),
                (mount[1][0] - mount[0][1]) / (4 * w)};
    }

    /** 2 s standing, five 0.7 m steps north, one east, 1 s standing; mounted turned 30 and pitched 10 degrees. */
    public static FootWalk northThenEast() {
        // 2 s at 100 Hz is 200 rows, exactly the number that calibration() takes.
        FootWalk walk = new FootWalk(30, 10).standstill(2);
        for (int i = 0; i < 5; i++) {
            walk.step(0.7, 1);
        }
        return walk.step(0.7, 0).standstill(1);
    }

    /**
     * One position per step: x stays 0 for the steps north, then the step east shows in x; the
     * walk is flat, so z keeps the given height.
     */
    public static void assertFollows(List<RawPosition> positions, double step, double height, double tolerance) {
        assertEquals(6, positions.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(height, positions.get(i).z, 1e-9);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(0, positions.get(i).x, tolerance);
            assertEquals((i + 1) * step, positions.get(i).y, tolerance);
        }
        assertEquals(step, positions.get(5).x, tolerance);
        assertEquals(positions.get(4).y, positions.get(5).y, tolerance);
    }

    public FootWalk standstill(double seconds) {
        // Rounding keeps the row count exact when seconds/DT falls just under a whole number; 2 s
        // gives 200 rows and 0.6 s gives 60.
        for (int k = 0; k < Math.round(seconds / DT); k++) {
            add(0, 0, 0);
        }
        return this;
    }

    /** One step of the given length towards north (north = 1) or east (north = 0). */
    public FootWalk step(double length, double north) {
        // The swing accelerates with a·sin(2πt/T). Its velocity comes back to zero after one
        // period, and the distance covered is amplitude·T²/(2π). For 0.7 m and T = 0.6 s this
        // gives an amplitude of about 12.2 m/s².
        double amplitude = length * 2 * Math.PI / (SWING * SWING);
        for (int k = 0; k < Math.round(SWING / DT); k++) {
            double a = amplitude * Math.sin(2 * Math.PI * k * DT / SWING);
            // With north = 0 the acceleration goes negative on the west axis, which means
            // eastward. The gyro column follows a half sine that peaks at 3 in mid-swing.
            add(a * north, -a * (1 - north), 3 * Math.sin(Math.PI * k * DT / SWING));
        }
        // Each step adds 60 swing rows and 60 stance rows, 120 in all.
        return standstill(SWING);
    }

    /** The raw rows of the first standstill, as handed to the engines' calibration. */
    public ArrayList<double[]> calibration() {
        // This assumes the walk starts with at least 200 rows of standstill.
        return new ArrayList<double[]>(raw.subList(0, 200));
    }

    /** Feeds the rows in chunks of 50 samples and collects the positions. */
    public List<RawPosition> feed(Engine engine) {
        List<RawPosition> positions = new ArrayList<RawPosition>();
        // northThenEast yields 200 + 6·120 + 100 = 1020 rows, so it is fed in 21 chunks, the last
        // one holding 20 rows.
        for (int from = 0; from < samples.size(); from += 50) {
            int to = Math.min(samples.size(), from + 50);
            // Both slices are copied into new lists, but the row arrays inside them are the same
            // objects as in samples and raw.
            positions.addAll(engine.integrate(new ArrayList<double[]>(samples.subList(from, to)),
                    new ArrayList<double[]>(raw.subList(from, to))));
        }
        return positions;
    }

    private void add(double north, double west, double gyro) {
        // The time comes from the row count, so timestamps stay evenly spaced and continue across
        // calls.
        double t = samples.size() * DT;
        // Specific force in world axes includes +9.81 on the up axis.
        double[] world = {north, west, 9.81};
        // Raw layout: time, force 1–3, gyro 4–6 (always zero here), field 7–9, quaternion 10–13.
        double[] row = {t, 0, 0, 0, 0, 0, 0, 0, 0, 0, quaternion[0], quaternion[1], quaternion[2], quaternion[3]};
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                // Summing over k with mount[k][i] multiplies by the transpose, which turns world
                // vectors into sensor axes.
                row[1 + i] += mount[k][i] * world[k];
                row[7 + i] += mount[k][i] * FIELD[k];
            }
        }
        raw.add(row);
        // The processed row has 21 columns: time, north and west acceleration, zero z, gyro with
        // only column 6 set, world field, quaternion, yaw at 15, and zeros up to column 20.
        samples.add(new double[] {t, north, west, 0, 0, 0, gyro, FIELD[0], FIELD[1], FIELD[2], quaternion[0],
                quaternion[1], quaternion[2], quaternion[3], 0, yaw, 0, 0, 0, 0, 0});
    }

    /** An engine's call that turns samples into positions. */
    public interface Engine {
        /**
         * The target for engine method references such as computePositions or integrate.
         */
        List<RawPosition> integrate(List<double[]> samples, List<double[]> raw);
    }
}
