/*
 * Every callback takes one Vector2D and returns nothing. The empty defaults let an implementation
 * ignore any gesture it does not handle, and no callback can veto or consume a gesture.
 */
package com.beltavio.android.backend.views;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Told the gestures on the map, each at its point in map units (the plan's local metres); a
 * listener overrides the calls it needs.
 */
public interface TouchListener {
    default void onPressStart(Vector2D position) {
    }

    /** The finger rests on the map without moving. */
    default void onPressHold(Vector2D position) {
    }

    default void onRelease(Vector2D position) {
    }

    default void onDragStart(Vector2D position) {
    }

    default void onDragMove(Vector2D position) {
    }

    default void onDragEnd(Vector2D position) {
    }

    default void onLongPress(Vector2D position) {
    }

    default void onDoubleTap(Vector2D position) {
    }

    default void onFling(Vector2D position) {
    }
}
