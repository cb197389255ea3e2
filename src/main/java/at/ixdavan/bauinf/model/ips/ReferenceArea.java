/*
 * Immutable pair read by IpsMapping: the first area's geo centre becomes the grid origin and zone,
 * and every pair enters the fit.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A place known both on the plan and on the earth: its centre in local metres and as a geo point.
 * An IPS mapping is fitted to its reference areas.
 */
public class ReferenceArea {
    private final Vector2D localCenter;

    private final GeoPoint center;

    /**
     * Neither value is checked here; a null only shows up when IpsMapping fits.
     */
    public ReferenceArea(Vector2D localCenter, GeoPoint center) {
        this.localCenter = localCenter;
        this.center = center;
    }

    public Vector2D getLocalCenter() {
        return localCenter;
    }

    public GeoPoint getCenter() {
        return center;
    }
}
