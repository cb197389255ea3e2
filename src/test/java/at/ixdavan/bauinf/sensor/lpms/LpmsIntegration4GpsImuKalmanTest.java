/*
 * Runs FootWalk.northThenEast through LpmsIntegration4GpsImuKalman with default and with changed
 * settings. walk() builds a new walk and a new engine for each test and calibrates the engine on
 * the 200-row standstill before feeding chunks through computePositions. Both tests expect six
 * positions at height 2.6.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Settings2;

import java.util.List;

import org.junit.Test;

public class LpmsIntegration4GpsImuKalmanTest {

    private static List<RawPosition> walk(Settings2 settings) {
        FootWalk walk = FootWalk.northThenEast();
        LpmsIntegration4GpsImuKalman engine = new LpmsIntegration4GpsImuKalman(settings);
        engine.calibrate(walk.calibration());
        return walk.feed(engine::computePositions);
    }

    /** Defaults: strapdown filter on and merged; without pressure the height stays initial_height. */
    @Test
    public void stepsFollowTheWalk() {
        FootWalk.assertFollows(walk(new Settings2("lpms")), 0.7, 2.6, 0.05);
    }

    /**
     * Steps from the strapdown filter alone, aligned from gravity and the magnetic field rather
     * than from the sensor's own orientation.
     */
    @Test
    public void strapdownFilterAloneWithCoarseAlignment() {
        Settings2 settings = new Settings2("lpms");
        settings.putString("merge_positions_with_IMU", "false");
        settings.putString("use_sensor_internal_alignment", "false");
        // The strapdown filter alone is held to 0.02 m, tighter than the 0.05 m tolerance with
        // merged defaults.
        FootWalk.assertFollows(walk(settings), 0.7, 2.6, 0.02);
    }
}
