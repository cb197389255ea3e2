/*
 * A static slot for the PolygonShape instance. Its create methods make further polygons, and
 * getImplementation is null until start-up sets it.
 */
package at.ixdavan.bauinf.i14y;

/**
 * Holds the polygon shape implementation that the platform installs at start-up.
 */
public final class PathProvider {
    private static PolygonShape implementation;

    private PathProvider() {
    }

    public static void setImplementation(PolygonShape prototype) {
        implementation = prototype;
    }

    public static PolygonShape getImplementation() {
        return implementation;
    }
}
