/*
 * Checks the tab-separated value text of a sample against its SensorType. canSkip finds rows with
 * no measurement, and accepts checks the value count, that every value is finite and the GPS
 * ranges. A processor holds only its type, and forType makes a new one on each call.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorType;

/** Checks the value text of one sensor type's rows in a recorded sample file. */
public class SensorValueProcessor {
    private final SensorType type;

    private SensorValueProcessor(SensorType type) {
        this.type = type;
    }

    public static SensorValueProcessor forType(SensorType type) {
        return new SensorValueProcessor(type);
    }

    /** True for a row that holds no measurement: blank, or NaN in every place. */
    public boolean canSkip(String text) {
        // "".split gives one empty part, so an empty text is skippable. Example: "NaN\t \tNaN"
        // gives true; "NaN\t1" gives false at its second part.
        for (String part : text.split("\t")) {
            if (!part.trim().isEmpty() && !part.trim().equals("NaN")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text holds as many finite numbers as the type has values, with GPS latitude
     * and longitude in range; any text is a note.
     */
    public boolean accepts(String text) {
        // A type that is not checkable accepts any text.
        if (!type.isCheckable()) {
            return true;
        }
        String[] parts = text.split("\t");
        // The count must match exactly; split drops trailing empty fields, so "1\t2\t" counts as
        // two values.
        if (parts.length != type.getValueCount()) {
            return false;
        }
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // parseDouble also takes "NaN" and "Infinity", hence the finite check below; trim
                // allows spaces around a number.
                values[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
                return false;
            }
        }
        // Only GPS rows get the range check, on values[0] and values[1]; e.g. a first value of 91
        // or a second of -181 is refused.
        return type != SensorType.GPS || (Math.abs(values[0]) <= 90 && Math.abs(values[1]) <= 180);
    }
}
