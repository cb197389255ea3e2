/*
 * Holds a snapshot of map view settings: display flags, the zoom range and level, the view stack,
 * the transform, the rotation and the viewport, plus a listener and layer list set separately
 * through setCallbacks. The fields are public, and setState assigns them all at once, storing the
 * given references rather than copies.
 */
package com.beltavio.android.backend.utils;

import android.view.View;

import at.ixdavan.bauinf.db.Layer;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Matrix3x3;

import java.util.Date;
import java.util.List;
import java.util.Stack;

public class ViewState {

    public boolean compassFlag = false;
    public boolean snapToDst = false;
    public boolean animFlag = false;
    public boolean navAutoFlag = false;
    public boolean storeFlag = true;
    public boolean languageFlag = false;
    public boolean storeUpdateFlag = false;
    public Date lastUpdated;

    public Stack<View> viewStack = null;

    /**
     * Boxed, and null until setState assigns a value.
     */
    public Integer zoomLevel = null;
    public Integer minZoom = null;
    public Integer maxZoom = null;

    public Matrix3x3 transform = null;
    public double rotation = 0;

    public GeoPoint viewport = null;

    public ViewStateListener listener = null;
    public List<Layer> layers = null;

    /**
     * lastUpdated is stamped only here; setState leaves it unchanged.
     */
    public ViewState() {
        lastUpdated = new Date();
    }

    /**
     * Overwrites all the display and zoom settings in one call; the listener and layers are left
     * untouched.
     */
    public void setState(boolean compassFlag, boolean snapToDst, boolean animFlag,
                         boolean navAutoFlag, boolean storeFlag, boolean languageFlag,
                         boolean storeUpdateFlag, int navMode, Integer minZoom, Integer maxZoom,
                         Integer zoomLevel, Stack<View> viewStack,
                         Matrix3x3 transform, double rotation, GeoPoint viewport) {
        this.compassFlag = compassFlag;
        this.snapToDst = snapToDst;
        this.animFlag = animFlag;
        this.navAutoFlag = navAutoFlag;
        this.storeFlag = storeFlag;
        this.languageFlag = languageFlag;
        this.storeUpdateFlag = storeUpdateFlag;

        this.zoomLevel = zoomLevel;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;

        this.transform = transform;
        this.rotation = rotation;
        this.viewStack = viewStack;
        this.viewport = viewport;
    }


    public void setCallbacks(ViewStateListener listener, List<Layer> layers) {
        this.listener = listener;
        this.layers = layers;
    }
}
