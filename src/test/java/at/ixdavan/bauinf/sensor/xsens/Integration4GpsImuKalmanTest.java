package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Settings2;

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
            sample[20] = 101325;
        }
        walk.samples.get(7)[20] = 0;
        Integration4GpsImuKalman engine = new Integration4GpsImuKalman(new Settings2("xsens"));
        engine.calibrate(walk.calibration());
        FootWalk.assertFollows(walk.feed(engine::integrate), 0.7 * 1.04, 0, 0.05);
    }
}
