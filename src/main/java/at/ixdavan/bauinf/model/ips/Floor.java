/*
 * A storey with a fixed id, a name, an elevation, a height, the building that holds it and its
 * areas in insertion order. getParent is null until a Building adds the floor, and getAreas
 * returns the live list.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.List;

/**
 * A storey of a building: its elevation and height in local metres and its areas.
 */
public class Floor {
    private final int id;

    private String name;

    private double elevation;

    private double height;

    private Building parent;

    private final List<Area> areas = new ArrayList<Area>();

    public Floor(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The height of the floor's base above the local origin. */
    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /** The building that holds this floor; set by {@link Building#addFloor}. */
    public Building getParent() {
        return parent;
    }

    void setParent(Building parent) {
        // Package-private, so only classes in this package, such as Building.addFloor, can set it;
        // a floor added to a second building keeps only the latest parent.
        this.parent = parent;
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public List<Area> getAreas() {
        return areas;
    }
}
