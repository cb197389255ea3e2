/*
 * Runs northThenEast through YeiIntegration4GpsImuKalman, which is configured with Settings rather
 * than Settings2.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.utils.Settings;

import org.junit.Test;

public class YeiIntegration4GpsImuKalmanTest {

    /** Defaults: strapdown filter on and merged; without pressure the height stays initial_height. */
    @Test
    public void stepsFollowTheWalk() {
        FootWalk walk = FootWalk.northThenEast();
        YeiIntegration4GpsImuKalman engine = new YeiIntegration4GpsImuKalman(new Settings("yei"));
        // The 200-row standstill is handed to feedYeiSamples before any chunk is fed.
        engine.feedYeiSamples(walk.calibration());
        FootWalk.assertFollows(walk.feed(engine::integrate), 0.7, 2.6, 0.1);
    }
}
