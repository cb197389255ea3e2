/*
 * A static holder for objects shared across the app. The fields are volatile, so a value set on
 * one thread is seen by later reads on other threads. There is no locking: a setter just replaces
 * the reference, and a getter may return null until it is set. The database is not stored here but
 * is asked of CadmsDB on each call.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.comm.CommChannel;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.model.ips.PositionModel;

/** Where the parts of the app find what they share. */
public final class CommRegistry {

    private static volatile IpsMapping mapping;

    private static volatile PositionModel activeModel;

    private static volatile CommChannel commChannel;

    private CommRegistry() {
    }

    /** The current database, or null if none is open. */
    public static CadmsDB getDatabase() {
        // Nothing is cached; each call asks CadmsDB again.
        return CadmsDB.getCurrent();
    }

    /** The mapping of the location shown, or null before one is loaded. */
    public static IpsMapping getMapping() {
        return mapping;
    }

    public static void setMapping(IpsMapping mapping) {
        CommRegistry.mapping = mapping;
    }

    /** The model in which positions are tracked, or null while there is none. */
    public static PositionModel getActiveModel() {
        return activeModel;
    }

    public static void setActiveModel(PositionModel model) {
        activeModel = model;
    }

    /** The connection to the position receiver, or null while there is none. */
    public static CommChannel getCommChannel() {
        return commChannel;
    }

    public static void setCommChannel(CommChannel channel) {
        commChannel = channel;
    }
}
