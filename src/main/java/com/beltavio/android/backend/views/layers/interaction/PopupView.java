/*
 * A vertical LinearLayout with a white background that can be inflated from XML through the
 * (Context, AttributeSet) constructor, so its content views stack top to bottom.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A panel that the map screen shows at its bottom edge, one at a time (MapLayout.showPopup).
 */
public class PopupView extends LinearLayout {
    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }
}
