/*
 * Keeps a row's values as raw text and parses them only when asked.
 */
package at.ixdavan.bauinf.sensor;

/** One row of a recorded sample file: the sensor, its time in milliseconds and its values as text. */
public class SensorSample {
    public final SensorType type;
    public final long timestamp;
    public final String text;

    public SensorSample(SensorType type, long timestamp, String text) {
        this.type = type;
        this.timestamp = timestamp;
        this.text = text;
    }

    /** The tab-separated values as numbers. */
    public double[] getValues() {
        // A field that is not a number, such as the single empty field of an empty text, makes
        // parseDouble throw NumberFormatException, so NOTE rows are not parsed this way.
        String[] parts = text.split("\t");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i].trim());
        }
        return values;
    }
}
