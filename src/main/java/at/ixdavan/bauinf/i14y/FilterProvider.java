/*
 * A static slot for the sensor filter. It is null until setImplementation runs, and it is typed as
 * Object, so callers cast it.
 */
package at.ixdavan.bauinf.i14y;

/**
 * Holds the sensor filter implementation that the platform installs at start-up.
 */
public final class FilterProvider {
    private static Object implementation;

    private FilterProvider() {
    }

    public static void setImplementation(Object filter) {
        implementation = filter;
    }

    public static Object getImplementation() {
        return implementation;
    }
}
