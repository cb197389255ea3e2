package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;

/**
 * Told when the floor shown or the area of the position changes; previous is null at the start.
 */
public interface BimControlListener {
    void onFloorChanged(Floor previous, Floor next);

    void onAreaChanged(Area previous, Area next);
}
