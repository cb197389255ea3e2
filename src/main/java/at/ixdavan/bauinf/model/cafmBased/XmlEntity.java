/*
 * The shared base of the CAFM semantic objects, such as spaces and areas: an id, a label, a short
 * name, an optional scale and outline points. Subclasses add their own fields and name, through
 * getScalePropertyName, the property that holds their scale.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;

/**
 * An object of a CAFM semantic file with its id, names, scale and outline. The id stays -1 until
 * the file gives one.
 */
public abstract class XmlEntity {
    private int id = -1;

    private String label;

    private String shortName;

    /**
     * A boxed Double, so "no scale given" (null) can be told apart from a scale of 0.
     */
    private Double scale;

    /**
     * Starts as an empty list, so an entity whose outline was never set has no points rather than
     * null; setPoints replaces the list itself.
     */
    private ArrayList<Vector2D> points = new ArrayList<Vector2D>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * @return the name of the property that holds this kind of entity's scale
     */
    public abstract String getScalePropertyName();

    /**
     * @return the scale, or null while none is set
     */
    public Double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setPoints(ArrayList<Vector2D> points) {
        this.points = points;
    }
}
