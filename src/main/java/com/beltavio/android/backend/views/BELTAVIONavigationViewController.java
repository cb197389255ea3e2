/*
 * Extends the map with the navigation screen's own extras, but only when its context is the
 * navigation activity. setupLayers creates touch feedback, a rotation bar along the bottom and a
 * route button at the top right, then returns the map's base layers. Setting a route fills the
 * description bar and the button and shows them through post; clearing the route hides them the
 * same way. The sensor track that the map draws comes from the activity whenever the activity asks
 * for it.
 */
package com.beltavio.android.backend.views;

import android.content.Context;
import android.util.AttributeSet;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.layers.interaction.MapRotationLayer;
import com.beltavio.android.backend.views.layers.interaction.MapTouchFeedback;
import com.beltavio.android.backend.views.layers.interaction.RouteDescriptionBar;
import com.beltavio.android.backend.views.layers.interaction.RouteDescriptionButton;

import java.util.List;

/**
 * The map of the navigation screen: the map with the touch feedback and the rotation controls
 * of the navigation activity, and its sensor track while the activity shows it. While a route is
 * shown, its description bar is the popup and its details button stands at the top right.
 */
public class BELTAVIONavigationViewController extends MapLayout {
    // set while the super constructor sets up the layers, so without an initializer
    private MapRotationLayer rotationLayer;
    /**
     * Never added as a layer view; it enters the layout only as the popup that setRoute shows.
     */
    private RouteDescriptionBar routeBar;
    private RouteDescriptionButton routeButton;

    public BELTAVIONavigationViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ToggleListener[] setupLayers(boolean viewDestroy, Context context, AttributeSet attrs) {
        // On destroy the views are removed and all three fields nulled, so rotateContent and the
        // route methods then treat the extras as absent.
        if (viewDestroy) {
            removeLayerView(rotationLayer);
            rotationLayer = null;
            removeLayerView(routeButton);
            routeButton = null;
            routeBar = null;
        } else if (context instanceof BELTAVIONavigationActivity) {
            addLayerView(new MapTouchFeedback(context, attrs), BaseLayer.TOUCH_FEEDBACK_LAYER);
            rotationLayer = new MapRotationLayer(context, attrs, BaseLayer.ROTATION_LAYER);
            rotationLayer.setLayerVisible(false);
            LayoutParams atBottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            atBottom.addRule(ALIGN_PARENT_BOTTOM);
            rotationLayer.setLayoutParams(atBottom);
            addLayerView(rotationLayer, BaseLayer.ROTATION_LAYER);
            routeBar = new RouteDescriptionBar(context, attrs);
            routeButton = new RouteDescriptionButton(context, attrs);
            // Hidden until setRoute gets a route with points.
            routeButton.setLayerVisible(false);
            LayoutParams topRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            topRight.addRule(ALIGN_PARENT_RIGHT);
            routeButton.setLayoutParams(topRight);
            addLayerView(routeButton, BaseLayer.ROUTING_LAYER);
        }
        // The base layers returned here are what setupViews snapshots as the saved layer state.
        return super.setupLayers(viewDestroy, context, attrs);
    }

    /** Shows or hides the rotation controls. */
    public void rotateContent() {
        // Does nothing outside the navigation activity or after release, when no rotation layer
        // exists.
        if (rotationLayer != null) {
            rotationLayer.refreshRotation();
        }
    }

    /**
     * Also hands the route to its description bar and button and shows them, or hides them for a
     * route without points; may be called on any thread.
     */
    @Override
    public void setRoute(String name, List<GeoPoint> destinations, Path path) {
        super.setRoute(name, destinations, path);
        final List<PathPoint> points = path != null ? path.getPathPoints() : null;
        // The base class has already stored the route line; the details are shown only when
        // setupLayers made them and the path has points.
        if (routeBar == null || points == null || points.isEmpty()) {
            hideRouteDetails();
        } else {
            routeBar.setRouteDetails(points, name);
            routeButton.setRouteDetails(points, destinations, name);
            // View changes go through post so they run on the UI thread whatever thread called.
            post(() -> {
                showPopup(routeBar);
                routeButton.setLayerVisible(true);
            });
        }
    }

    @Override
    public void clearRoute() {
        super.clearRoute();
        hideRouteDetails();
    }

    /** Clears the route and forgets the tour chosen. */
    public void clearActiveRoute() {
        ((BELTAVIONavigationActivity) getContext()).selectPath(null);
    }

    private void hideRouteDetails() {
        post(() -> {
            // The popup is hidden only while the bar is attached, so a popup that replaced the
            // bar, which showPopup detaches, stays up.
            if (routeBar != null && routeBar.getParent() != null) {
                hidePopup();
            }
            if (routeButton != null) {
                routeButton.setLayerVisible(false);
            }
        });
    }

    @Override
    protected List<GeoPoint> getTrack() {
        BELTAVIONavigationActivity activity = getContext() instanceof BELTAVIONavigationActivity
            ? (BELTAVIONavigationActivity) getContext() : null;
        // Null, so no track is drawn, when the context is another activity or the activity does
        // not want the sensor track.
        return activity != null && activity.isShowSensorTrack() ? activity.getPositions() : null;
    }
}
