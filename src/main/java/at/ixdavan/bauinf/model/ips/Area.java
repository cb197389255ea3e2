/*
 * An area with a fixed id, a name and an outline polygon. The name and the outline are null until
 * set, and IndoorModel.applyMapping rewrites the outline's point coordinates.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Polygon;

/**
 * A room or zone of a floor, with its outline in local metres.
 */
public class Area {
    private final int id;

    private String name;

    private Polygon outline;

    public Area(int id) {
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

    public Polygon getOutline() {
        return outline;
    }

    public void setOutline(Polygon outline) {
        this.outline = outline;
    }
}
