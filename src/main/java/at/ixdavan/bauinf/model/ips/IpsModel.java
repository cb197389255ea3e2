/*
 * Base of PositionModel and Region: the id is fixed at construction, while the mapping stays null
 * until setMapping is called and can be replaced at any time.
 */
package at.ixdavan.bauinf.model.ips;

/**
 * A model of an indoor positioning system: an id and the mapping that places its local metres on
 * the earth.
 */
public class IpsModel {
    private final int id;

    private IpsMapping mapping;

    public IpsModel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public IpsMapping getMapping() {
        return mapping;
    }

    public void setMapping(IpsMapping mapping) {
        this.mapping = mapping;
    }
}
