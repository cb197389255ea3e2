/*
 * drawLayer paints onto the canvas it is given, and setLayerVisible and isLayerVisible set and
 * read the visibility flag.
 */
package com.beltavio.android.backend.views.layers;

import android.graphics.Canvas;

/**
 * A view over the map that the map draws on its own canvas while the layer is visible.
 */
public interface Layer {
    void drawLayer(Canvas canvas);

    boolean setLayerVisible(boolean visible);

    boolean isLayerVisible();
}
