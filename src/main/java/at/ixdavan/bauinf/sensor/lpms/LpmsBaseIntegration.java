/*
 * Adapts the generic WindowedIntegration calls to LPMS-specific abstract methods:
 * calibrateAtStandstill forwards to calibrate, and positionsFrom forwards to computePositions. GPS
 * fixes and barometer pressures pass through two-slot histories, so a subclass can compare the
 * newest value with the one before it. A subclass calls createVelocityList while computing
 * positions; it fills the inherited windows and carries the last velocity row from one call to the
 * next.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.WindowedIntegration;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.Settings2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the LPMS foot-IMU integration: the windows of processed and raw samples, the velocity
 * row of the last sample, the last two barometer pressures (Pa) and external GPS fixes, and the
 * sensor's settings, which also configure the strapdown filter.
 */
public abstract class LpmsBaseIntegration extends WindowedIntegration {
    /**
     * Refers to the list that the inherited window field held when this object was built, so both
     * names reach the same samples.
     */
    protected final List<double[]> lpmsWindow = window;
    protected final List<double[]> imuWindow = rawWindow;
    protected double[] lastVelocity;
    protected double previousPressure;
    protected double currentPressure;
    protected NavPosLLHCmd previousGps;
    protected NavPosLLHCmd currentGps;
    protected final Settings2 filterSettings;

    protected LpmsBaseIntegration(Settings2 settings) {
        this.filterSettings = settings;
    }

    /** How many samples the windows hold. */
    public abstract int getWindowSize();

    protected abstract IntegrationState getIntegrationState();

    public abstract boolean isCalibrated();

    /** Hands over samples taken at standstill. */
    public abstract void calibrate(ArrayList<double[]> data);

    public abstract boolean requiresImuData();

    /** Consumes the processed and raw samples and returns the positions found in them. */
    public abstract ArrayList<RawPosition> computePositions(List<double[]> samples, List<double[]> rawSamples);

    @Override
    public void calibrateAtStandstill(ArrayList<double[]> rawSamples) {
        calibrate(rawSamples);
    }

    @Override
    public List<RawPosition> positionsFrom(List<double[]> samples, List<double[]> rawSamples) {
        return computePositions(samples, rawSamples);
    }

    @Override
    public void addGpsFix(NavPosLLHCmd fix) {
        // The old fix must move to previousGps before currentGps is overwritten. After the first
        // fix, previousGps is still null.
        previousGps = currentGps;
        currentGps = fix;
    }

    @Override
    public void setPressure(double pressure) {
        // Until the second reading, previousPressure stays at the double default of 0.
        previousPressure = currentPressure;
        currentPressure = pressure;
    }

    /** Fills the windows; returns a new list for the velocity rows of this call. */
    protected ArrayList<double[]> createVelocityList(List<double[]> samples, List<double[]> rawSamples) {
        // Passes in the velocity row kept from the previous call and keeps the row returned for
        // the next call.
        lastVelocity = fillWindows(samples, rawSamples, getWindowSize(), lastVelocity);
        // Always a new, empty list that the caller fills.
        return new ArrayList<double[]>();
    }

    protected void logLine(String line) {
        log(line);
    }
}
