/*
 * Ties each row kind to its value count, and checkability follows from that count.
 */
package at.ixdavan.bauinf.sensor;

/**
 * The kinds of sensor rows in a recorded sample file, each with the number of values a row holds:
 * acceleration, angular rate and magnetic field (x, y, z), orientation quaternion (w, x, y, z),
 * GPS (latitude, longitude in degrees, height in m), barometer (pressure in Pa) and free-text
 * notes.
 */
public enum SensorType {
    /**
     * The count is how many values getValues should return for a row of that type, for example
     * four for QUAT.
     */
    ACC(3), GYR(3), MAG(3), QUAT(4), GPS(3), BARO(1), NOTE(0);

    private final int valueCount;

    SensorType(int valueCount) {
        this.valueCount = valueCount;
    }

    public int getValueCount() {
        return valueCount;
    }

    /** Whether rows of this type hold numbers whose form can be checked; notes are free text. */
    public boolean isCheckable() {
        // NOTE is the only type with zero values, and so the only one that is not checkable.
        return valueCount > 0;
    }
}
