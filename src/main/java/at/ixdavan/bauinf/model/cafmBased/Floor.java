/*
 * A space of a CAFM semantic file: an XmlEntity with a floor name and its areas. The TreeMap keeps
 * the areas in ascending id order, whatever order they were added in.
 */
package at.ixdavan.bauinf.model.cafmBased;

import java.util.Map;
import java.util.TreeMap;

/**
 * A space of a floor plan with the areas inside it, keyed by their ids.
 */
public class Floor extends XmlEntity {
    private String floorName;

    private final Map<Integer, Area2> areas = new TreeMap<Integer, Area2>();

    @Override
    public String getScalePropertyName() {
        return "Object.Space.Scale";
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    /**
     * An area with an id already present replaces the earlier one.
     */
    public void addArea(int id, Area2 area) {
        // The key is the id passed in, which need not equal area.getId().
        areas.put(Integer.valueOf(id), area);
    }
}
