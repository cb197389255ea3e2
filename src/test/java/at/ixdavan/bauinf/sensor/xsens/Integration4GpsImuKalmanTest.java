/*
 * Runs FootWalk walks through Integration4GpsImuKalman, calibrating on the opening standstill
 * before feeding. The tests cover default settings, the gyro ZUPT detector switched off, a gap in
 * the pressure readings, and external GPS fixes that jump 8 m aside. Unlike the other engines, the
 * expected height is 0 and each step is expected to be 0.728 m.
 */
package at.ixdavan.bauinf.sensor.xsens;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.Settings2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Integration4GpsImuKalmanTest {

    private static List<RawPosition> walk(Settings2 settings) {
        FootWalk walk = FootWalk.northThenEast();
        Integration4GpsImuKalman engine = new Integration4GpsImuKalman(settings);
        engine.calibrate(walk.calibration());
        return walk.feed(engine::integrate);
    }

    /** Defaults: strapdown filter on and merged; strapdown steps are lengthened by 1.04. */
    @Test
    public void stepsFollowTheWalk() {
        FootWalk.assertFollows(walk(new Settings2("xsens")), 0.7 * 1.04, 0, 0.05);
    }

    /** Without the gyro ZUPT detector the others still end the steps. */
    @Test
    public void stepsWithoutGyroZupt() {
        Settings2 settings = new Settings2("xsens");
        settings.putString("with_gyro_ZUPT", "false");
        FootWalk.assertFollows(walk(settings), 0.7 * 1.04, 0, 0.05);
    }

    /** Constant pressure with one reading missing right after the barometer window filled: the height stays. */
    @Test
    public void missingPressureReadingKeepsTheHeight() {
        FootWalk walk = FootWalk.northThenEast();
        for (double[] sample : walk.samples) {
            // Column 20 of the processed rows is filled with a constant 101325 for every row.
            sample[20] = 101325;
        }
        // The zero in row 7 makes a single missing reading.
        walk.samples.get(7)[20] = 0;
        Integration4GpsImuKalman engine = new Integration4GpsImuKalman(new Settings2("xsens"));
        engine.calibrate(walk.calibration());
        FootWalk.assertFollows(walk.feed(engine::integrate), 0.7 * 1.04, 0, 0.05);
    }

    /** Without soft GPS, fixes 8 m east of the walk, beyond maximum_catch_for_GPS (7 m), are never caught. */
    @Test
    public void farOffGpsIsNotCaughtWithoutSoftGps() {
        Settings2 settings = new Settings2("xsens");
        // Soft GPS, the Kalman filter and the initial angle estimation are switched off, so only
        // the catch distance decides whether a fix is used.
        for (String key : new String[] {"soft_GPS", "use_kalman_filter", "GPS_initial_angle_estimation"}) {
            settings.putString(key, "false");
        }
        settings.putString("use_external_GPS_data_for_integration", "true");
        // 32 steps with no final standstill give 200 + 32·120 = 4040 rows.
        FootWalk walk = new FootWalk(30, 10).standstill(2);
        for (int i = 0; i < 32; i++) {
            walk.step(0.7, 1);
        }
        Integration4GpsImuKalman engine = new Integration4GpsImuKalman(settings);
        engine.calibrate(walk.calibration());
        List<RawPosition> positions = new ArrayList<RawPosition>();
        // A fix per step, 0.7 m north and 1 cm east; the worse one at step 18 brings the global
        // correction, and from step 20 on the fixes lie 8 m further east.
        for (int k = -1; k < 32; k++) {
            // k = -1 feeds the 200-row standstill, and every later k feeds exactly one step; k = 0
            // covers rows 200 to 320.
            int from = k < 0 ? 0 : 200 + 120 * k, to = k < 0 ? 200 : from + 120;
            // The fixes drift 1 cm east per step, and from k = 20 on they add 8 m, so k = 20 lies
            // 8.21 m east.
            double east = 0.01 * (k + 1) + (k >= 20 ? 8 : 0);
            // Metres are turned into degrees with 111200 m per degree of latitude and 74100 m per
            // degree of longitude.
            engine.addGpsFix(new NavPosLLHCmd(48.2 + 0.7 * (k + 1) / 111200, 16.4 + east / 74100, k == 18 ? 4 : 3));
            positions.addAll(engine.integrate(new ArrayList<double[]>(walk.samples.subList(from, to)),
                    new ArrayList<double[]>(walk.raw.subList(from, to))));
        }
        // Every x stays within 0.1 m of the first, so none of the positions moved toward the
        // far-off fixes.
        for (RawPosition p : positions) {
            assertEquals(positions.get(0).x, p.x, 0.1);
        }
    }
}
