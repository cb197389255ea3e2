/*
 * A building with a fixed id, a name and its floors. addFloor also sets the floor's parent to this
 * building, so floors go in through it and not through the list getFloors returns.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.List;

/**
 * A building of an indoor model and its floors, in the order they were added.
 */
public class Building {
    private final int id;

    private String name;

    private final List<Floor> floors = new ArrayList<Floor>();

    public Building(int id) {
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

    public void addFloor(Floor floor) {
        floor.setParent(this);
        floors.add(floor);
    }

    public List<Floor> getFloors() {
        return floors;
    }
}
