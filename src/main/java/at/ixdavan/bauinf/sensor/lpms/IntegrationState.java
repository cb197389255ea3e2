/*
 * Gives the LPMS integration its own type for the standstill calibration state, and all of its
 * behaviour comes unchanged from ImuFilter.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.xsens.ImuFilter;
import at.ixdavan.bauinf.utils.Settings2;

/** The calibration state of ImuFilter for the LPMS sensor. */
public class IntegrationState extends ImuFilter {

    public IntegrationState(boolean estimateGyroBias, Settings2 settings) {
        super(estimateGyroBias, settings);
    }
}
