/*
 * Shows the active route in a paged bar, built from a ViewPager with a tab strip, plus buttons to
 * clear the route and to center the map on its start. setRouteDetails stores the route's first and
 * last locations and its name, then passes the points to the pager's adapter on the UI thread.
 * Visibility changes switch the view between VISIBLE and GONE.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.res.Colors;
import com.beltavio.android.res.Ids;
import com.beltavio.android.res.Layouts;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.layers.Layer;

import java.util.List;

public class RouteDescriptionBar extends PopupView implements Layer {
    BELTAVIONavigationActivity activity = null;

    private boolean visible = true;
    GeoPoint startPoint = null;
    private GeoPoint endPoint = null;
    private List<PathPoint> points;
    String routeName;
    ViewPager pager;

    public RouteDescriptionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (BELTAVIONavigationActivity) context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.route_description_bar, null));

        setupViews(context, attrs);

        setWillNotDraw(true);
    }
    private void setupViews(Context context, AttributeSet attrs) {
        pager = ((ViewPager) findViewById(Ids.titleStripViewPager));
        // The adapter is created once here. setRouteDetails later casts it back to
        // RouteInfoPagerAdapter to add route info.
        pager.setAdapter(new RouteInfoPagerAdapter(context));
        PagerTabStrip strip = (PagerTabStrip) findViewById(Ids.tabStrip);
        strip.setDrawFullUnderline(true);
        strip.setTabIndicatorColor(AppUtils.getColorRes(Colors.route_track_color));

        Button clearRouteButton = (Button) findViewById(Ids.clearActiveRouteBtn);
        clearRouteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getViewController().clearActiveRoute();
            }
        });
        Button mapAppButton = (Button) findViewById(Ids.showRoute);
        mapAppButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // startPoint stays null until setRouteDetails has run.
                activity.getViewController().centerOn(startPoint);
            }
        });
    }

    /**
     * points must not be empty, because get(0) throws on an empty list. A single point makes the
     * start and end the same location.
     */
    public void setRouteDetails(List<PathPoint> points, String routeName) {
        this.points = points;
        startPoint = points.get(0).getLocation();
        endPoint = points.get(points.size() - 1).getLocation();
        this.routeName = routeName;

        // The adapter update is posted to the UI thread so this method can be called from any
        // thread.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((RouteInfoPagerAdapter) pager.getAdapter()).addRouteInfo(points);
            }
        });
    }

    /**
     * toggle whether to display component
     */
    @Override
    public boolean setLayerVisible(boolean active) {
        // GONE also removes the bar from the layout.
        setVisibility(active ? VISIBLE : GONE);
        visible = active;

        return active;
    }

    @Override
    public boolean isLayerVisible() {
        return visible;
    }

    @Override
    public void drawLayer(Canvas canvas) {

    }
}
