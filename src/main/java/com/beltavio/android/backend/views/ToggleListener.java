/*
 * onToggle receives the new on or off state, and isActive reports the current one.
 */
package com.beltavio.android.backend.views;

/**
 * A layer of the map screen that is switched on and off.
 */
public interface ToggleListener {
    void onToggle(boolean active);

    boolean isActive();
}
