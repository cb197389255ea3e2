/*
 * Single callback that takes each IndoorPosition in turn.
 */
package at.ixdavan.bauinf.position;

/** Told of each position the positioning finds. */
public interface IndoorPositionListener {
    void onIndoorPosition(IndoorPosition position);
}
