/*
 * Shows a button that opens a dialog menu of actions for the active route. setRouteDetails stores
 * the route's points, start and end locations, name and total length, and the click handler reads
 * these when it builds the menu. addMenuItem collects the menu rows into a key list and three maps
 * keyed by row text. The dialog runs the runnable found under the key at the tapped position.
 * Which rows appear depends on the number of floors, whether the screen is a geo screen, and the
 * route length.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.GeoPoint;

import com.beltavio.android.res.Drawables;
import com.beltavio.android.res.Ids;
import com.beltavio.android.res.Layouts;
import com.beltavio.android.res.Strings;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;
import com.beltavio.android.backend.views.layers.Layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteDescriptionButton extends PopupView implements Layer {
    /**
     * Routes longer than this, in the coordinate units of the path points, also get the Google
     * Maps route row.
     */
    private final double googleRouteMinLength = 1000;

    BELTAVIONavigationActivity activity = null;

    private boolean visible = true;
    GeoPoint startPoint = null;
    GeoPoint endPoint = null;
    private List<PathPoint> points;
    List<GeoPoint> segments = null;
    String routeName;
    /**
     * Sum of straight-line distances between consecutive points, set by setRouteDetails; it is 0
     * until then.
     */
    double totalLength = 0;

    public RouteDescriptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (BELTAVIONavigationActivity) context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.route_description_button, null));

        bindDetailsClick();

        setWillNotDraw(true);
    }

    private void bindDetailsClick() {
        findViewById(Ids.showRouteDetails).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parallel collections keyed by row text. The list fixes row order, and the maps
                // supply the icon, colour and action for each key.
                final List<String> keys = new ArrayList<>();
                Map<String, Bitmap> drawables = new HashMap<>();
                Map<String, Integer> textColors = new HashMap<>();
                final Map<String, Runnable> runables = new HashMap<>();

                int defaultColor = 0;
                // setup menu content
                int showIconSize = 100;

                // Rows are added in display order with 100 by 100 icons: clear route, my position,
                // route start, destination.
                addMenuItem(AppUtils.getStringRes(Strings.clear_active_route), defaultColor, AppUtils.loadResourceBitmap(Drawables.clear_text_symbol_black, showIconSize, showIconSize),
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.getViewController().clearActiveRoute();
                            }
                        }, keys, drawables, textColors, runables);
                addMenuItem(AppUtils.getStringRes(Strings.show_my_position), defaultColor, AppUtils.loadResourceBitmap(Drawables.main_menu_my_position, showIconSize, showIconSize),
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.getViewController().showMyPositionWithDelay();
                            }
                        }, keys, drawables, textColors, runables);
                addMenuItem(AppUtils.getStringRes(Strings.route_start), defaultColor, AppUtils.loadResourceBitmap(Drawables.route_start_icon, showIconSize, showIconSize),
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.getViewController().centerOnRouteStart();
                            }
                        }, keys, drawables, textColors, runables);
                // The destination row's text includes the route name, and that full text is also
                // its key.
                addMenuItem(AppUtils.getStringRes(Strings.route_destination) + " " + routeName, defaultColor, AppUtils.loadResourceBitmap(Drawables.flagblue, showIconSize, showIconSize),
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.getViewController().centerOnRouteEnd();
                            }
                        }, keys, drawables, textColors, runables);

                // The floor option appears only when getFloorsSorted() has more than one entry.
                boolean multipleFloorsActive = activity.getFloorsSorted().size() > 1;
                if (multipleFloorsActive) {
                    final Preferences prefs = AppUtils.getPreferences();
                    boolean displayRouteOnAllFloors = prefs.getBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);

                    // The label offers the opposite of the stored setting. When the route is shown
                    // on all floors, it offers the current floor only; otherwise it offers all
                    // floors.
                    String displayString = displayRouteOnAllFloors ? AppUtils.getStringRes(Strings.show_route_only_on_current_floor) : //
                            AppUtils.getStringRes(Strings.show_route_on_all_current_floor);
                    addMenuItem(displayString, defaultColor, AppUtils.loadResourceBitmap(Drawables.current_floor, showIconSize, showIconSize),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the preference again when tapped, stores its negation,
                                    // then requests a map redraw.
                                    boolean enabled = prefs.getBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
                                    prefs.putBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, !enabled);
                                    activity.getViewController().postInvalidate();
                                }
                            }, keys, drawables, textColors, runables);
                }

                // Google Maps rows are offered only on a geo screen.
                if (activity.isGeoScreen()) {
                    addMenuItem(AppUtils.getStringRes(Strings.show_destination_in_google_maps), defaultColor, AppUtils.loadResourceBitmap(Drawables.main_menu_google_maps, showIconSize, showIconSize),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The end location's x and y are turned into a map point
                                    // through the activity before navigation is started.
                                    AnyMapPoint endAnyMap = AnyMapPoint.build(activity.getAnyMap(endPoint.getX(), endPoint.getY()));
                                    AnyMapsUtils.navToAnyMapInGoogleMaps(endAnyMap);
                                }
                            }, keys, drawables, textColors, runables);

                    // The comparison is strict: a total length of 1500 adds the route row, and
                    // 1000 does not.
                    if (totalLength > googleRouteMinLength) {
                        addMenuItem(AppUtils.getStringRes(Strings.show_route_in_google_maps), defaultColor, AppUtils.loadResourceBitmap(Drawables.main_menu_google_maps, showIconSize, showIconSize),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AnyMapPoint startAnyMap = AnyMapPoint.build(activity.getAnyMap(startPoint.getX(), startPoint.getY()));
                                        AnyMapPoint endAnyMap = AnyMapPoint.build(activity.getAnyMap(endPoint.getX(), endPoint.getY()));
                                        AnyMapsUtils.navToAnyMapInGoogleMaps(startAnyMap, endAnyMap);
                                    }
                                }, keys, drawables, textColors, runables);
                    }
                }

                // The adapter receives the list plus the icon and colour maps, while the actions
                // stay here in runables.
                final MenuAdapter adapter = new MenuAdapter(AppUtils.getContext(),
                        Layouts.text_icon_menu_row, keys, drawables, textColors);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AppUtils.getContext());
                alertBuilder.setTitle(Strings.active_route_details);
                // -1 preselects no row.
                alertBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The row text at the tapped position is the key for its action. A row
                        // with no runnable just closes the dialog.
                        String key = keys.get(position);
                        Runnable runnable = runables.get(key);

                        if(runnable != null) {
                            runnable.run();
                        }
                        // The dialog closes after the action has run.
                        dialog.dismiss();
                    }
                });
                alertBuilder.show();
            }
        });
    }

    /**
     * Registers one row in all four collections under its text. Two rows with the same text would
     * add two list entries but share one map entry, and the later row wins.
     */
    final void addMenuItem(String text, int textColorRes, Bitmap bitmap, Runnable runnable, List<String> keys, Map<String, Bitmap> drawables, Map<String, Integer> textColors, Map<String, Runnable> runablesMap) {
        keys.add(text);
        drawables.put(text, bitmap);
        textColors.put(text, textColorRes);
        runablesMap.put(text, runnable);
    }

    public void setRouteDetails(List<PathPoint> points, List<GeoPoint> segments, String routeName) {
        this.points = points;
        // The length is computed before start and end are read. All three need at least one point,
        // because get(0) throws on an empty list.
        this.totalLength = computeLength(points);
        startPoint = points.get(0).getLocation();
        endPoint = points.get(points.size() - 1).getLocation();
        this.segments = segments;
        this.routeName = routeName;

    }

    /**
     * Adds the Euclidean distance between each pair of neighbouring points. For example, (0,0),
     * (3,4), (3,10) gives 5 + 6 = 11, and a single point gives 0.
     */
    private static double computeLength(List<PathPoint> points) {
        double length = 0;
        PathPoint lastPt = points.get(0);
        for (int i = 0; i < points.size() - 1; i++) {
            PathPoint next = points.get(i + 1);
            double dx = Math.abs(next.getX() - lastPt.getX());
            double dy = Math.abs(next.getY() - lastPt.getY());
            length += Math.hypot(dx, dy);
            lastPt = next;
        }
        return length;
    }

    /**
     * toggle whether to display component
     */
    @Override
    public boolean setLayerVisible(boolean active) {
        setVisibility(active ? VISIBLE : GONE);
        // The click listener is bound again only on a change from hidden to shown.
        if (active && !visible) {
            bindDetailsClick();
        }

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
