/*
 * Turns sensor samples into placed positions. addSample fills one raw row per timestamp, and a
 * sample with a new timestamp makes addRow rotate and store the pending row. Once a second of rows
 * is stored, the integration is calibrated on their raw form; from then on every 50 stored rows go
 * to it, and the Tracker places its positions. GPS fixes go to the integration directly; pressure
 * is passed on and also stamped into each stored row. The methods that touch this state hold the
 * object's lock, so start, stop and samples never interleave.
 */
package com.beltavio.android.backend.imu;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorSample;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.WindowedIntegration;
import at.ixdavan.bauinf.sensor.lpms.LpmsIntegration4GpsImuKalman;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.sensor.xsens.Integration4GpsImuKalman;
import at.ixdavan.bauinf.sensor.yei.YeiIntegration4GpsImuKalman;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The positioning engine of the app (StartupTask installs it in FilterProvider): it runs the
 * foot-IMU integration of the sensor in use, with the settings section of its name. A sensor's
 * samples (see SensorSample) are gathered into rows per time step; the raw rows of the first
 * second calibrate the integration, which then gets the rows in chunks. The positions found are
 * placed by the tracker; until it has a start position, a GPS fix of the sensor gives it one.
 */
public class ImuFilter {
    /** The foot IMUs, each with its integration. */
    public enum Kind { XSENS, YEI, LPMS }

    /**
     * Subtracted from the third rotated axis of the acceleration, so a sensor at rest reads about
     * zero there.
     */
    private static final double GRAVITY = 9.81;
    private static final double CALIBRATION_SECONDS = 1.0;
    /**
     * Number of stored rows handed to the integration per call once calibrated.
     */
    private static final int CHUNK = 50;

    private final Tracker tracker = new Tracker();
    private final at.ixdavan.bauinf.sensor.xsens.ImuFilter orientation =
            new at.ixdavan.bauinf.sensor.xsens.ImuFilter(false, null);
    /**
     * Processed rows and the raw rows they came from, kept in step: the same index is the same
     * time step.
     */
    private final List<double[]> rows = new ArrayList<double[]>();
    private final ArrayList<double[]> rawRows = new ArrayList<double[]>();
    private WindowedIntegration integration;
    private boolean calibrated;
    /**
     * The row being filled, with 14 columns: 0 time, 1-3 acceleration, 4-6 gyroscope, 7-9 magnetic
     * field, and from 10 any other sample type. It is null until the next IMU sample opens one.
     */
    private double[] raw;
    /**
     * Timestamp of the row in raw. raw[0] holds it divided by 1000, the unit in which
     * CALIBRATION_SECONDS is compared.
     */
    private long time;
    private double pressure;

    /** Starts the integration of the given sensor, anew; the tracker loses its start position. */
    public synchronized void start(Kind kind) {
        String section = kind.name().toLowerCase();
        switch (kind) {
            case XSENS:
                integration = new Integration4GpsImuKalman(SettingsManager.getSettings(section));
                break;
            case YEI:
                integration = new YeiIntegration4GpsImuKalman(SettingsManager.getSettings(section));
                break;
            default:
                integration = new LpmsIntegration4GpsImuKalman(SettingsManager.getSettings(section));
        }
        calibrated = false;
        rows.clear();
        rawRows.clear();
        raw = null;
        pressure = 0;
        tracker.reset();
    }

    public synchronized void stop() {
        // Only the integration is dropped; the rows and the pending row stay until start clears
        // them.
        integration = null;
    }

    public synchronized boolean isRunning() {
        return integration != null;
    }

    /** Whether the integration has had its standstill and now finds positions. */
    public synchronized boolean isCalibrated() {
        return calibrated;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Takes one sample of the sensor and returns the positions found with it, placed; none while
     * not running or without a start position.
     */
    public synchronized List<GeoPoint> addSample(SensorSample sample) {
        List<GeoPoint> placed = new ArrayList<GeoPoint>();
        if (integration == null || sample.type == SensorType.NOTE) {
            return placed;
        }
        double[] values = sample.getValues();
        if (sample.type == SensorType.GPS) {
            integration.addGpsFix(new NavPosLLHCmd(values[0], values[1], 0));
            if (!tracker.hasStartPosition()) {
                tracker.setStartPosition(new GeoPoint(values[0], values[1]));
            }
        } else if (sample.type == SensorType.BARO) {
            pressure = values[0];
            integration.setPressure(pressure);
        } else {
            // A sample with another timestamp closes the pending row first. Example: ACC and GYR
            // at 1000 fill one row; MAG at 1010 completes it and opens the next.
            if (raw != null && sample.timestamp != time) {
                addRow();
            }
            if (raw == null) {
                time = sample.timestamp;
                raw = new double[14];
                raw[0] = time / 1000.0;
            }
            int column = sample.type == SensorType.ACC ? 1 : sample.type == SensorType.GYR ? 4
                    : sample.type == SensorType.MAG ? 7 : 10;
            System.arraycopy(values, 0, raw, column, values.length);
            // Checked after each IMU sample. The pending row is never part of a chunk, and the
            // rows of the calibration second were not cleared, so they begin the first chunk.
            if (calibrated && rows.size() >= CHUNK) {
                // The lists are copied because they are cleared right after the call.
                for (RawPosition position : integration.positionsFrom(new ArrayList<double[]>(rows),
                        new ArrayList<double[]>(rawRows))) {
                    GeoPoint point = tracker.place(position);
                    if (point != null) {
                        placed.add(point);
                    }
                }
                rows.clear();
                rawRows.clear();
            }
        }
        return placed;
    }

    /**
     * Completes the time step: the raw row in sensor axes and the processed row, with the
     * acceleration less gravity and the magnetic field turned into NWU by the sensor's
     * orientation, its yaw and the latest pressure. The raw rows of the first second calibrate
     * the integration.
     */
    private void addRow() {
        double[][] r = orientation.getRotationMatrix(raw);
        double[] row = new double[21];
        System.arraycopy(raw, 0, row, 0, raw.length);
        for (int i = 0; i < 3; i++) {
            // Column i of the result is row i of the rotation matrix times the raw vector. The
            // gyroscope columns 4-6 stay as measured.
            row[1 + i] = r[i][0] * raw[1] + r[i][1] * raw[2] + r[i][2] * raw[3];
            row[7 + i] = r[i][0] * raw[7] + r[i][1] * raw[8] + r[i][2] * raw[9];
        }
        row[3] -= GRAVITY;
        // Yaw is read from the matrix: with the identity matrix, atan2(0, 1) gives 0. Columns 14
        // and 16-19 stay 0.
        row[15] = Math.atan2(r[1][0], r[0][0]);
        row[20] = pressure;
        rows.add(row);
        rawRows.add(raw);
        raw = null;
        // Example: a first row at 2.000 and this one at 3.000 differ by 1.0, so calibration
        // happens now, once, with every raw row so far.
        if (!calibrated && row[0] - rows.get(0)[0] >= CALIBRATION_SECONDS) {
            integration.calibrateAtStandstill(new ArrayList<double[]>(rawRows));
            calibrated = true;
        }
    }
}
