/*
 * Holds the two windows and the filled flag that each integration's loop shares. A subclass calls
 * fillWindows until isInitialized reports true. After that, on each step, it calls shiftSamples
 * once for the processed pair and once for the raw pair, so both windows keep the same length.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Common ground of the foot-IMU integrations: a sliding window of processed sample rows and one
 * of raw rows. The windows are first filled from the input lists; after that each pass of an
 * integration's loop shifts one sample from each input into its window, so the loop ends when the
 * inputs are empty. Both inputs must be of the same length. The entry points below are the same
 * for all integrations, whatever each calls them itself.
 */
public abstract class WindowedIntegration {
    private static final Logger LOGGER = Logger.getLogger(WindowedIntegration.class);

    protected final List<double[]> window = new ArrayList<double[]>();
    protected final List<double[]> rawWindow = new ArrayList<double[]>();
    /**
     * Recomputed by every fillWindows call and read only through isInitialized.
     */
    private boolean filled;

    /** Hands over raw samples taken at standstill; only the first batch counts. */
    public abstract void calibrateAtStandstill(ArrayList<double[]> rawSamples);

    /** Consumes the processed and raw samples and returns the positions found in them. */
    public abstract List<RawPosition> positionsFrom(List<double[]> samples, List<double[]> rawSamples);

    /** The newest fix of an external GPS receiver; the one before it is kept as the older fix. */
    public abstract void addGpsFix(NavPosLLHCmd fix);

    /** The newest barometer pressure in Pa. */
    public abstract void setPressure(double pressure);

    /**
     * Moves samples from the inputs into the windows until they hold size samples or the inputs
     * run out. Returns the velocity row to integrate from: the given one, or {t, 0, 0, 0} at the
     * time of the first sample when there is none yet.
     */
    protected double[] fillWindows(List<double[]> samples, List<double[]> rawSamples, int size, double[] velocity) {
        // Moves samples in pairs, so the two windows stay equally long; if rawSamples is shorter
        // than samples, remove(0) throws.
        while (window.size() < size && !samples.isEmpty()) {
            window.add(samples.remove(0));
            rawWindow.add(rawSamples.remove(0));
        }
        // Example: size 100 with 60 samples leaves 60 in the window and filled false; a later call
        // with 50 more adds 40, sets filled and leaves 10 in the input.
        filled = window.size() >= size;
        // Column 0 of a sample row is its time. The window must hold at least one sample here, or
        // get(0) throws.
        return velocity != null ? velocity : new double[] {window.get(0)[0], 0, 0, 0};
    }

    /** Moves the first sample of source to the end of the window and drops the window's oldest. */
    protected void shiftSamples(List<double[]> source, List<double[]> window) {
        // Adding before removing keeps the window length fixed; an empty source throws.
        window.add(source.remove(0));
        window.remove(0);
    }

    /** Whether the windows have been filled. */
    protected boolean isInitialized() {
        return filled;
    }

    protected void log(String line) {
        LOGGER.info(line);
    }
}
