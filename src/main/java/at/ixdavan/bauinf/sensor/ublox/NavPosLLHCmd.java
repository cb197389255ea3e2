/*
 * An immutable value holder whose three values are set once in the constructor with no range
 * checks. Latitude and longitude can be read as public fields or through getters, and accuracy
 * only through its getter.
 */
package at.ixdavan.bauinf.sensor.ublox;

/**
 * A u-blox NAV-POSLLH message as read from an external GPS receiver: the geodetic position of the
 * receiver (WGS84, degrees) with its estimated horizontal accuracy in metres.
 */
public class NavPosLLHCmd {
    public final double latitude;
    public final double longitude;
    private final double accuracy;

    public NavPosLLHCmd(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
