/*
 * An IndoorModel is a PositionModel whose buildings hold floors and whose floors hold areas.
 * applyMapping changes the model's geometry: it takes every area outline point from the old
 * mapping's local frame to global coordinates, then into the new mapping's frame. It then records
 * the new mapping.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

/**
 * The indoor model of a location: its buildings with their floors and areas, in local metres.
 */
public class IndoorModel extends PositionModel {
    private final List<Building> buildings = new ArrayList<Building>();

    public IndoorModel(int id) {
        super(id);
    }

    public void addBuilding(Building building) {
        buildings.add(building);
    }

    public List<Building> getBuildings() {
        return buildings;
    }

    /**
     * Puts the model under the given mapping. Outlines given under another mapping are moved into
     * the new local frame, so they stay at the same places on the earth.
     */
    public void applyMapping(IpsMapping mapping) {
        IpsMapping old = getMapping();
        // Nothing moves for the first mapping, since there is no old frame, or when the same
        // mapping object is set again; an equal but different object still counts as a new
        // mapping.
        if (old != null && old != mapping) {
            for (Building building : buildings) {
                for (Floor floor : building.getFloors()) {
                    for (Area area : floor.getAreas()) {
                        if (area.getOutline() != null) {
                            for (Vector2D p : area.getOutline().getPoints()) {
                                // Each point is lifted to 3D at height 0 and only x and y of the
                                // result are kept; e.g. (2, 3) goes through old.toGlobal((2, 3,
                                // 0)) and then mapping.toLocal, and the result's z is dropped.
                                Vector3D moved = mapping.toLocal(old.toGlobal(new Vector3D(p.x, p.y, 0)));
                                p.x = moved.x;
                                p.y = moved.y;
                            }
                        }
                    }
                }
            }
        }
        // Set in every case, including when there was nothing to move.
        setMapping(mapping);
    }
}
