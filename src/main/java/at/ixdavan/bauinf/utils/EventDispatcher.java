/*
 * Implementations turn one event's parameter array into a call on a listener of type L.
 */
package at.ixdavan.bauinf.utils;

/**
 * Delivers one event, given as its parameters, to one listener.
 */
public interface EventDispatcher<L> {
    void dispatch(L listener, Object... parameters);
}
