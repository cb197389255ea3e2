/*
 * Gives the YEI integration its own type for the standstill calibration state, and all of its
 * behaviour comes unchanged from ImuFilter.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.xsens.ImuFilter;
import at.ixdavan.bauinf.utils.Settings;

/** The calibration state of ImuFilter for the YEI 3-Space sensor. */
public class YeiDataProcessor extends ImuFilter {

    public YeiDataProcessor(boolean estimateGyroBias, Settings settings) {
        super(estimateGyroBias, settings);
    }
}
