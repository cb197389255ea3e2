/*
 * A static slot for the Line2DGPL instance. getImplementation returns null before
 * setImplementation runs, and a later set replaces the instance for every caller.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;

/**
 * Holds the line implementation that the platform installs at start-up.
 */
public final class Line2DProvider {
    private static Line2DGPL implementation;

    private Line2DProvider() {
    }

    public static void setImplementation(Line2DGPL line) {
        implementation = line;
    }

    public static Line2DGPL getImplementation() {
        return implementation;
    }
}
