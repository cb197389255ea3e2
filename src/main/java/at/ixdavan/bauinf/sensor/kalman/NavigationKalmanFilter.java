package at.ixdavan.bauinf.sensor.kalman;

/** The GPS and step-velocity filter of BeltavioKalmanFilter under the name the xsens integration uses. */
public class NavigationKalmanFilter extends BeltavioKalmanFilter {

    public NavigationKalmanFilter(String name, double systemNoiseX, double systemNoiseY, double gpsNoiseX,
            double gpsNoiseY, double speedNoise, double compassDeg) {
        super(name, systemNoiseX, systemNoiseY, gpsNoiseX, gpsNoiseY, speedNoise, compassDeg);
    }
}
