/*
 * The Xsens counterpart of the same adapter: calibrateAtStandstill forwards to calibrate, and
 * positionsFrom forwards to integrate. A subclass calls preprocess to fill the inherited windows
 * and to carry the velocity row between calls. GPS fixes pass through two slots: nextGpsCommand
 * holds the newest and gpsCommand the one before it. Pressure pushed in from outside is dropped.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.WindowedIntegration;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.Settings2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Xsens foot-IMU integration: the windows of processed and raw samples, the velocity
 * row of the last sample, the last two fixes of an external GPS and the sensor's settings, which
 * also configure the strapdown filter.
 */
public abstract class Integration extends WindowedIntegration {
    /**
     * Refers to the lists that the inherited window and rawWindow fields held when this object was
     * built.
     */
    protected final List<double[]> samples = window;
    protected final List<double[]> rawSamples = rawWindow;
    /**
     * The row handed to fillWindows and kept from it, so each batch continues from the previous
     * one.
     */
    protected double[] previousVelocity;
    protected NavPosLLHCmd gpsCommand;
    protected NavPosLLHCmd nextGpsCommand;
    protected final Settings2 filterContext;

    protected Integration(Settings2 settings) {
        this.filterContext = settings;
    }

    /** How many samples the windows hold. */
    public abstract int getRequiredSamples();

    protected abstract ImuFilter getImuFilter();

    public abstract boolean isCalibrated();

    /** Hands over samples taken at standstill. */
    public abstract void calibrate(ArrayList<double[]> calibrationSamples);

    public abstract boolean isEnabled();

    /** Consumes the processed and raw samples and returns the positions found in them. */
    public abstract ArrayList<RawPosition> integrate(List<double[]> samples, List<double[]> rawSamples);

    @Override
    public void calibrateAtStandstill(ArrayList<double[]> rawSamples) {
        calibrate(rawSamples);
    }

    @Override
    public List<RawPosition> positionsFrom(List<double[]> samples, List<double[]> rawSamples) {
        return integrate(samples, rawSamples);
    }

    @Override
    public void addGpsFix(NavPosLLHCmd fix) {
        // Shifts before storing the new fix. After the first fix gpsCommand is null, and after the
        // second both slots are set.
        gpsCommand = nextGpsCommand;
        nextGpsCommand = fix;
    }

    /** Nothing to keep: this integration reads the pressure from column 20 of the processed rows. */
    @Override
    public void setPressure(double pressure) {
    }

    /** Fills the windows; returns a new list for the velocity rows of this call. */
    protected ArrayList<double[]> preprocess(List<double[]> input, List<double[]> rawInput) {
        // Passes in the row kept from the last call and stores the returned row for the next call.
        previousVelocity = fillWindows(input, rawInput, getRequiredSamples(), previousVelocity);
        // Always a new, empty list for the caller to fill.
        return new ArrayList<double[]>();
    }
}
