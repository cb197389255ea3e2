/*
 * Adds a replaceable name to the id and mapping of IpsModel; the name stays null until setName is
 * called.
 */
package at.ixdavan.bauinf.model.ips;

/**
 * An IPS model of a named region, such as the area covered by a map.
 */
public class Region extends IpsModel {
    private String name;

    public Region(int id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
