/*
 * Single callback by which a screen is asked to show its map.
 */
package at.ixdavan.bauinf.position;

/** A screen that shows the positions, on its map. */
public interface PositionConsumer {
    void showMap();
}
