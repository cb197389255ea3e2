/*
 * Keeps the current screen mode as one of three values, MAP, SPLIT and LIST, and answers what is
 * shown from that mode and the sliding panel's expanded flag. The set methods change the mode only
 * when the request is on and that mode is allowed. Otherwise the mode stays as it was, so turning
 * a mode off never moves to another one. showDefault is the one path that picks a mode by itself:
 * SPLIT where allowed, else MAP.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The screen mode of the LBS screen: the map alone, split with a panel, or the list alone, each
 * only if allowed. In split mode the panel is expanded (its image is the main content) or
 * collapsed (the map is).
 */
public class SlidingMapTextScreenLayout extends FrameLayout {
    private enum Mode { MAP, SPLIT, LIST }

    private Mode mode = Mode.MAP;
    /**
     * All three modes start allowed, and the starting mode is MAP.
     */
    private boolean mapAllowed = true, splitAllowed = true, listAllowed = true;
    private final SlidingPanel panel = new SlidingPanel();

    /** The panel that slides over the map in split mode. */
    public static class SlidingPanel {
        private boolean expanded;

        public void expand() {
            expanded = true;
        }

        public void collapse() {
            expanded = false;
        }
    }

    public SlidingMapTextScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPanel getSlidingPanel() {
        return panel;
    }

    /**
     * Only later requests are limited; the current mode is kept even if it is no longer allowed.
     */
    public void setAllowedViewModes(boolean fullImage, boolean split, boolean list) {
        mapAllowed = fullImage;
        splitAllowed = split;
        listAllowed = list;
    }

    /**
     * A refused request is ignored instead of falling back, e.g. setSplitMode(true) while split is
     * not allowed leaves MAP as MAP.
     */
    private void setMode(Mode m, boolean allowed) {
        if (allowed) {
            mode = m;
        }
    }

    public void setFullMapMode(boolean on) {
        setMode(Mode.MAP, on && mapAllowed);
    }

    public void setSplitMode(boolean on) {
        setMode(Mode.SPLIT, on && splitAllowed);
    }

    public void setListMode(boolean on) {
        setMode(Mode.LIST, on && listAllowed);
    }

    public void showMap(boolean show) {
        setFullMapMode(show);
    }

    public void showList(boolean show) {
        setListMode(show);
    }

    /** Goes to the split mode, or where that is not allowed to the map. */
    public void showDefault(boolean show) {
        // MAP is set here without checking mapAllowed, so this reaches the map even after
        // setAllowedViewModes turned it off.
        setMode(splitAllowed ? Mode.SPLIT : Mode.MAP, true);
    }

    public boolean isSplitMode() {
        return mode == Mode.SPLIT;
    }

    public boolean isFullScreen() {
        // Full screen means MAP or LIST, the two modes that show one content alone.
        return mode != Mode.SPLIT;
    }

    public boolean isMapShown() {
        return mode != Mode.LIST;
    }

    public boolean isListShown() {
        // The list is shown in both SPLIT and LIST.
        return mode != Mode.MAP;
    }

    public boolean isImageShown() {
        // An expanded panel counts only in SPLIT; in MAP or LIST the image is not shown whatever
        // the flag says.
        return mode == Mode.SPLIT && panel.expanded;
    }

    public boolean isMapMainContent() {
        // && binds tighter than ||, so this is MAP, or SPLIT with the panel collapsed.
        return mode == Mode.MAP || mode == Mode.SPLIT && !panel.expanded;
    }

    public boolean isListMainContent() {
        return mode == Mode.LIST;
    }

    public boolean isImageMainContent() {
        return isImageShown();
    }
}
