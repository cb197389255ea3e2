/*
 * Runs the main map screen: it waits for the background service, loads the home screen's location,
 * floor plan and picture into a per-screen BimControl, and keeps the view controller in step with
 * positions, QR scans, touch gestures and menus. A worker thread started in onCreate calls
 * setCurrentScreen, which wakes waitForScreen callers and then goes through loadScreen to either
 * loadLocationContext or loadLocation; both paths end in loadPlan and showPicture. Sensor and
 * base-class callbacks arrive in updatePosition, onPositionChanged and onIndoorPosition, which
 * redraw through updateUi and can replay a route request that was waiting for a first position.
 * Route planning runs as a background task on a RoutePlanner that is dropped after each run, and
 * the finished path goes to the view controller.
 */
package com.beltavio.android.backend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.io.FileUtils;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IndoorModel;
import at.ixdavan.bauinf.model.ips.IpsMapping;
import at.ixdavan.bauinf.position.IndoorPosition;
import at.ixdavan.bauinf.position.IndoorPositionListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.RoutePlanner;
import at.ixdavan.bauinf.utils.SettingsManager;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.resources.Drawables;
import com.beltavio.android.resources.Ids;
import com.beltavio.android.resources.Layouts;
import com.beltavio.android.resources.Strings;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.util.AppUsageTracker;
import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbFileNames;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.backend.utils.imageloader.MenuAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.TouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As the current control's BimControlListener, the activity passes area and floor events on to the
 * listeners registered through addListener. As IndoorPositionListener it feeds indoor fixes to the
 * current control. As TouchListener it turns a double tap into a zoom and a long press into a
 * manual start point.
 */
public class BELTAVIONavigationActivity
    extends BasePositioningActivity
    implements BimControlListener, IndoorPositionListener, TouchListener 
{
    /**
     * Whether the measured screen size is below
     * {@link #SMALL_SCREEN_WIDTH_LIMIT}.
     */
    public static boolean IS_SMALL_SCREEN_WIDTH = false;

    /**
     * Whether the measured screen size is below
     * {@link #SMALL_SCREEN_HEIGHT_LIMIT}.
     */
    public static boolean IS_SMALL_SCREEN_HEIGHT = false;

    static final String TAG = BELTAVIONavigationActivity.class.getSimpleName();

    protected final static int NO_ID = -1;

    /**
     * Menu item ids are taken from AppUtils.nextMenuId in declaration order. isMenuItemVisible
     * checks them when the options menu and the service menu are built, so an entry appears only
     * when its id is reported visible.
     */
    protected static final int MENU_SERVICE_ID = AppUtils.nextMenuId();
    protected static final int MENU_ROTATE_ID = AppUtils.nextMenuId();
    protected static final int MENU_SENSOR_TRACK_ID = AppUtils.nextMenuId();
    protected static final int MENU_CLEAN_TRACK_ID = AppUtils.nextMenuId();
    protected static final int MENU_RECEIVER_ID = AppUtils.nextMenuId();
    protected static final int MENU_SCREENSHOT_ID = AppUtils.nextMenuId();
    protected static final int MENU_FLOOR_SWITCH_ID = AppUtils.nextMenuId();
    protected static final int MENU_ROUTE_FLOORS_ID = AppUtils.nextMenuId();
    protected static final int MENU_EXTRA_ID = AppUtils.nextMenuId();

    /**
     * Compared in onCreate against AppUtils.getScreenWidth(). For example, a width of 720 is below
     * 1000, so IS_SMALL_SCREEN_WIDTH becomes true. Both flags are static, so anything that reads
     * them sees the values from the most recent onCreate.
     */
    private static final int SMALL_SCREEN_WIDTH_LIMIT = 1000;

    /**
     * @see {@link #SMALL_SCREEN_WIDTH_LIMIT}
     */
    private static final int SMALL_SCREEN_HEIGHT_LIMIT = 480;

    /**
     * Start flag that loadLocationContext and loadLocation pass to loadPlan, and from there to a
     * newly created BimControl.
     */
    private static final int INITIAL_FLAG = 0;

    public static final int DEFAULT_ZOOM_LEVEL = 35;


    /***************************************************************************
     * Request codes
     **************************************************************************/

    public final static int REQUEST_QR_SCAN = AppUtils.nextRequestCode();
    /**
     * The request codes come from AppUtils.nextRequestCode and are matched in onActivityResult.
     * Both QR codes share one branch and differ only in how the view is centred afterwards. Each
     * picture code reads its own string extra.
     */
    public final static int REQUEST_QR_SCAN_POINT = AppUtils.nextRequestCode();
    public final static int REQUEST_GOOGLE_PICTURE = AppUtils.nextRequestCode();
    public final static int REQUEST_OSM_PICTURE = AppUtils.nextRequestCode();


    /***************************************************************************
     * Screen
     **************************************************************************/

    private ScreenHolder currentScreen;
    
    
    /**
     * Waypoints from the last routeToWaypoints call, in global coordinates. A call with null
     * waypoints reuses them, and updatePosition replays them when routing had to wait for a first
     * position. A best-alternatives route task clears and refills this same list object.
     */
    private List<GeoPoint> waypoints;

    private final ScreenHolder dummyScreen =
        new ScreenHolder(new ScreenProperties("DummyScreen", ScreenProperties.Type.GEO));

    /**
     * Monitor for currentScreen. setCurrentScreen assigns the screen and calls notifyAll while
     * holding it, and waitForScreen waits on it until a screen is set.
     */
    public final Object screenLock = new Object();


    /***************************************************************************
     * Location
     **************************************************************************/

    protected Location currentLocation = null;


    /***************************************************************************
     * Position
     **************************************************************************/

    boolean showSensorTrack = false;
    /**
     * When true, each sensor position change also centres the view on that position. The
     * screenshot action turns it off while capturing and restores the earlier value afterwards.
     */
    boolean followMyPosition = false;
    private GeoPoint selectedPosition = null;


    /**
     * Controls per screen.
     */
    Map<ScreenHolder, BimControl> bimControls = null;
    
    /**
     * Floors of each control sorted by elevation. getFloorsSorted fills it lazily, and onCreate
     * clears it together with bimControls.
     */
    Map<BimControl, List<Floor>> sortedFloorsByControl = null;

    /**
     * Extra listeners that receive every area and floor change the activity itself gets from the
     * current control, in the order they were added.
     */
    private List<BimControlListener> listeners = new ArrayList<BimControlListener>();

    /** Used to (de-)activate automatic floor switching when moving. */
    boolean autoFloorSwitch = false;

    /** Plans an indoor route. */
    RoutePlanner routePlanner = null;

    /** Descriptive name of the current waypoints. */
    private String waypointsName = "";

    /**
     * Indicates whether route planning is pending until a position is
     * available.
     */
    private boolean noPositionFallback = false;

    /** Whether a route was calculated through the best alternative paths. */
    private boolean routeBestAlternatives = false;

    /**
     * Cache of routes/tours that can be taken at the location.
     */
    private List<Path> cachedPaths = null;

    /**
     * Tour chosen through selectPath. routeToWaypoints deselects a non-null tour before it draws a
     * computed route.
     */
    private Path selectedPath = null;


    /***************************************************************************
     * QR codes
     **************************************************************************/

    /** QR code suggestions holder. */
    private GeoPoint qrStartPosition = null;
    private GeoPoint qrEndPosition = null;
    /**
     * Vector from the scanned start to the scanned end. computeDirectedPoint uses it to place a
     * point 20 units ahead of a position, and onPositionChanged sets it back to null after drawing
     * one position. A scanned direction therefore shapes only the next drawn position.
     */
    private Vector3D qrDirection = null;

    public BELTAVIONavigationViewController viewController = null;

    /**
     * Views grouped by a class key. getViewsForType creates each list on first request, and
     * nothing in this class removes lists or views.
     */
    private Map<Class, List<View>> viewsByType = new HashMap<Class, List<View>>();

    /**
     * One shared Runnable that updateUi posts, so repeated redraw requests reuse it instead of
     * allocating. It only asks the view controller to redraw.
     */
    private final Runnable invalidateTask = new Runnable() {

        @Override
        public void run() {
            // a request posted before onDestroy may run after it
            if (viewController != null) {
                viewController.postInvalidate();
            }
        }
    };


    /***************************************************************************
     * Override
     **************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar feature has to be requested before setContentView, which initContentView
        // calls further down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // prevents a black gradient when drawing on the canvas
        getWindow().setBackgroundDrawable(null);

        IS_SMALL_SCREEN_WIDTH = AppUtils.getScreenWidth() < SMALL_SCREEN_WIDTH_LIMIT;
        IS_SMALL_SCREEN_HEIGHT = AppUtils.getScreenHeight() < SMALL_SCREEN_HEIGHT_LIMIT;

        // Builds the view tree here, so viewController exists before the loader thread below calls
        // setCurrentScreen and the drawing methods on it.
        initContentView();

        // Loading runs on a plain background thread, so onCreate returns at once. The thread
        // blocks until the background service reports a connection, then reads settings, rebuilds
        // the controls and loads the home screen.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean loadedSuccessfully = false;

                try {
                    // Waits on the monitor of the object returned by
                    // BackgroundService.getActivity(), looping until isConnected() is true, so a
                    // wake-up before the connection exists just waits again. An interrupt ends the
                    // wait early, and loading then continues anyway.
                    synchronized (BackgroundService.getActivity()) {
                        while (!BackgroundService.isConnected()) {
                            BackgroundService.getActivity().wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, TAG + " loading data");

                Log.d(TAG, TAG + " Configuring FlurryAnalytics");
                AppUsageTracker.prepareUsageData();

                // The automatic floor switch starts from the "General" settings and defaults to
                // off. onIndoorPosition and setFollowMyPosition later hand this value to the
                // current control.
                autoFloorSwitch = SettingsManager.getSettings("General").getBoolean("change_floorplan_to_current_position", false);

                // Without an open database nothing is loaded. loadedSuccessfully stays false, and
                // the failure branch below closes the activity.
                if (CommRegistry.getDatabase() != null && CommRegistry.getDatabase().isOpen()) {

                    try {
                        CadmsDB.initialize();
                        // On a reload the old controls are disposed and both caches are emptied
                        // together, since sortedFloorsByControl is keyed by those controls.
                        if (bimControls != null) {
                            for (BimControl bimControl : bimControls.values()) {
                                bimControl.dispose();
                            }
                            bimControls.clear();
                            sortedFloorsByControl.clear();
                        }
                        else {
                            bimControls = new HashMap<ScreenHolder, BimControl>();
                            sortedFloorsByControl = new HashMap<BimControl, List<Floor>>();
                        }

                        ScreenHolder homeScreen =
                            ScreenHolder.getHomeScreen();
                        Log.e(TAG, "homeScreen=" + homeScreen + " screens: "
                            + ScreenProperties.getAll().size());
                        // With no home screen there is nothing to show, so the activity closes and
                        // the thread returns before the success check.
                        if (homeScreen == null) {
                            AppUtils.showLongToast("Error: No HomeScreen set!");
                            closeActivity();
                            return;
                        }

                        // The result of loading the home screen chooses between the success log
                        // and the close-on-failure path below. Any exception in this block leaves
                        // it false.
                        loadedSuccessfully = setCurrentScreen(homeScreen);

                        BackgroundService.getSensorAccess()
                            .addPositionListener(BELTAVIONavigationActivity.this);

                        BimControl currentControl =
                            getCurrentControl();
                        if (currentControl != null) {
                            // loadPlan has already removed and re-added this activity on the
                            // control. Adding it here again relies on the control's own handling
                            // of duplicate listeners.
                            currentControl
                                .addListener(BELTAVIONavigationActivity.this);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                if (loadedSuccessfully) {
                    Log.i(TAG, TAG + " loaded data successfully");
                }
                else {
                    Log.i(TAG,
                        TAG + " loading data failed");

                    // Pauses one second before reporting failure. If the last used database name
                    // ends in .h2.db, the database-not-found toast is shown before the activity
                    // closes.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ; // Do nothing
                    }

                    String dbName =
                        AppUtils.getPreferences().getString(Keys.LAST_USED_DATABASE_NAME, null);
                    if (dbName != null && dbName.endsWith(".h2.db")) {
                        AppUtils.showLongToast(AppUtils.getStringRes(Strings.database_not_found));
                    }
                    closeActivity();
                }
            }
        }).start();
    }

    /**
     * Inflates the minimal layout and keeps the view with id Ids.contentView as the view
     * controller. Nearly every other method draws through this field, so it has to run before
     * them.
     */
    public void initContentView() {

        setContentView(Layouts.main_minimal_ui);

        viewController = (BELTAVIONavigationViewController) findViewById(Ids.contentView);
    }

    /**
     * Appends to the list for the type, creating that list first through getViewsForType. Adding
     * the same view twice stores it twice.
     */
    public void addViewForType(View view, Class type) {
        getViewsForType(type).add(view);
    }


    /**
     * Returns the views registered for a type, creating the list if needed.
     * 
     * @param type
     * 
     * @return
     */
    public List<View> getViewsForType(Class type) {
        List<View> views = viewsByType.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            viewsByType.put(type, views);
        }
        return views;
    }


    @Override
    protected void onStart() {
        // Attaching before super.onStart and detaching before super.onStop tie the controller to
        // this activity only while it is started.
        viewController.attach(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        viewController.detach(this);
        super.onStop();
    }


    /**
     * Unhooks the activity from the sensor access and the current control before the view
     * controller is released and the field set to null. invalidateTask and onPositionChanged test
     * for that null, because callbacks already queued can still arrive after this point.
     */
    @Override
    protected void onDestroy() {
        // Remove connection to sensor access
        if (BackgroundService.getSensorAccess() != null) {
            BackgroundService.getSensorAccess()
                .removePositionListener(this);
        }
        BimControl currentControl =
            getCurrentControl();
        if (currentControl != null) {
            // Remove connection to control
            currentControl.removeListener(this);
        }
        if (viewController != null) {
            viewController.release();
        }
        // Remove reference to Android controller
        viewController = null;
        super.onDestroy();
    }


    /**
     * Load main screen, which is the default screen used at the start of the
     * app.
     * 
     * @return
     */
    public boolean showHomeScreen() {
        // Passing null selects the home path in loadScreenLocations: locations are fetched without
        // screen properties, and loadLocation picks the newest picture and map from the database.
        // The result of the load is ignored, so this method returns true in every case.
        loadScreen(null);
        return true;
    }

    /**
     * Loads a screen.
     * 
     * @param screen
     * @return
     */
    public boolean loadScreen(ScreenHolder screen) {
        boolean isLoaded = false;

        // If BackendAccess.waitForDbReady reports the database not ready, nothing is loaded and
        // false is returned. Otherwise the routing options and background colour are updated
        // before the screen's locations are loaded.
        if (BackendAccess.waitForDbReady()) {
            // Update visibility for loaded screen.
            updateControllerState(screen);
            isLoaded = loadScreenLocations(screen);
        }

        return isLoaded;
    }

    public boolean loadScreenLocations(ScreenHolder screen) {
        boolean isLoaded = false;

        BELTAVIODatabaseAccess dbAccess = BELTAVIODatabaseAccess.getInstance();
        List<Location> screenLocations =
            dbAccess.getLocations(screen != null ? screen.getProperties() : null);
        // An empty location list leaves isLoaded false. Only the first location is used. A real
        // screen goes through loadLocationContext with the location's own mapping and models,
        // while null goes through loadLocation with the newest database content.
        if (screenLocations.size() > 0) {
            Location firstScreenLocation = screenLocations.get(0);

            // Load context: floor plan and picture.
            if (screen != null) {
                isLoaded = loadLocationContext(firstScreenLocation);
            }
            else {
                isLoaded = loadLocation(firstScreenLocation);
            }
            // The screen's rotation is applied only after a successful load and only for a real
            // screen. The home path keeps whatever rotation the view already has.
            if (isLoaded && screen != null) {
                double rotation = screen.getProperties().getRotation();
                viewController.setContentRotation(rotation);
            }
        }
        return isLoaded;
    }


    private boolean loadLocationContext(Location location) {
        // Floor and picture overlays are cleared first, so nothing from the previous location
        // stays drawn while the new one loads.
        clearOverlays();

        AppUtils.runGc();

        // isLoaded starts from the applyLocation result, and the plan and picture results are ORed
        // into it. A success from any one of the three makes the whole load count as loaded.
        boolean isLoaded = applyLocation(location);

        IpsMapping ipsMm = location.getMapping();
        // The location's mapping becomes the global mapping in CommRegistry before the plan loads,
        // so loadPlan applies it instead of taking the plan's own. A location without a mapping
        // shows a toast and throws IllegalStateException. In onCreate that exception is caught,
        // and loading is reported as failed.
        if (ipsMm != null) {
            getViewController().resetContent();
            CommRegistry.setMapping(ipsMm);
        }
        else {
            String error = "Error: Location " + location.getName() + " (ID" +
                location.getId() + ") has no mapping!";
            AppUtils.showLongToast(error);
            throw new IllegalStateException(error);
        }

        // Load floor plan.
        List<IpsModel> ipsModels = IpsModel.forLocation(location);
        IndoorModel plan = null;
        // Only the first IPS model is loaded, and the global mapping is set on it. With no model,
        // plan stays null and loadPlan substitutes the single-floor default plan.
        if (ipsModels.size() > 0) {
            IpsModel ipsModel = ipsModels.get(0);
            plan = ipsModel.load(false, false);
            plan.setMapping(ipsMm);

        }
        isLoaded |= loadPlan(plan, INITIAL_FLAG);

        // Load picture.
        List<DbImage> dbImages = DbImage.forLocation(location);
        // Only the first stored image is shown. A location without images keeps whatever result
        // the plan produced.
        if (dbImages.size() > 0) {
            DbImage image = dbImages.get(0);
            Picture picture = new Picture(image);
            isLoaded |= showPicture(picture);
        }

        AppUtils.runGc();

        if (!isLoaded) {
            Log.e(TAG, "Could not load context data.");
        }
        return isLoaded;
    }


    /**
     * Loads data for a location.
     * 
     * @param location
     * @return
     */
    public boolean loadLocation(Location location) {
        // Each id stays -1 when the database has no picture or no content for the location, and
        // loadContextData treats -1 as absent. The applyLocation result is not used here.
        applyLocation(location);

        int pictureID = -1;
        int mapID = -1;

        BELTAVIODatabaseAccess dbAccess = BELTAVIODatabaseAccess.getInstance();
        if (dbAccess.hasPictures(location.getId())) {
            pictureID = dbAccess.getNewestPicture(location).getId();
        }
        
        if (dbAccess.hasContent(location.getId())) {
            mapID = dbAccess.getNewestMap(location).getId();
        }

        return loadContextData(pictureID, mapID, INITIAL_FLAG);
    }

    /**
     * Example: pictureID 7 and mapID 3 with content present load model 3 from the session, then
     * show picture 7. The same ids with no content skip model 3, show picture 7 and then load the
     * default plan through loadPlan(null, ...).
     */
    private boolean loadContextData(int pictureID, int mapID, double startFlag) {
        clearOverlays();

        AppUtils.runGc();

        boolean isLoaded = false;

        // Reads currentLocation, which applyLocation set in the calling method, so a location must
        // already be applied.
        boolean useFallback = hasNoLocationContent();

        if (mapID != -1 && !useFallback) {
            IndoorModel plan = BackgroundService.getSession().loadModel(mapID);
            isLoaded |= loadPlan(plan, startFlag);
        }

        if (pictureID != -1 || useFallback) {
            Picture picture = BackgroundService.getSession()
            		.getPictureById(Integer.valueOf(pictureID));
            isLoaded |= showPicture(picture);
        }

        if (useFallback) {
            isLoaded |= loadPlan(null, startFlag);
        }

        AppUtils.runGc();

        if (!isLoaded) {
            Log.e(TAG, "Could not load context data.");
        }
        return isLoaded;
    }


    /**
     * Sets the current location.
     * 
     * @param location
     * @return
     */
    public boolean applyLocation(Location location) {
        // currentLocation is assigned even when it is null, so a failed call also clears the
        // previous location. An exception from the session update is logged and shown as a toast.
        // In that case success has already been set to true for a non-null location, so it is
        // returned as true.
        boolean success = false;
        try {
            currentLocation = location;
            success = currentLocation != null;
            if (success) {
        BackgroundService.getSession().getLocationState().setLocationId(location.getId());
            }
            else {
                String error = AppUtils.getStringRes(Strings.location_not_found);
                Log.e(TAG, error);
                AppUtils.showLongToast(error);
            }
        } catch (Exception e) {
            // Message to display and write in the LOG files.
            String message = AppUtils.getStringRes(Strings.another_beltavio_running);
            Log.e(TAG, message);
            Log.e(TAG, e.toString(), e);
            AppUtils.showLongToast(message);
        }
        return success;
    }


    /**
     * Shows a picture.
     * 
     * @param picture
     */
    public boolean showPicture(Picture picture) {
        boolean success = false;

        // Because force is true, both branches of setSelectedPositionIfAbsent assign, so the
        // picture's position always replaces the selected position.
        if (picture != null) {
            setSelectedPositionIfAbsent(picture.getPosition(), true);
            success = true;
            viewController.showPicture(picture);
        }
        else {
            AppUtils.showLongToast(AppUtils.getStringRes(Strings.map_not_found));
        }
        return success;
    }


    /**
     * A null plan is replaced by createDefaultPlan. The first plan loaded while CommRegistry has
     * no mapping defines the global mapping, and later plans have that mapping applied to them.
     * The view's zone comes from the centre of the first reference area of the mapping.
     */
    public boolean loadPlan(IndoorModel plan, double startFlag) {
        boolean isLoaded = false;

        if (plan == null) {
            plan = createDefaultPlan();
        }

        if (plan != null) {
            // Set global mapping or apply the existing one to the plan.
            if ( CommRegistry.getMapping() == null ) {
                CommRegistry.setMapping(plan.getMapping());
            }
            else {
                plan.applyMapping(CommRegistry.getMapping());
            }

            IpsMapping ips = plan.getMapping();
            GeoPoint centerGeo = ips.getReferenceAreas().get(0).getCenter();
            
            viewController.setZoneInfo(centerGeo.getZone(), centerGeo.getZoneNumber());

            // Set local-to-global matrix (used in map adjustments for example).
            Matrix3x3 matrixLocalToGlobal = 
                IpsMapping.toMatrix(ips.getTransform());
            viewController.setMatrixLocalToGlobalTranslationPlan(matrixLocalToGlobal);

            // An existing control for the current screen is reused as it is, so the plan and start
            // flag passed here take effect only when the screen has no control yet. Removing the
            // listener before adding it keeps the activity registered once even when the control
            // is reused.
            BimControl currentControl = getOrCreateControl(plan, startFlag, true);
            currentControl.removeListener(this);
            currentControl.addListener(this);
            updateControllerFloor();

            // Reports the current floor as a change from null, so the extra listeners and the view
            // receive the initial floor.
            onFloorChanged(null, currentControl.getCurrentFloor());

            isLoaded = true;
        }
        else {
            AppUtils.showLongToast(AppUtils.getStringRes(Strings.plan_not_found));
        }

        return isLoaded;
    }


    /**
     * Remove all overlays e.g. before adding new ones.
     */
    private void clearOverlays() {
        viewController.showFloor(null);
        viewController.showPicture(null);
    }

    /**
     * Update controller.
     * 
     * @param screen
     */
    private void updateControllerState(ScreenHolder screen) {
        // Flag controlling view.
        boolean isGeoScreen = isGeoScreen();

        // The geo test reads the current screen, not the parameter. setCurrentScreen assigns the
        // screen before calling loadScreen, so the two agree on that path. Example: a non-geo
        // screen with routing off and always-visible on gives routing false and shown true.
        boolean routingIsAllowed = isGeoScreen
            || (screen != null && screen.getProperties().isRoutingAllowed());

        boolean showScreen = false;
        showScreen = isGeoScreen
            || (screen != null && screen.getProperties().isAlwaysVisible())
            || routingIsAllowed;

        getViewController().setRoutingOptions(routingIsAllowed, showScreen);

        // Update background.
        int color = screen != null ? screen.getProperties().getBackgroundColor()
            : Color.WHITE;
        getViewController().setViewBackgroundColor(color);
    }

    public ScreenHolder getCurrentScreen() {
        return currentScreen;
    }

    /**
     * The screen is published under the lock and waiters are woken before loading starts.
     * waitForScreen therefore returns as soon as a screen is set, not when its load has finished.
     */
    public boolean setCurrentScreen(ScreenHolder screen) {
        // Update current screen.
        synchronized (screenLock) {
            currentScreen = screen;
            viewController.setCurrentScreen(currentScreen);
            screenLock.notifyAll(); // wakes up waitForScreen()
        }

        // Load screen
        return loadScreen(currentScreen);
    }

    /**
     * Blocks until a screen is set. Interrupts are swallowed and the loop keeps waiting, so the
     * method only ever returns true.
     */
    public boolean waitForScreen() {
        boolean isLoaded = false;

        synchronized (screenLock) {
            while (getCurrentScreen() == null) {
                try {
                    screenLock.wait();
                } catch (InterruptedException e) {
                    ; // Empty catch block.
                }
            }
            isLoaded = true;
        }

        return isLoaded;
    }


    /**
     * Fallback plan with a single building and floor, used when no plan is
     * available.
     */
    private IndoorModel createDefaultPlan() {
        // Builds one building with one floor named "VF", all with id 0. It takes the global
        // mapping when one is set, so the fallback floor uses the same coordinates as the current
        // location.
        IndoorModel planObj = new IndoorModel(0);
        Building buildingObj = new Building(0);
        Floor floorObj = new Floor(0);
        floorObj.setName("VF");
        buildingObj.addFloor(floorObj);
        planObj.addBuilding(buildingObj);

        if ( CommRegistry.getMapping() != null ) {
            planObj.setMapping(CommRegistry.getMapping());
        }

        return planObj;
    }

    /***************************************************************************
     * Position
     **************************************************************************/

    private boolean hasNoLocationContent() {
        // Requires currentLocation to be set. It asks the database whether the location has map
        // content.
        BELTAVIODatabaseAccess dbAccess = BELTAVIODatabaseAccess.getInstance();
        return !dbAccess.hasContent(currentLocation.getId());
    }
    
    @Override
    public void updateUi() {
        // Can be called from any thread; the redraw request itself is posted to the UI thread.
        runOnUiThread(invalidateTask);  
    }

    public boolean isGeoScreen() {
        // Without a current screen, a geo screen is assumed, which keeps routing and the geo-only
        // service entries available before a screen is set.
        return getCurrentScreen() != null
            ? getCurrentScreen().getProperties().getType().equals(ScreenProperties.Type.GEO) : true;
    }

    public void refreshRoute() {
        // The view is recentred and the floor switched only when both a start and a latest
        // position exist and a position is pending or the sensor has one. Otherwise the
        // positioning options are offered instead.
        if (startPosition != null && latestPosition != null && 
                (pendingPosition != null || BackgroundService.getSensorAccess().hasPosition())) {
            viewController.centerOn(latestPosition);
            BimControl currentControl =
                getCurrentControl();
            if (currentControl != null) {
                currentControl
                    .setCurrentFloor(getFloorFor(latestPosition));
            }
        }
        else {
            showPositioningOptions();
        }
    }

    @Override
    public void onPositioningStopped() {
        // Called when positioning stops; it removes the drawn position marker from the view.
        viewController.clearPosition();
    }

    public void refreshSelectedPosition() {
        GeoPoint selectedPos = getSelectedPosition();
        if (selectedPos != null) {
            viewController.centerOn(selectedPos);
        }
    }

    public void setSelectedPosition(GeoPoint pos) {
        selectedPosition = pos;
    }

    public GeoPoint getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Assigns when nothing is selected yet, or when force is true. For example, with a position
     * already selected and force false, the old selection stays.
     */
    public void setSelectedPositionIfAbsent(GeoPoint selectedPos,
            boolean force) {
        if (getSelectedPosition() == null) {
            setSelectedPosition(selectedPos);
        }
        else if (force) {
            setSelectedPosition(selectedPos);
        }
    }

    public void setLocation(Location newLoc) {
        currentLocation = newLoc;
    }

    @Override
    public void updatePosition(GeoPoint pos, boolean forceUpdate) {
        // routeUpdate records whether this is the first start position, and it must be read before
        // the base class may set startPosition. When routing was deferred for lack of a position,
        // that first update replays routeToWaypoints with the stored name, waypoints and
        // best-alternatives flag.
        boolean routeUpdate = startPosition == null;

        super.updatePosition(pos, forceUpdate);

        if (routeUpdate && noPositionFallback) {
            routeToWaypoints(waypointsName, waypoints, routeBestAlternatives);
        }

        updateUi();
    }

    @Override
    public void onPositionChanged(BELTAVIOSensorAccess threadedSensorFusionAlg,
        final GeoPoint geoPos)
    {
        // After the base class handles the sensor position, the marker is drawn. When following is
        // on, the view is also centred on the UI thread, because this callback can arrive on
        // another thread.
        super.onPositionChanged(threadedSensorFusionAlg, geoPos);
        onPositionChanged(geoPos);
        if (isFollowingPosition()) {
            AppUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    viewController.centerOn(geoPos);
                }
            });
        }
    }

    public void resetRoute() {
        // Clears all three position fields and the sensor's stored track. Afterwards refreshRoute
        // shows the positioning options until a new start position arrives.
        startPosition = null;
        latestPosition = null;
        pendingPosition = null;
        getPositions().clear();
        updateUi();
    }

    @Override
    public void onIndoorPosition(IndoorPosition pos) {
        BimControl currentControl =
            getCurrentControl();
        if (currentControl != null) {
            // Each indoor fix sets the control's following flag back to autoFloorSwitch, so a
            // value set through setFollowMyPosition lasts only until the next fix.
            currentControl.updatePosition(pos);
            setControlFollowing(autoFloorSwitch);
        }
    }


    /***************************************************************************
     * Floor Model
     **************************************************************************/

    public BimControl getCurrentControl() {
        return getControlFor(getCurrentScreen());
    }

    public BimControl getControlFor(ScreenHolder screen) {
        // A null screen gives null. Otherwise it returns the control stored for that screen, which
        // exists once loadPlan has run for it.
        return screen != null ? bimControls.get(screen) : null;
    }

    private BimControl getOrCreateControl(IndoorModel plan, double startFlag,
        boolean removeExistingModelIfAny)
    {
        // A new control is stored under currentScreen, the same key getCurrentControl reads. This
        // only lines up when setCurrentScreen ran before the load.
        BimControl control = getCurrentControl();
        if (control == null) {
            control = new BimControl(plan, startFlag, removeExistingModelIfAny);
            bimControls.put(currentScreen, control);
        }
        return control;
    }


    /***************************************************************************
     * Sensor Access
     **************************************************************************/

    @Override
    public List<GeoPoint> getPositions() {
        // Without a sensor access, a new empty list comes back, so clearing the result in
        // resetRoute then changes no stored data.
        BELTAVIOSensorAccess sensorFusionService = BackgroundService.getSensorAccess();
        return sensorFusionService != null ? sensorFusionService.getPositions()
            : new ArrayList<GeoPoint>();
    }

    public void clearSensorTrack() {
        BELTAVIOSensorAccess sensorFusionService = BackgroundService.getSensorAccess();
        if (sensorFusionService != null) {
            sensorFusionService.clearPositions();
        }
    }

    public boolean isFollowingPosition() {
        return followMyPosition;
    }

    /**
     * Turning follow on forces the control to follow. Turning it off falls back to the automatic
     * floor-switch setting rather than to false. The toast appends the localised on or off word.
     */
    public void setFollowMyPosition(boolean followMyPosition) {
        this.followMyPosition = followMyPosition;
        if (followMyPosition) {
            setControlFollowing(true);
        }
        else {
            setControlFollowing(autoFloorSwitch);
        }

        AppUtils.showLongToast(AppUtils.getStringRes(Strings.follow_my_position) + " "
            + (followMyPosition ? AppUtils.getStringRes(Strings.on)
                : AppUtils.getStringRes(Strings.off)));
    }

    private void zoomToPosition(GeoPoint latestPosition) {
        // Each double tap divides the current zoom value by 1.5. For example, 120 becomes 80,
        // while 60 becomes 40 and is then raised to 50.
        double zoom =
            viewController.getZoom() / 1.5;

        // Zoom in no further than level 50.
        if (!(zoom > 50.0)) {
            zoom = 50.0;
        }
        viewController.zoomTo(zoom, latestPosition);
    }

    public boolean isShowSensorTrack() {
        return showSensorTrack;
    }

    public BELTAVIONavigationViewController getViewController() {
        return viewController;
    }


    /***************************************************************************
     * Routes/Tours (List tours - select/deselect tour - go through tour, step by
     * step)
     **************************************************************************/

    /**
     * List paths from database for all screens.
     * 
     * @return
     */
    public List<Path> getPaths() {
        // Collects the paths of every screen once and keeps them. Nothing in this class resets
        // cachedPaths, so paths added to the database later are not listed.
        if (cachedPaths == null) {

            List<Path> menuItems = new ArrayList<Path>();

            List<ScreenHolder> matchingScreens = ScreenHolder.getScreens();
            for (ScreenHolder screen : matchingScreens) {
                List<Path> pathsForScreen =
                    BELTAVIODatabaseAccess.getInstance().getPaths(screen.getId());
                menuItems.addAll(pathsForScreen);
            }

            cachedPaths = menuItems;
        }
        return cachedPaths;
    }

    public void showTourDialog() {
        // Works on a copy, so inserting the placeholder path at index 0 leaves the cached list
        // unchanged.
        final List<Path> menuItems = new ArrayList<Path>(getPaths());
        // Add the default no-path.
        Path dummyPath = new Path();
        dummyPath.setName(AppUtils.getStringRes(Strings.show_no_tour));
        menuItems.add(0, dummyPath);

        final List<String> items = new ArrayList<String>();
        Map<String, Bitmap> imageCollection = new HashMap<String, Bitmap>();
        final Map<String, Integer> ids = new HashMap<String, Integer>();

        // For each menu item.
        for (int i = 0; i < menuItems.size(); ++i) {
            final Path menuItem = menuItems.get(i);
            // The placeholder shows only its name. Every real path shows its title and description
            // on two lines, for example "Tour A\n20 min, " followed by the formatted distance.
            String menuTitle =
                i == 0 ? menuItem.getName()
                    : getPathTitle(menuItems.get(i)) + "\n" + 
                    getPathDescription(menuItems.get(i));
            items.add(menuTitle);
            imageCollection.put(
                menuTitle,
                AppUtils.loadResourceBitmap(Drawables.main_menu_my_tours, 100, 100));
            // Titles serve as the keys of the image and id maps, so two paths with the same title
            // share one image and one id entry.
            ids.put(menuTitle, 0);
        }

        // The placeholder's title is its name. This put overwrites the tour icon set for it in the
        // loop with the no-tour icon.
        imageCollection.put(
            dummyPath.getName(),
            AppUtils.loadResourceBitmap(Drawables.no_tour, 100, 100));

        MenuAdapter actionListAdaptor =
            new MenuAdapter(AppUtils.getContext(),
                Layouts.text_icon_menu_row, items, imageCollection, ids);

        // Define action list.
        AlertDialog.Builder b = new AlertDialog.Builder(AppUtils.getContext());
        b.setTitle(Strings.available_tours);
        // No item is preselected (-1). The index the dialog reports maps directly into menuItems,
        // because items was built in the same order. Index 0 passes the placeholder path to
        // selectPath.
        b.setSingleChoiceItems(actionListAdaptor, -1,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                    int index)
                {
                    // Show tour.
                    Path itemPath = menuItems.get(index);
                    selectPath(itemPath);
                    dialog.dismiss();
                }
            });

        // Show it.
        b.show();
    }

    /**
     * Override this to change path title in menu.
     * @param path
     * @return
     */
    protected String getPathTitle(Path path) {
        return path.getName();
    }


    /**
     * Override this to change path description in menu.
     * 
     * @param path Path to describe in UI.
     * 
     * @return
     */
    protected String getPathDescription(Path path) {
        // Example: a duration of "20" gives "20 min, " followed by the formatted length. A null or
        // empty duration gives the formatted length alone.
        String duration = path.getDuration();
        String minutes = duration != null && !duration.isEmpty() ?
                        path.getDuration() + " min" : null;

        String distance =
            AppUtils.formatDistance(path.getLength());

        return (minutes != null ? minutes + ", " : "") + distance;
    }


    /**
     * Highlights a path on the map. Display destination label.
     * 
     * @param path to select. Set <i>null</i> to deselect the current path.
     */
    public void selectPath(Path path) {
        // The last point of the path is passed as the single destination, and the route view
        // labels it with the path name. A path without points passes an empty destination list.
        if (path != null) {
            List<GeoPoint> destinations = new ArrayList<GeoPoint>();
            List<GeoPoint> nodes = path.getPoints();
            if (nodes.size() > 0) {
                destinations.add(nodes.get(nodes.size() - 1));
            }
            viewController.setRoute(path.getName(), destinations, path);
        }
        else {
            viewController.clearRoute();
        }

        selectedPath = path;
    }

    public Path getSelectedPath() {
        return selectedPath;
    }

    /**
     * Determine whether a certain screen is routable.
     * @return true if the screen has routing nodes and is a GEO screen.
     */
    public boolean isRoutableScreen(ScreenHolder screen) {
        // The screen must not be null. It is routable only when RoutePlanner has at least one node
        // for its id and its type is GEO.
        return RoutePlanner.getNodes(screen.getId()).size() > 0 && screen.getProperties().getType()
            .equals(ScreenProperties.Type.GEO);
    }

    public boolean isCurrentScreenRoutable() {
        return isRoutableScreen(getCurrentScreen());
    }


    /**
     * Calculate route to a door, elevator or other location.
     * 
     * @param waypoints In global coordinates. If null, the last waypoints are
     * used.
     * 
     * @param bestAlternatives Do a route planning using best alternative
     * paths.
     * 
     * @param descriptiveName short name describing the path.
     */
    public synchronized void routeToWaypoints(final String descriptiveName,
            List<GeoPoint> waypoints, final boolean bestAlternatives) {
        // Nothing happens on a non-routable current screen. The method is synchronized, so field
        // updates and the start of planning do not interleave with another call, while the
        // planning itself runs later as a task.
        if (isCurrentScreenRoutable()) {

            // A tour that is shown is cleared first, so the computed route replaces it in the
            // route view.
            if (getSelectedPath() != null) {
                selectPath(null);
            }

            this.routeBestAlternatives = bestAlternatives;
            // Null waypoints reuse the stored list and its stored name. New waypoints replace
            // both, and the descriptive name is kept only in that case.
            if (waypoints == null) {
                waypoints = this.waypoints;
            } else {
                this.waypoints = waypoints;
                this.waypointsName = descriptiveName;
            }
            
            // The sensor's last position is the default start. A pending position overrides it,
            // and the latest position is used only when neither exists.
            TimestampedPosition position = null;
            position = BackgroundService.getSensorAccess().getLastPosition();
            // Without any position, request one and route once it arrives.
            if (position == null &&
                latestPosition == null && pendingPosition == null) {
                // noPositionFallback tells updatePosition to call this method again, with the
                // stored waypoints, once the first position arrives.
                BackgroundService.getSensorAccess().setActive(false);
                BackgroundService.getSensorAccess().requestPosition();
                noPositionFallback = true;
                return;
            }
            else {
                noPositionFallback = false;
            }

            // The planner is built lazily from the current location and the global mapping. The
            // route task drops it afterwards, so the next request builds a fresh one.
            if (routePlanner == null) {
                routePlanner =
                    new RoutePlanner(currentLocation, CommRegistry.getMapping());
            }
            
            // A pending position without height gets z 0 before it is converted to local
            // coordinates. The timestamp is in seconds; for example, 1500 ms becomes 1.5.
            if (pendingPosition != null) {
                if (!pendingPosition.hasZ()) {
                    pendingPosition.setZ(0);
                }
                Vector3D loc = 
                    CommRegistry.getMapping().
                        toLocal(pendingPosition);
                double time = System.currentTimeMillis() / 1000d;
                position = new TimestampedPosition(time, loc);
                position.setGeoPoint(new GeoPoint(pendingPosition));
            }

            // Reaching this point with position null means the sensor gave nothing and no position
            // was pending. The early-return check above then ensures latestPosition is set.
            if (position == null) {
                if (!latestPosition.hasZ()) {
                    latestPosition.setZ(0);
                }
                Vector3D loc = 
                    CommRegistry.getMapping().
                        toLocal(latestPosition);
                double time = System.currentTimeMillis() / 1000d;
                position = new TimestampedPosition(time, loc);
                position.setGeoPoint(new GeoPoint(latestPosition));
            }

            // waypoints is still null here when the call passed none and none had been stored.
            if (position == null || waypoints == null) {
                return;
            }

            final List<GeoPoint> routeWayPoints = waypoints;
            final String descName = waypointsName;

            // Convert waypoints to local coordinates.
            final List<Vector3D> wayPoints = new ArrayList<Vector3D>();
            for (GeoPoint gp : routeWayPoints) {
                wayPoints.add(CommRegistry.getMapping().toLocal(gp));
            }

            List<Vector3D> currentWayPoints =
                routePlanner.getWaypoints();

            // Planning restarts when there is no previous plan, when the start differs, or when
            // the waypoints differ. Lists count as equal when they have the same size and each
            // contains all of the other's elements, ignoring order. For example, [A, B] and [B, A]
            // match, so the same request from the same start is not planned again.
            boolean restart =
                (currentWayPoints == null || routePlanner.getStart() == null)
                    || !routePlanner.getStart().equals(position);
            if (!restart) {
                restart = !(currentWayPoints.size() == wayPoints.size() &&
                        currentWayPoints.containsAll(wayPoints) &&
                        wayPoints.containsAll(currentWayPoints));
            }
            if (restart) {
                final TimestampedPosition currentPosition = position;
                // Cancel any previous route plan task.
                routePlanner.cancel();
                // the task keeps its planner, which a finished earlier task may take from the field
                final RoutePlanner planner = routePlanner;

                // Start route planning...
                AppUtils.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        // Routes.
                        Path plan = null;
                        Log.i(
                            TAG,
                            "Start Routing from "
                                + currentPosition + " to waypoints: "
                                + wayPoints.size() + " best of alternatives: "
                                + bestAlternatives);
                        // routeWayPoints is the same list object as the waypoints field. After a
                        // best-alternatives run, that field therefore holds only the end point of
                        // the plan, and a later call with null waypoints routes to that point.
                        if (bestAlternatives) {
                            plan = planner.planBestRoute(currentPosition, wayPoints);
                            // Replace the waypoints with the final point of the plan.
                            routeWayPoints.clear();
                            if (plan.getPointCount() > 0) {
                                routeWayPoints.add(
                                        plan.getPoints().
                                                get(plan.getPointCount() - 1) );
                            }
                        }
                        else {
                            plan = planner.planRoute(currentPosition, wayPoints);
                        }
                        if (plan.getPointCount() == 0) {
                            AppUtils.showLongToast(AppUtils.getStringRes(Strings.no_route_found));
                        }

                        // The planner is discarded after every run, so the next route builds a new
                        // one from the location and mapping current at that time. It is not
                        // cancelled here, as a later request may already plan on it.
                        if (routePlanner == planner) {
                            routePlanner = null;
                        }

                        // The plan is handed to the view even when it has no points, after the
                        // no-route toast.
                        viewController.setRoute(
                            descName,
                            routeWayPoints, plan);
                    }
                });
            }
        }
    }


    /**
     * Shows the map if a location is set, otherwise asks to pick one.
     */
    @Override
    public void showMap() {
        if (currentLocation != null) {
            viewController.showMap();
        }
        else {
            AppUtils.showLongToast(AppUtils.getStringRes(Strings.pick_a_map));
        }
    }

    @Override
    protected void onPositionChanged(GeoPoint geoPos) {
        // directedPoint is null unless a QR scan left a direction. In that case only the position
        // itself is drawn.
        GeoPoint directedPoint = computeDirectedPoint(geoPos);
        // a position posted before onDestroy may come after it
        if (viewController != null) {
            viewController.showPosition(geoPos, directedPoint);
        }
        qrDirection = null;
    }

    /***************************************************************************
     * TouchListener
     **************************************************************************/

    @Override
    public void onDragStart(Vector2D position) {

    }


    @Override
    public void onDragEnd(Vector2D position) {

    }


    @Override
    public void onDragMove(Vector2D position) { }


    @Override
    public void onDoubleTap(Vector2D pos) {
        // Converts the screen point to geo coordinates and zooms in one step around it.
        zoomToPosition(viewController.toGeoPoint(pos));
    }


    /**
     * A long press sets the start point there; without a running sensor, manual positioning starts
     * from it.
     */
    @Override
    public void onLongPress(Vector2D pos) {
        // The task receives startPosition as it was before this press. updatePosition with force
        // then applies the touched point.
        if (!isPositioningRunning()) {
            new Thread(new ManualPositionTask(this, startPosition)).start();
        }
        updatePosition(viewController.toGeoPoint(pos), true);
    }


    @Override
    public void onFling(Vector2D pos) { }


    /***************************************************************************
     * UI
     **************************************************************************/

    public void setControlFollowing(boolean following) {
        // Does nothing until a control exists for the current screen.
        BimControl currentControl = getCurrentControl();
        if (currentControl != null) {
            currentControl.setFollowing(following);
        }
    }

    /**
     * Without a control the answer is true. Otherwise the control's current floor is compared with
     * the floor that contains the point.
     */
    public boolean isCurrentPositionAt(GeoPoint geoPos) {
        BimControl currentControl = getCurrentControl();
        return currentControl != null
            ? currentControl.getCurrentFloor()
                .equals(getFloorFor(geoPos))
            : true;
    }

    /**
     * Returns null when there is no control or no global mapping. Otherwise the point is converted
     * to local coordinates and the control finds its floor.
     */
    public Floor getFloorFor(GeoPoint geoPos) {
        Floor floor = null;
        IpsMapping ips =
            CommRegistry.getMapping();
        BimControl currentControl = getCurrentControl();

        if (currentControl != null && ips != null) {
            floor = currentControl.findFloor(ips.toLocal(geoPos));
        }

        return floor;
    }

    /**
     * An empty string stands for "no control". Otherwise it returns the name of the floor
     * currently shown.
     */
    public String getCurrentControlName() {
        BimControl currentControl = getCurrentControl();
        return currentControl != null ? currentControl.getCurrentFloor().getName()
            : "";
    }

    /**
     * Same lookup as getFloorFor, but it returns the floor's name, or an empty string when there
     * is no control or mapping.
     */
    public String getFloorName(GeoPoint geoPos) {
        String name = "";

        IpsMapping ips =
            CommRegistry.getMapping();
        BimControl currentControl = getCurrentControl();

        if (currentControl != null && ips != null) {
            name = currentControl.findFloor(ips.toLocal(geoPos)).getName();
        }

        return name;
    }

    private void moveSelection(int offset) {
        selectFloor(getFloorAtOffset(offset));
    }

    /**
     * Example: with sorted floors [B, G, 1] and G current, offset -1 gives B and offset 1 gives 1.
     * From 1, offset 1 lands on index 3 and yields null, so selectNext on the top floor changes
     * nothing. A current floor missing from the list gives indexOf -1, so offset 1 then picks the
     * lowest floor.
     */
    public Floor getFloorAtOffset(int offset) {
        Floor selectedFloor = null;

        BimControl currentControl = getCurrentControl();
        if (currentControl != null) {
            Floor currentFloor =
                currentControl.getCurrentFloor();
            if (currentFloor != null) {
                int index = getFloorsSorted().indexOf(currentFloor) + offset;
                selectedFloor = getFloorByIndex(index);
            }
        }

        return selectedFloor;
    }

    /**
     * Null floors are ignored. Otherwise the control switches floor and the view is told to show
     * it.
     */
    protected void selectFloor(Floor floor) {
        if (floor != null) {
            getCurrentControl().setCurrentFloor(floor);
            updateControllerFloor();
        }
    }

    public void selectFloorIndex(int index) {
        Floor floor = getFloorByIndex(index);
        if (floor != null) {
            selectFloor(floor);
        }
    }

    /**
     * Indices outside the sorted list give null instead of an exception.
     */
    private Floor getFloorByIndex(int index) {
        Floor floor = null;
        List<Floor> floorsSorted = getFloorsSorted();
        if (index >= 0 && index < floorsSorted.size()) {
            floor = floorsSorted.get(index);
        }
        return floor;
    }
    
    
    /**
     * The cache is keyed by the control. With no control, or for a location without content, a new
     * empty list is returned and not cached, so the next call tries again. Floors come from the
     * building that holds the current floor, so only that building's floors are listed.
     */
    public List<Floor> getFloorsSorted() {
        BimControl currentControl = getCurrentControl();

        // Sort floors by elevation and cache result.
        List<Floor> floors =
            sortedFloorsByControl.get(currentControl);
        if (floors == null) {
            floors = new ArrayList<Floor>();
            if (currentControl != null && !hasNoLocationContent()) {
                List<Floor> allFloors =
                    currentControl.getCurrentFloor().getParent().getFloors();

                List<Double> sortedDist = new ArrayList<Double>();
                for (int i = 0; i < allFloors.size(); ++i) {
                    Floor floor = allFloors.get(i);
                    sortedDist.add(currentControl.getElevation(floor));
                    floors.add(floor);
                }
                // Ascending order, so the lowest elevation comes first and offset -1 moves down a
                // level.
                Collections.sort(sortedDist);

                for (int i = 0; i < allFloors.size(); ++i) {
                    Floor floor = allFloors.get(i);
                    // floors starts as a copy of allFloors, in their original order. This loop
                    // overwrites each slot with the floor whose elevation sits at that position in
                    // sortedDist. Adding and then removing at the same index replaces one element,
                    // so the list length stays equal to the floor count. Example: floors A at 3.0
                    // and B at 0.0 give sortedDist [0.0, 3.0], so B lands in slot 0 and A in slot
                    // 1.
                    int index = sortedDist.indexOf(currentControl.getElevation(floor));
                    floors.add(index, floor);
                    floors.remove(index + 1);
                }
                sortedFloorsByControl.put(currentControl, floors);

            }

        }
        return floors;
    }

    public void selectPrevious() {
        moveSelection(-1);
    }

    public void selectNext() {
        moveSelection(1);
    }

    public Floor getPreviousFloor() {
        return getFloorAtOffset(-1);
    }

    public Floor getNextFloor() {
        return getFloorAtOffset(1);
    }

    protected void updateControllerFloor() {
        // Requires a current control. It shows that control's current floor in the view.
        Floor floor = getCurrentControl().getCurrentFloor();
        viewController.showFloor(floor);
    }


    /***************************************************************************
     * BimControlListener
     **************************************************************************/

    @Override
    public void onAreaChanged(Area prev, Area next) {
        // Passes the change to each extra listener in registration order.
        for (BimControlListener listener : listeners) {
            listener.onAreaChanged(prev, next);
        }
    }

    @Override
    public void onFloorChanged(Floor previous, Floor floor) {
        // After the listeners are told, the view switches to the new floor and redraws.
        for (BimControlListener listener : listeners) {
            listener.onFloorChanged(previous, floor);
        }

        updateControllerFloor();
        updateUi();
    }

    /***************************************************************************
     * PositioningActivity
     **************************************************************************/

    @Override
    protected IndoorModel getPositionModel() {
        // The base class gets the model of the current screen's control, or null before any plan
        // is loaded.
        BimControl control = getCurrentControl();
        return control != null ? control.getModel() : null;
    }


    /***************************************************************************
     * Listeners
     **************************************************************************/

    public void addListener(BimControlListener listener) {
        // No duplicate check is made, so adding a listener twice delivers each event to it twice.
        listeners.add(listener);
    }

    /**
     * Handle picture results and the QR bar code response and update the
     * viewController.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result or a missing intent ends here for every request code.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_CANCELED || intent == null) {
            return;
        }

        // handle result received from the Google picture
        if (requestCode == REQUEST_GOOGLE_PICTURE) {

            if (resultCode == RESULT_OK) {
                // Each picture request returns a URL in its own extra, which the view controller
                // loads before the keyboard is hidden.
                String url = intent.getStringExtra("loadedGooglePicResult");

                viewController.loadPicture(url);
                AppUtils.hideKeyboardFromFocus();
            }
        }
        // handle result received from the OpenStreetMap picture
        else if (requestCode == REQUEST_OSM_PICTURE) {

            if (resultCode == RESULT_OK) {
                String url = intent.getStringExtra("loadedOSMPicResult");

                viewController.loadPicture(url);
                AppUtils.hideKeyboardFromFocus();
            }
        }
        // handle scan result received from a QR reader
        else if (requestCode == REQUEST_QR_SCAN
                || requestCode == REQUEST_QR_SCAN_POINT) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");

                // A scan's start position is parsed first. The end position counts only when a
                // start exists, either from this scan or from an earlier one.
                GeoPoint newPosition = QrCodeParser.parseStartPosition(contents);
                if (newPosition != null) {
                    // A scan without a start position keeps the previous start position. A scan
                    // without an end position, or before any start position, clears both the end
                    // and the direction.
                    qrStartPosition = newPosition;
                }
                GeoPoint qrEndGeo = QrCodeParser.parseEndPosition(contents);
                if (qrEndGeo != null && qrStartPosition != null) {
                    qrEndPosition = qrEndGeo;
                    // Set direction.
                    qrDirection = new Vector3D(
                        qrEndPosition.getX() - qrStartPosition.getX(),
                        qrEndPosition.getY() - qrStartPosition.getY(),
                        qrEndPosition.getZ() - qrStartPosition.getZ());
                } else {
                    qrEndPosition = null;
                    qrDirection = null;
                }

                // A point scan with a direction centres on a point 20 units ahead of the latest
                // position, and only when that position is known. A plain scan, or a point scan
                // without a direction, centres on the parsed start position.
                if (requestCode != REQUEST_QR_SCAN && qrDirection != null) {
                    if (requestCode == REQUEST_QR_SCAN_POINT && latestPosition != null) {
                        GeoPoint qrRotatedEndPosition =
                            computeDirectedPoint(latestPosition);
                        viewController.centerOn(qrRotatedEndPosition);

                        // Trigger updates on component listener.
                        viewController.setSensorConditionPointSuggestion(qrRotatedEndPosition);
                    }
                }
                else {
                    viewController.centerOn(newPosition);

                    // Do not update position. Show highlight against last known
                    // position.
                    viewController.setSensorConditionPointSuggestion(newPosition);
                }

                // Update model situation.
                BimControl currentControl = getCurrentControl();
                // The control switches to the floor that contains the scanned start position.
                if (currentControl != null && newPosition != null) {
                    currentControl
                        .setCurrentFloor(
                            getFloorFor(newPosition));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The service submenu is added only when a location is set, the screen is a geo screen and
        // MENU_SERVICE_ID is visible. The result is true when either the base class or this
        // addition reports a change.
        boolean isUpdated = super.onPrepareOptionsMenu(menu);
        boolean hasLocation = currentLocation != null;
        if (hasLocation && isGeoScreen()) {
            if (isMenuItemVisible(MENU_SERVICE_ID)) {
                isUpdated |= true;
                menu.addSubMenu(0, MENU_SERVICE_ID, Menu.NONE,
                    Strings.service_menu);
            }
        }
        return isUpdated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class result is not used, and only the service id is reported as handled.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        boolean handled = false;

        if (id == MENU_SERVICE_ID) {
            showServiceMenu();
            handled = true;
        }

        return handled;
    }


    /**
     * Presents the service menu.
     */
    public void showServiceMenu() {

        // Prepare menu entries.
        final List<String> items = new ArrayList<String>();
        final Map<String, Bitmap> imageCollection = new HashMap<String, Bitmap>();
        final Map<String, Integer> idsCollection = new HashMap<String, Integer>();
        final Map<String, Runnable> actionCollection = new HashMap<String, Runnable>();

        // Each entry's title is its key in the three maps, and the dialog looks up the action by
        // the clicked title.
        Preferences preferences = AppUtils.getPreferences();

        // Location options.
        boolean hasLocation = currentLocation != null;
        boolean hasEntries = false;

        // The rotate, track, receiver, route-floor and floor-switch entries need a location and a
        // geo screen. The screenshot entry below needs only a location.
        if (hasLocation && isGeoScreen()) {
            if (isMenuItemVisible(MENU_SERVICE_ID)) {

                if (isMenuItemVisible(MENU_ROTATE_ID)) {

                    hasEntries |= true;
                    String title =
                        AppUtils.getStringRes(Strings.rotateContent);
                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            viewController.rotateContent();
                        }
                    };
                    addMenuEntry(title, 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);

                }


                if (isMenuItemVisible(MENU_SENSOR_TRACK_ID)) {

                    hasEntries |= true;
                    String title =
                        AppUtils.getStringRes(showSensorTrack
                            ? Strings.hide_sensor_track
                            : Strings.show_sensor_track);
                    // The title is chosen from the flag's value when the menu opens. The action
                    // flips the flag and redraws.
                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            showSensorTrack = !showSensorTrack;
                            updateUi();
                        }
                    };
                    addMenuEntry(title, 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);

                }


                if (isMenuItemVisible(MENU_CLEAN_TRACK_ID)) {

                    String title =
                        AppUtils.getStringRes(Strings.clean_sensor_track);
                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            clearSensorTrack();
                            updateUi();
                        }
                    };
                    addMenuEntry(title, 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);

                    hasEntries |= true;
                }


                if (isMenuItemVisible(MENU_RECEIVER_ID)) {

                    hasEntries |= true;
                    // "?" appears in the title when no receiver address was saved, while the input
                    // dialog starts empty in that case.
                    final String receiverIp =
                        preferences.getString(Keys.POSITION_RECEIVER_IP, "?");
                    // Pending data from the background service is taken as the sign of a live
                    // receiver connection and chooses between the two title texts.
                    boolean isWiredCommOn = BackgroundService.hasPendingData();

                    StringBuilder title = new StringBuilder();
                    if (isWiredCommOn) {
                        title.append(AppUtils.getStringRes(Strings.connected_to_position_receiver));
                    }
                    else {
                        title.append(AppUtils.getStringRes(Strings.connect_to_position_receiver));
                    }
                    title.append(": ").append(receiverIp);

                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            // Ask new IP for connection.
                            AlertDialog.Builder alert = new AlertDialog.Builder(BELTAVIONavigationActivity.this);
                            alert.setTitle(AppUtils.getStringById(Strings.new_data_connection));
                            alert.setMessage(AppUtils.getStringById(Strings.enter_ip_address));

                            final LinearLayout layout = new LinearLayout(BELTAVIONavigationActivity.this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText ipInput = new EditText(BELTAVIONavigationActivity.this);
                            ipInput.setText(preferences.getString(Keys.POSITION_RECEIVER_IP, ""));
                            layout.addView(ipInput);

                            alert.setView(layout);

                            alert.setPositiveButton(
                                AppUtils.getStringById(Strings.connect_to_ip),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The new address is saved first. An open channel is then
                                        // closed before the network is started with the new
                                        // address.
                                        String newIp = ipInput.getText().toString();
                                        AppUtils.getPreferences().putString(Keys.POSITION_RECEIVER_IP, newIp);

                                        if (BackgroundService.hasPendingData()) {
                                            BackgroundService.closeCommChannel();
                                        }
                                        BackgroundService.startNetwork(newIp);
                                    }
                                });

                            alert.setNegativeButton(
                                AppUtils.getStringById(Strings.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                            alert.show();
                        }
                    };

                    addMenuEntry(title.toString(), 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);

                }


                if (isMenuItemVisible(MENU_ROUTE_FLOORS_ID)) {

                    hasEntries |= true;
                    // The title shows what the entry will switch to. The action reads the
                    // preference again when clicked and stores its inverse.
                    boolean flag =
                        preferences.getBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, Boolean.valueOf(false));
                    String title = flag
                        ? AppUtils.getStringRes(Strings.show_route_only_on_current_floor)
                        : AppUtils.getStringRes(Strings.show_route_on_all_current_floor);

                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            boolean flag =
                                preferences.getBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, Boolean.valueOf(false));
                            preferences.putBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, !flag);
                            updateUi();
                        }
                    };
                    addMenuEntry(title, 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);
                }

                if (isMenuItemVisible(MENU_FLOOR_SWITCH_ID)) {

                    hasEntries |= true;
                    // The title names the state the click will switch to: "off" while the switch
                    // is on, "on" while it is off.
                    String title =
                        (autoFloorSwitch
                            ? AppUtils.getStringRes(Strings.off)
                            : AppUtils.getStringRes(Strings.on))
                            + " "
                            + AppUtils.getStringRes(Strings.automatic_floorplan_switch);
                    Runnable action = new Runnable() {

                        @Override
                        public void run() {
                            autoFloorSwitch = !autoFloorSwitch;
                            setControlFollowing(autoFloorSwitch);
                        }
                    };
                    addMenuEntry(title, 0, null, action, items, imageCollection,
                        idsCollection, actionCollection);
                }
            }
        }

        // All screens.
        if (hasLocation && isMenuItemVisible(MENU_SERVICE_ID)) {
            if (isMenuItemVisible(MENU_SCREENSHOT_ID)) {

                String title = AppUtils.getStringRes(Strings.save_screenshot);
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // Stop following while taking the screenshot.
                        final boolean oldFollow = followMyPosition;
                        followMyPosition = false;

                        // Catching a drawing.
                        viewController.setDrawingCacheEnabled(true);

                        AppUtils.executeTask(new Runnable() {

                            @Override
                            public void run() {
                                // The file name is the app label with spaces turned into
                                // underscores; for example "My App" becomes "My_App". The folder
                                // comes from the screenshots_dir setting, or the public pictures
                                // directory by default.
                                synchronized (viewController) {
                                    // Define location for file.
                                    String screenshotDir =
                                            SettingsManager.getSettings("General")
                                                    .getString("screenshots_dir", 
                                                            Environment.
                                                            getExternalStoragePublicDirectory(
                                                                    Environment.DIRECTORY_PICTURES)
                                                            .getAbsolutePath());
                                    String pngSuffix = "png";
                                    String fileName =
                                        AppUtils.getAppLabel().replace(" ", "_").trim();
                                    final File file =
                                        FileUtils.createFile(screenshotDir,
                                            fileName, pngSuffix);

                                    final boolean saved =
                                        AppUtils.saveViewAsPng(viewController, file);

                                    AppUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (saved) {
                                                AppUtils.showLongToast(AppUtils.getStringRes(Strings.saved_to)
                                                    + file.getAbsolutePath());

                                                Log.d(
                                                        TAG, 
                                                        "Screenshot saved to "
                                                            + file.getAbsolutePath());
                                            }
                                            else {
                                                AppUtils.showLongToast(AppUtils
                                                    .getStringRes(Strings.save_failed)
                                                    + file.getAbsolutePath());
                                                Log.d(
                                                    TAG,
                                                    "Screenshot not saved to "
                                                        + file.getAbsolutePath());
                                            }

                                            // Disabling drawing cache afterwards
                                            // saves memory.
                                            viewController.setDrawingCacheEnabled(false);

                                            // restore current operation mode.
                                            followMyPosition = oldFollow;
                                        }
                                    });
                                }
                            }
                        });
                    }
                };
                addMenuEntry(title, 0, null, action, items, imageCollection,
                    idsCollection, actionCollection);

                hasEntries |= true;
            }
        }

        // Fallback entry if no other entries are available.
        if (!hasEntries) {
            // Adding a do-nothing cancel entry means the dialog always has at least one item.
            String title = AppUtils.getStringRes(Strings.cancel);
            Runnable action = new Runnable() {

                @Override
                public void run() { ; }
            };
            addMenuEntry(title, 0, null, action, items, imageCollection,
                    idsCollection, actionCollection);
        }

        MenuAdapter actionListAdaptor =
            new MenuAdapter(AppUtils.getContext(),
                Layouts.text_icon_menu_row, items,
                imageCollection, idsCollection);

        // Define action list.
        AlertDialog.Builder b = new AlertDialog.Builder(AppUtils.getContext());
        b.setTitle(Strings.service_menu);
        // Clicking an entry runs its action on the UI thread and closes the dialog.
        b.setSingleChoiceItems(actionListAdaptor, -1,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                    final int index)
                {
                    String item = items.get(index);
                    Runnable action = actionCollection.get(item);
                    AppUtils.runOnUiThread(action);
                    dialog.dismiss();
                }
            });
        b.show();
    }

    /**
     * Titles are keys. A repeated title adds a second list row, while its image, id and action
     * replace the first entry's values.
     */
    private void addMenuEntry(String title, int resId, Bitmap image,
            Runnable action, final List<String> items, Map<String, Bitmap> imageCollection,
            final Map<String, Integer> ids, final Map<String, Runnable> actionCollection)
    {
        items.add(title);
        imageCollection.put(title, image);
        ids.put(title, resId);
        actionCollection.put(title, action);
    }


    /***************************************************************************
     * Back Key Handling
     **************************************************************************/

    @Override
    public void onBackPressed() {
        // When the internal-database-only setting is on, back asks for confirmation, naming the
        // app from the database file name. Otherwise it closes the activity directly.
        if (SettingsManager.getSettings("General").getBoolean("allow_internal_db_only_app", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppUtils.getStringRes(Strings.exit_app));
            builder.setMessage(DbFileNames.getAppName(AppUtils.getDbFileName())
                + ": " + AppUtils.getStringRes(Strings.do_you_want_to_quit));
            builder.setPositiveButton(AppUtils.getStringRes(Strings.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        closeActivity();
                    }
                });

            builder.setNegativeButton(AppUtils.getStringRes(Strings.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
            builder.show();
        }
        else {
            closeActivity();
        }
    }

    /***************************************************************************
     * General Utils
     **************************************************************************/

    private GeoPoint computeDirectedPoint(GeoPoint startGeo) {
        // qrEndPosition is reset on every call, so without a direction it ends up null. Example:
        // direction (3, 4) has length 5 and factor 4, so a start at (100, 200) gives (112, 216),
        // 20 units away along the direction.
        qrEndPosition = null;

        if (qrDirection != null) {

            // Scale the direction vector to a length of 20.
            double factor2d = 20.0 / Math.hypot(
                qrDirection.x, qrDirection.y);
            double x = startGeo.getX() + factor2d
                * qrDirection.x;
            double y = startGeo.getY() + factor2d
                * qrDirection.y;

            qrEndPosition = new GeoPoint(x, y, startGeo.getZone(), startGeo.getZoneNumber());
        }
        return qrEndPosition;
    }


    /**
     * Shows a geo location.
     * 
     * @param geo position to show.
     */
    public void showPosition(GeoPoint geo) {
        if (geo != null) {
            // Opens the point's latitude and longitude in a maps view, or shows a toast when there
            // is no point.
            AppUtils.openMapsLocation(geo.getLatitude(), geo.getLongitude());
        }
        else {
            AppUtils.showLongToast(AppUtils.getStringRes(Strings.location_not_available));
        }
    }


    /**
     * Shows a route in Google Maps from the current position to the first
     * waypoint, passing the remaining waypoints.
     * 
     * @param waypoints GPS points of map; the first one is the destination.
     */
    public void routeInGoogleMaps(List<GeoPoint> waypoints) {
        // Example: waypoints [D, W1, W2] give "&destination=D&waypoints=W1|W2", each as
        // "latitude,longitude". An empty or null list shows the no-route toast instead.
        if (waypoints != null && waypoints.size() > 0) {

            // Google Maps values.
            String originGeo = "";
            String destinationGeo = "";
            String waypointsGeo = "";

            // Origin.
            GeoPoint originPos = this.getCurrentPosition();
            // The origin is the current position, or the pending position when there is none.
            // Without either, the URL has no origin parameter.
            if (originPos == null) {
                originPos = this.pendingPosition;
            }
            if (originPos != null) {
                originGeo = "&origin=" + originPos.getLatitude() + "," + originPos.getLongitude();
            }

            // Destination.
            GeoPoint destinationPos = waypoints.get(0);
            destinationGeo =
                "&destination=" + destinationPos
                    .getLatitude() + "," + destinationPos.getLongitude();

            // Waypoints.
            int waypointCount = waypoints.size() > 1 ? waypoints.size() : 0;
            // A single waypoint means only a destination is sent. With more, a "|" separates them,
            // and none follows the last one.
            waypointsGeo = waypointCount > 0 ? "&waypoints=" : "";
            for (int i = 1; i < waypoints.size(); ++i) {
                GeoPoint waypointPos = waypoints.get(i);
                waypointsGeo +=
                    waypointPos.getLatitude() + "," + waypointPos
                        .getLongitude() + (i < waypointCount - 1 ? "|" : "");
            }

            String mapsUri =
                "https://www.google.com/maps/dir/?api=1" + originGeo + destinationGeo + waypointsGeo;

            AppUtils.showLongToast(AppUtils.getStringRes(Strings.show_route_in_google_maps));

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUri));
            AppUtils.getContext().startActivity(intent);
        }
        else {
            AppUtils.showLongToast(AppUtils.getStringRes(Strings.no_route_found));
        }
    }

    /** A new start position: the sensor's positioning run starts from it. */
    @Override
    protected void onNewStartPosition(GeoPoint startPosition) {
        // Runs the task on the calling thread instead of starting a new one.
        new StartSensorTask(this, startPosition).run();
    }

    @Override
    public void onPositioningReset() {
        // Clearing the route drops the start, latest and pending positions and the sensor track,
        // then redraws.
        resetRoute();
    }

    /** Ends the map screen, as back does. */
    public void quitApp() {
        closeActivity();
    }

    /** The geo point at UTM easting x and northing y in the zone of the current mapping. */
    public GeoPoint getAnyMap(double x, double y) {
        // The local origin is converted to global coordinates only to read its zone. x and y are
        // used unchanged.
        GeoPoint origin = CommRegistry.getMapping().toGlobal(new Vector3D(0, 0, 0));
        return new GeoPoint(x, y, origin.getZone(), origin.getZoneNumber());
    }
}
