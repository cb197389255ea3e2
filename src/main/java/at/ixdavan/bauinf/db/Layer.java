/*
 * Holds a drawing layer's name, fixed at construction and only read afterwards.
 */
package at.ixdavan.bauinf.db;

/** A drawing layer of a map, known by its name. */
public class Layer {
    private final String name;

    public Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
