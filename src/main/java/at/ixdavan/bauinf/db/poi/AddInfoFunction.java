/*
 * Holds an empty enum of kinds inside a class that cannot be instantiated.
 */
package at.ixdavan.bauinf.db.poi;

/**
 * What the result list does with additional information. No code of the tree names a kind yet.
 */
public final class AddInfoFunction {

    public enum Type {
    }

    private AddInfoFunction() {
    }
}
