/*
 * Converts positions through the inherited mapping and keeps only the plane coordinates.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * An IPS model in which positions are tracked: it turns geo points into its local metres.
 */
public class PositionModel extends IpsModel {

    public PositionModel(int id) {
        super(id);
    }

    /**
     * The point in local metres (x, y) under this model's mapping.
     */
    public Vector2D toLocalPosition(GeoPoint position) {
        // setMapping must come first; while the mapping is null this throws a
        // NullPointerException. The height from toLocal is dropped.
        Vector3D local = getMapping().toLocal(position);
        return new Vector2D(local.x, local.y);
    }
}
