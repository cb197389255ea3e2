/*
 * Each constant carries its own on or off flag, which is set directly or through the
 * ToggleListener callback. Views read the flag before they draw; POILayer checks POI_LAYER this
 * way.
 */
package com.beltavio.android.lbs.views;

import com.beltavio.android.backend.views.ToggleListener;

/**
 * The layers of the LBS screen above the map's own; FULL_MAP_SCREEN_LAYERS_COMBINATION stands
 * for the map screen as a whole.
 */
public enum Layer implements ToggleListener {
    FULL_MAP_UI_LAYOUT_LAYER, POI_LAYER, MAIN_MENU_BAR_UI_LAYOUT_LAYER, SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
    INFO_SCREEN_LAYER, APP_PROGRESS_LAYER, FULL_MAP_SCREEN_LAYERS_COMBINATION;

    /**
     * Volatile, so a change made on one thread is seen by any thread that reads isActive
     * afterwards. Every layer starts active.
     */
    private volatile boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void onToggle(boolean active) {
        setActive(active);
    }
}
