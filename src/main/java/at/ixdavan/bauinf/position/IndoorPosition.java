/*
 * Adds no state or behaviour to TimestampedPosition; the type marks the positions that
 * IndoorPositionListener receives.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

/** A position found by the positioning, as told to the indoor-position listeners. */
public class IndoorPosition extends TimestampedPosition {

    public IndoorPosition(double time, Vector3D position) {
        super(time, position);
    }
}
