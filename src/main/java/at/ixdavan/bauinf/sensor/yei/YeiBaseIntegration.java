/*
 * The YEI counterpart of the same adapter: calibrateAtStandstill forwards to feedYeiSamples, and
 * positionsFrom forwards to integrate. A subclass calls prepareDisplacements to fill the inherited
 * windows and to carry lastDisplacement between calls. GPS fixes pass through two slots, with
 * nextGpsFix the newest. The pressure keeps only the latest reading, plus the first nonzero one as
 * a fixed reference.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.WindowedIntegration;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the YEI 3-Space foot-IMU integration: the windows of processed and raw samples, the
 * velocity row of the last sample, the last two external GPS fixes, the barometer pressure (Pa)
 * with the first one read, and the sensor's settings, which also configure the strapdown filter.
 */
public abstract class YeiBaseIntegration extends WindowedIntegration {
    /**
     * Refers to the lists that the inherited window and rawWindow fields held when this object was
     * built.
     */
    protected final List<double[]> integrationBuffer = window;
    protected final List<double[]> filterBuffer = rawWindow;
    /**
     * The row passed to fillWindows and kept from it from one call to the next.
     */
    protected double[] lastDisplacement;
    protected NavPosLLHCmd gpsFix;
    protected NavPosLLHCmd nextGpsFix;
    protected double pressure;
    protected double initialPressure;
    protected final Settings strapdownConfig;

    protected YeiBaseIntegration(Settings settings) {
        this.strapdownConfig = settings;
    }

    /** How many samples the windows hold. */
    public abstract int getWindowSize();

    protected abstract YeiDataProcessor getYeiData();

    public abstract boolean hasYeiData();

    /** Hands over samples taken at standstill. */
    public abstract void feedYeiSamples(ArrayList<double[]> samples);

    public abstract boolean isContinuous();

    /** Consumes the processed and raw samples and returns the positions found in them. */
    public abstract ArrayList<RawPosition> integrate(List<double[]> samples, List<double[]> rawSamples);

    @Override
    public void calibrateAtStandstill(ArrayList<double[]> rawSamples) {
        feedYeiSamples(rawSamples);
    }

    @Override
    public List<RawPosition> positionsFrom(List<double[]> samples, List<double[]> rawSamples) {
        return integrate(samples, rawSamples);
    }

    @Override
    public void addGpsFix(NavPosLLHCmd fix) {
        // After the first fix gpsFix is null, and after the second both slots are set.
        gpsFix = nextGpsFix;
        nextGpsFix = fix;
    }

    @Override
    public void setPressure(double pressure) {
        // Zero marks "no reference yet", so the first nonzero reading is latched for good and a
        // reading of exactly 0 is never taken. Example: 101325 then 101300 leaves initialPressure
        // at 101325 and pressure at 101300.
        if (initialPressure == 0) {
            initialPressure = pressure;
        }
        this.pressure = pressure;
    }

    /** Fills the windows; returns a new list for the velocity rows of this call. */
    protected ArrayList<double[]> prepareDisplacements(List<double[]> samples, List<double[]> rawSamples) {
        // Passes in the row kept from the previous call and stores the returned row; the returned
        // list is always new and empty.
        lastDisplacement = fillWindows(samples, rawSamples, getWindowSize(), lastDisplacement);
        return new ArrayList<double[]>();
    }

    protected void writeLog(String line) {
        // Forwards to the inherited log.
        log(line);
    }
}
