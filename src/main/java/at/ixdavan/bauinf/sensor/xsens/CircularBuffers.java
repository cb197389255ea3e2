/*
 * Holds four parallel arrays of one length, zero-filled when built. The class itself does no
 * indexing or wrapping; entry i of each array matches another only as callers write them.
 */
package at.ixdavan.bauinf.sensor.xsens;

/** The last positions of IMU and GPS at the steps compared for the heading, newest first. */
public class CircularBuffers {
    public final double[] imuX;
    public final double[] imuY;
    public final double[] gpsX;
    public final double[] gpsY;

    public CircularBuffers(int size) {
        imuX = new double[size];
        imuY = new double[size];
        gpsX = new double[size];
        gpsY = new double[size];
    }
}
