package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;

/** Where the parts of the app find what they share. */
public final class CommRegistry {

    private CommRegistry() {
    }

    /** The current database, or null if none is open. */
    public static CadmsDB getDatabase() {
        return CadmsDB.getCurrent();
    }
}
