package com.beltavio.android.backend.views;

import android.content.Context;
import android.util.AttributeSet;

import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.layers.interaction.MapRotationLayer;
import com.beltavio.android.backend.views.layers.interaction.MapTouchFeedback;

import java.util.List;

/**
 * The map of the navigation screen: the map with the touch feedback and the rotation controls
 * of the navigation activity, and its sensor track while the activity shows it.
 */
public class BELTAVIONavigationViewController extends MapLayout {
    // set while the super constructor sets up the layers, so without an initializer
    private MapRotationLayer rotationLayer;

    public BELTAVIONavigationViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ToggleListener[] setupLayers(boolean viewDestroy, Context context, AttributeSet attrs) {
        if (viewDestroy) {
            removeLayerView(rotationLayer);
            rotationLayer = null;
        } else if (context instanceof BELTAVIONavigationActivity) {
            addLayerView(new MapTouchFeedback(context, attrs), BaseLayer.TOUCH_FEEDBACK_LAYER);
            rotationLayer = new MapRotationLayer(context, attrs, BaseLayer.ROTATION_LAYER);
            rotationLayer.setLayerVisible(false);
            LayoutParams atBottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            atBottom.addRule(ALIGN_PARENT_BOTTOM);
            rotationLayer.setLayoutParams(atBottom);
            addLayerView(rotationLayer, BaseLayer.ROTATION_LAYER);
        }
        return super.setupLayers(viewDestroy, context, attrs);
    }

    /** Shows or hides the rotation controls. */
    public void rotateContent() {
        if (rotationLayer != null) {
            rotationLayer.refreshRotation();
        }
    }

    @Override
    protected List<GeoPoint> getTrack() {
        BELTAVIONavigationActivity activity = getContext() instanceof BELTAVIONavigationActivity
            ? (BELTAVIONavigationActivity) getContext() : null;
        return activity != null && activity.isShowSensorTrack() ? activity.getPositions() : null;
    }
}
