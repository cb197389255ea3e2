/*
 * Holds the map content as volatile fields in map units, converted from geo points through the
 * plan's local-to-global matrix. onDraw draws this content under the transform built from centre,
 * zoom and rotation, and Layer children then draw on the same canvas in dispatchDraw. Each touch
 * goes first to the pinch and gesture detectors, which move the view, and then to the
 * TouchListeners as map points. The first picture or floor plan to arrive fits the view, and it
 * keeps doing so after each resetContent. Layer visibility lives in the BaseLayer constants, which
 * setupViews snapshots for restoreLayers.
 */
package com.beltavio.android.backend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.PolygonPath;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.res.Colors;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a screen. It draws, in map units (the plan's local metres), the georeferenced
 * picture, the floor plan of the shown floor, the route (on the shown floor, or on all floors as
 * SHOW_ROUTE_ON_ALL_FLOORS says), the position with its heading and track, and the start-point
 * suggestion, under a view that the user pans and pinches; it tells its TouchListeners the gestures
 * in map units. Its child views are the layers above the map; those that are {@link Layer}s draw
 * on the map's canvas.
 * <p>
 * The view is given by the map point at its centre, its width in map units (the zoom: larger is
 * farther out) and the rotation of the content in degrees, clockwise on the screen; north (local y)
 * points up at rotation 0.
 */
public class MapLayout extends RelativeLayout {
    private static final String TAG = MapLayout.class.getSimpleName();

    /** The map's own layers, drawn while active. */
    public enum BaseLayer implements ToggleListener {
        IMAGE_LAYER, PLAN_LAYER, ROUTING_LAYER, POSITION_LAYER, TOUCH_FEEDBACK_LAYER, MAP_BUTTONS_LAYER,
        ROTATION_LAYER, STATUS_BAR_LAYER, SENSOR_CONDITION_SELECTION_LAYER, SPLASH_SCREEN_UI_LAYOUT_LAYER;

        /**
         * Each constant is one object for the whole process, so this flag is shared by every
         * MapLayout; all layers start active.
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

    protected SplashScreenLayout splashScreen;
    /** The layers of the screen as set up, with their flags then: the state restoreLayers goes back to. */
    protected ToggleListener[] savedLayers;
    /**
     * Parallel to savedLayers: entry i is the active flag of layer i when setupViews ran.
     */
    protected boolean[] savedLayerFlags;

    /**
     * Copy-on-write, so a listener may attach or detach during a callback without breaking the
     * iteration in progress.
     */
    private final List<TouchListener> touchListeners = new CopyOnWriteArrayList<TouchListener>();
    private GestureDetector gestures;
    private ScaleGestureDetector pinch;
    /**
     * Set by the first onScroll of a gesture and cleared on finger up, so onDragStart and
     * onDragEnd come once per drag.
     */
    private boolean dragging;
    private PopupView popup;

    /**
     * A zoom of 100 means the view spans 100 map units across until content is fitted or the user
     * zooms.
     */
    private volatile double centerX, centerY, zoom = 100, rotation;
    /**
     * True once showMap has fitted content; while false the first picture or plan fits the view,
     * and resetContent clears it.
     */
    private boolean fitted;
    private Matrix3x3 localToGlobal;
    private String zone;
    private int zoneNumber;

    private volatile Bitmap picture;
    /**
     * Maps the picture's pixels to map units; guarded by its own lock because loadPicture sets it
     * from a task given to AppUtils.executeTask while onDraw reads it.
     */
    private final Matrix pictureMatrix = new Matrix();
    private volatile List<PolygonPath> floorPlan = new ArrayList<PolygonPath>();
    private volatile Floor floor;
    private volatile List<Vector3D> route;
    private volatile Vector2D position, heading, suggestion;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this flag is cleared, and the map itself is drawn in
        // onDraw.
        setWillNotDraw(false);
        // Runs from the constructor, so a subclass's setupLayers runs before that subclass's field
        // initializers.
        setupViews(false, context, attrs);
    }

    /** Makes (or with viewDestroy frees) the layer views and the gesture detectors. */
    protected void setupViews(boolean viewDestroy, Context context, AttributeSet attrs) {
        ToggleListener[] layers = setupLayers(viewDestroy, context, attrs);
        if (!viewDestroy) {
            Gestures g = new Gestures();
            gestures = new GestureDetector(context, g);
            pinch = new ScaleGestureDetector(context, g.scaling);
            // The snapshot of each layer's active flag is what restoreLayers later goes back to;
            // on destroy the detectors and the snapshot are kept.
            savedLayers = layers;
            savedLayerFlags = new boolean[layers.length];
            for (int i = 0; i < layers.length; i++) {
                savedLayerFlags[i] = layers[i].isActive();
            }
        }
    }

    /** Makes (or with viewDestroy removes) the layer views; returns the layers in drawing order. */
    protected ToggleListener[] setupLayers(boolean viewDestroy, Context context, AttributeSet attrs) {
        return BaseLayer.values();
    }

    public void release() {
        // Lets setupLayers remove its views, then drops all listeners and content.
        setupViews(true, getContext(), null);
        touchListeners.clear();
        resetContent();
    }

    public void addLayerView(View view, ToggleListener layer) {
        // The view is appended after the children already there, so it draws above them.
        addView(view);
    }

    public void removeLayerView(View view) {
        if (view != null) {
            removeView(view);
        }
    }

    public void showLayer(ToggleListener layer) {
        layer.onToggle(true);
        postInvalidate();
    }

    public void restoreLayers(ToggleListener[] layers, boolean[] flags) {
        // flags needs at least as many entries as layers; entry i of each belongs together, as in
        // savedLayers and savedLayerFlags.
        for (int i = 0; i < layers.length; i++) {
            layers[i].onToggle(flags[i]);
        }
        postInvalidate();
    }

    /** Shows the popup at the bottom edge in place of the one shown. */
    public void showPopup(PopupView view) {
        hidePopup();
        // addView throws if the view still has a parent, so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(view, params);
        popup = view;
    }

    public void hidePopup() {
        if (popup != null) {
            removeView(popup);
            popup = null;
        }
    }

    public boolean isPopupShown() {
        return popup != null;
    }

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void attach(TouchListener listener) {
        addTouchListener(listener);
    }

    public void detach(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /* ---------------------------------------------------------------- view */

    /** The transform from map units to the view's pixels. */
    public Matrix3x3 getTransformation() {
        // s is pixels per map unit; the matrix gives x' = c·x + n·y + tx and y' = n·x − c·y + ty,
        // the minus flipping y so north points up. Example: width 1000, height 800, zoom 100,
        // rotation 0, centre (50, 20): s is 10, the centre lands on pixel (500, 400) and the point
        // (50, 30) on (500, 300), 100 pixels above it. At rotation 90 a point north of the centre
        // lands to its right instead.
        double s = getWidth() / zoom;
        double c = Math.cos(Math.toRadians(rotation)) * s, n = Math.sin(Math.toRadians(rotation)) * s;
        return new Matrix3x3(c, n, getWidth() / 2.0 - c * centerX - n * centerY,
            n, -c, getHeight() / 2.0 - n * centerX + c * centerY, 0, 0, 1);
    }

    /** The map point at the view's pixel. */
    private Vector2D toMap(float px, float py) {
        // The inverse of getTransformation, with s now map units per pixel. Example with the view
        // above: pixel (500, 300) gives u 0, v −100 and s 0.1, so the map point (50, 30).
        double u = px - getWidth() / 2.0, v = py - getHeight() / 2.0, s = zoom / getWidth();
        double c = Math.cos(Math.toRadians(rotation)), n = Math.sin(Math.toRadians(rotation));
        return new Vector2D(centerX + (c * u + n * v) * s, centerY + (n * u - c * v) * s);
    }

    public int pixelsToMapUnits(int px) {
        // Example: 20 pixels at zoom 100 in a 1000 pixel wide view give 2 map units, rounded to
        // the nearest.
        return (int) Math.round(px * zoom / getWidth());
    }

    /** The view's width in map units. */
    public double getDrawScale() {
        return zoom;
    }

    public double getZoom() {
        return zoom;
    }

    public void zoomTo(double zoom, GeoPoint at) {
        this.zoom = zoom;
        // With no plan, or a null point, only the zoom changes and the centre stays.
        centerOn(at);
        postInvalidate();
    }

    public void centerOn(GeoPoint point) {
        Vector2D p = toLocal(point);
        if (p != null) {
            centerOn(p.x, p.y);
        }
    }

    public void setContentRotation(double degrees) {
        rotation = degrees;
        postInvalidate();
    }

    public void setScreenProperties(ScreenProperties properties) {
        // Of the properties only the rotation is applied.
        setContentRotation(properties.getRotation());
    }

    public void setCurrentScreen(ScreenHolder screen) {
        if (screen != null) {
            setScreenProperties(screen.getProperties());
        }
    }

    /** May be called on any thread. */
    public void setViewBackgroundColor(int color) {
        post(() -> setBackgroundColor(color));
    }

    /** Routing draws the route; showScreen draws the picture and the plan. */
    public void setRoutingOptions(boolean routingAllowed, boolean showScreen) {
        // These are the shared BaseLayer flags, so every map sees the change; nothing is redrawn
        // here.
        BaseLayer.ROUTING_LAYER.setActive(routingAllowed);
        BaseLayer.IMAGE_LAYER.setActive(showScreen);
        BaseLayer.PLAN_LAYER.setActive(showScreen);
    }

    /** The UTM zone of the plan's global coordinates. */
    public void setZoneInfo(String zone, int zoneNumber) {
        this.zone = zone;
        this.zoneNumber = zoneNumber;
    }

    /** The plan's transform from local metres to UTM metres. */
    public void setMatrixLocalToGlobalTranslationPlan(Matrix3x3 localToGlobal) {
        this.localToGlobal = localToGlobal;
    }

    /** The geo point of the map point; null before a plan is set. */
    public GeoPoint toGeoPoint(Vector2D mapPosition) {
        if (localToGlobal == null) {
            return null;
        }
        // applyTo is given a copy, so the caller's vector is not handed to it.
        Vector2D g = new Vector2D(mapPosition.x, mapPosition.y);
        localToGlobal.applyTo(g);
        return new GeoPoint(g.x, g.y, zone, zoneNumber);
    }

    /** The point in map units; null for null or before a plan is set. */
    private Vector2D toLocal(GeoPoint point) {
        if (point == null || localToGlobal == null) {
            return null;
        }
        // Inverts the affine transform by hand, reading m row-major with the translation in m[2]
        // and m[5]; the point's zone is not compared. Example: m = (2, 0, 100, 0, 2, 200): the
        // point (104, 210) gives dx 4, dy 10, det 4 and the map point (2, 5).
        double[] m = localToGlobal.m;
        double dx = point.getX() - m[2], dy = point.getY() - m[5], det = m[0] * m[4] - m[1] * m[3];
        return new Vector2D((m[4] * dx - m[1] * dy) / det, (m[0] * dy - m[3] * dx) / det);
    }

    /* ------------------------------------------------------------- content */

    /** Clears the content and the view before another location is shown. */
    public void resetContent() {
        picture = null;
        floorPlan = new ArrayList<PolygonPath>();
        floor = null;
        route = null;
        position = heading = suggestion = null;
        // Clearing fitted lets the next picture or floor fit the view; centre, zoom, rotation and
        // the plan's matrix are kept.
        fitted = false;
        postInvalidate();
    }

    /** Shows the picture at its place on the earth; null clears it. */
    public void showPicture(Picture p) {
        // Cleared first, so a picture that cannot be placed leaves none shown.
        picture = null;
        if (p != null && p.getData() == null && CommRegistry.getDatabase() != null) {
            // Missing data is asked of the database before the checks below read it.
            CommRegistry.getDatabase().loadPictureData(p);
        }
        GeoPoint c = p == null ? null : p.getPosition();
        if (c != null && p.getData() != null && p.getWidth() != null && p.getHeight() != null && localToGlobal != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(p.getData(), 0, p.getData().length);
            // Corners are built in global coordinates around the picture's centre, with half width
            // w and half height h turned by r, then brought to map units by toLocal. Example:
            // rotation 0, w 10, h 5 give (cx − 10, cy + 5), (cx + 10, cy + 5) and (cx − 10, cy −
            // 5).
            double r = Math.toRadians(p.getRotation()), w = p.getWidth() / 2, h = p.getHeight() / 2;
            // the corners top left, top right and bottom left, turned counter-clockwise from north
            float[] corners = new float[6];
            int i = 0;
            for (double[] k : new double[][] {{-w, h}, {w, h}, {-w, -h}}) {
                Vector2D l = toLocal(new GeoPoint(c.getX() + k[0] * Math.cos(r) - k[1] * Math.sin(r),
                    c.getY() + k[0] * Math.sin(r) + k[1] * Math.cos(r), c.getZone(), c.getZoneNumber()));
                corners[i++] = (float) l.x;
                corners[i++] = (float) l.y;
            }
            showBitmap(bmp, corners);
        }
        postInvalidate();
    }

    /** Shows the image at the url in place of the picture, over the area now in view. */
    public void loadPicture(final String url) {
        // The corners are taken from the view now, on the calling thread, so the image covers what
        // was in view when asked, not when it arrives.
        final float[] corners = new float[6];
        int i = 0;
        for (float[] k : new float[][] {{0, 0}, {getWidth(), 0}, {0, getHeight()}}) {
            Vector2D l = toMap(k[0], k[1]);
            corners[i++] = (float) l.x;
            corners[i++] = (float) l.y;
        }
        // Download and decoding run in the task; a failure is only logged and the shown picture
        // stays.
        AppUtils.executeTask(() -> {
            try (InputStream in = new URL(url).openStream()) {
                showBitmap(BitmapFactory.decodeStream(in), corners);
                postInvalidate();
            } catch (Exception e) {
                Log.e(TAG, "could not load the picture " + url, e);
            }
        });
    }

    /** Shows the bitmap with its top left, top right and bottom left corners at the map points. */
    private void showBitmap(Bitmap bmp, float[] corners) {
        // A null bitmap, as a failed decode gives, changes nothing.
        if (bmp != null) {
            float w = bmp.getWidth(), h = bmp.getHeight();
            synchronized (pictureMatrix) {
                // An affine map sending pixel (0, 0) to the first corner, (w, 0) to the second and
                // (0, h) to the third. Example: a 200 × 100 bitmap with corners (0, 50), (100,
                // 50), (0, 0) gives scale 0.5 across, −0.5 down and offset (0, 50), turning the
                // image's downward y into the map's upward y.
                pictureMatrix.setValues(new float[] {(corners[2] - corners[0]) / w, (corners[4] - corners[0]) / h, corners[0],
                    (corners[3] - corners[1]) / w, (corners[5] - corners[1]) / h, corners[1], 0, 0, 1});
            }
            // Set before showMap, which fits the view to this picture.
            picture = bmp;
            if (!fitted) {
                showMap();
            }
        }
    }

    /** Shows the areas of the floor; null clears the plan. */
    public void showFloor(Floor floor) {
        List<PolygonPath> plan = new ArrayList<PolygonPath>();
        if (floor != null) {
            for (Area area : floor.getAreas()) {
                // Areas without an outline are left out of the plan.
                if (area.getOutline() != null) {
                    plan.add(new PolygonPath(area.getOutline(), 1));
                }
            }
        }
        floorPlan = plan;
        this.floor = floor;
        // A picture takes precedence for fitting, so the plan fits the view only when no picture
        // is shown and nothing was fitted yet.
        if (!fitted && picture == null) {
            showMap();
        }
        postInvalidate();
    }

    /** Fits the picture, or else the plan, into the view. */
    public void showMap() {
        RectF bounds = new RectF();
        Bitmap bmp = picture;
        // mapRect gives the axis-aligned bounds of the placed picture, rotated or not.
        if (bmp != null) {
            bounds.set(0, 0, bmp.getWidth(), bmp.getHeight());
            synchronized (pictureMatrix) {
                pictureMatrix.mapRect(bounds);
            }
        } else {
            for (PolygonPath area : floorPlan) {
                RectF r = new RectF();
                area.computeBounds(r, true);
                bounds.union(r);
            }
        }
        // Empty bounds leave the view and fitted unchanged, so later content can still fit.
        // Example: bounds 0..80 by 0..40 give centre (40, 20) and zoom 80, the larger side, so the
        // content's width fits across the view.
        if (bounds.width() > 0 && bounds.height() > 0) {
            centerX = bounds.centerX();
            centerY = bounds.centerY();
            zoom = Math.max(bounds.width(), bounds.height());
            fitted = true;
        }
        postInvalidate();
    }

    /** Shows the position, with a heading towards the directed point if given. */
    public void showPosition(GeoPoint pos, GeoPoint directedPoint) {
        // toLocal gives null for a null point or before a plan is set; without a heading no
        // direction line is drawn.
        position = toLocal(pos);
        heading = toLocal(directedPoint);
        postInvalidate();
    }

    public void clearPosition() {
        position = heading = null;
        postInvalidate();
    }

    /** Marks the point as the suggested start point; null clears it. */
    public void setSensorConditionPointSuggestion(GeoPoint point) {
        suggestion = toLocal(point);
        postInvalidate();
    }

    /** Shows the route's points as a line; name and destinations are not drawn. */
    public void setRoute(String name, List<GeoPoint> destinations, Path path) {
        List<Vector3D> points = new ArrayList<Vector3D>();
        // A null path sets the route to an empty list rather than null.
        for (PathPoint p : path != null ? path.getPathPoints() : new ArrayList<PathPoint>()) {
            points.add(new Vector3D(p.getX(), p.getY(), p.getZ()));
        }
        route = points;
        postInvalidate();
    }

    public void centerOnRouteStart() {
        // Read once into a local, since route may be replaced meanwhile.
        List<Vector3D> r = route;
        if (r != null && !r.isEmpty()) {
            centerOn(r.get(0).x, r.get(0).y);
        }
    }

    public void centerOnRouteEnd() {
        List<Vector3D> r = route;
        if (r != null && !r.isEmpty()) {
            centerOn(r.get(r.size() - 1).x, r.get(r.size() - 1).y);
        }
    }

    /** Centres on the position shown, once the menu that asked for it has closed. */
    public void showMyPositionWithDelay() {
        // The position is read when the delayed action runs, 300 ms later, not when it is posted.
        postDelayed(() -> {
            Vector2D p = position;
            if (p != null) {
                centerOn(p.x, p.y);
            }
        }, 300);
    }

    private void centerOn(double x, double y) {
        centerX = x;
        centerY = y;
        postInvalidate();
    }

    /** Whether the height lies on the floor shown: no floor of its building lies nearer. */
    private static boolean isOnShownFloor(Floor shown, double z) {
        // Ties keep the shown floor, since only a strictly nearer floor rejects the height.
        // Example: floors at 0, 3.5 and 7 with 3.5 shown: z 5 stays on it (1.5 against 2), z 5.5
        // goes to 7 (1.5 against 2).
        for (Floor f : shown.getParent().getFloors()) {
            if (Math.abs(f.getElevation() - z) < Math.abs(shown.getElevation() - z)) {
                return false;
            }
        }
        return true;
    }

    public void clearRoute() {
        route = null;
        postInvalidate();
    }

    /** The sensor track to draw, as geo points; none here. */
    protected List<GeoPoint> getTrack() {
        return null;
    }

    /* ------------------------------------------------------------- drawing */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0 and the transform would divide by it.
        if (getWidth() == 0) {
            return;
        }
        canvas.save();
        // From here on everything is drawn in map units.
        canvas.concat(MatrixUtils.toAndroidMatrix(getTransformation()));
        // px is one pixel in map units, so strokes and radii given in px keep their screen size at
        // any zoom: zoom 100 in a 1000 pixel view gives px 0.1 and a stroke 2 pixels wide.
        float px = (float) (zoom / getWidth());
        paint.setStrokeWidth(2 * px);
        Bitmap bmp = picture;
        if (bmp != null && BaseLayer.IMAGE_LAYER.isActive()) {
            // Under the matrix lock, as loadPicture may set it from its task.
            synchronized (pictureMatrix) {
                canvas.drawBitmap(bmp, pictureMatrix, null);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF424242);
        if (BaseLayer.PLAN_LAYER.isActive()) {
            for (PolygonPath area : floorPlan) {
                canvas.drawPath(area, paint);
            }
        }
        paint.setColor(AppUtils.getColorRes(Colors.route_track_color));
        List<Vector3D> r = route;
        Floor shown = floor;
        if (r != null && BaseLayer.ROUTING_LAYER.isActive()) {
            // With no floor shown, or with the preference set, the whole route is one line.
            boolean allFloors = shown == null
                || AppUtils.getPreferences().getBoolean(Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
            // the runs of points on the floor shown
            List<Vector2D> run = new ArrayList<Vector2D>();
            for (Vector3D v : r) {
                if (allFloors || isOnShownFloor(shown, v.z)) {
                    run.add(new Vector2D(v.x, v.y));
                } else {
                    // A point off the shown floor ends the run, so no segment joins points across
                    // a floor change.
                    drawLine(canvas, run);
                    run.clear();
                }
            }
            drawLine(canvas, run);
        }
        paint.setColor(AppUtils.getColorRes(Colors.app_color_primary));
        Vector2D p = position, h = heading, s = suggestion;
        if (BaseLayer.POSITION_LAYER.isActive()) {
            List<GeoPoint> track = getTrack();
            if (track != null) {
                List<Vector2D> points = new ArrayList<Vector2D>();
                // Iterates a copy, so the loop runs over a snapshot of the activity's list.
                for (GeoPoint g : new ArrayList<GeoPoint>(track)) {
                    points.add(toLocal(g));
                }
                drawLine(canvas, points);
            }
            // The heading is a line from the position to the directed point.
            if (p != null && h != null) {
                canvas.drawLine((float) p.x, (float) p.y, (float) h.x, (float) h.y, paint);
            }
            if (p != null) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle((float) p.x, (float) p.y, 8 * px, paint);
            }
        }
        if (s != null && BaseLayer.SENSOR_CONDITION_SELECTION_LAYER.isActive()) {
            // The style is set again because the position dot left it at FILL.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((float) s.x, (float) s.y, 14 * px, paint);
        }
        canvas.restore();
    }

    private void drawLine(Canvas canvas, List<Vector2D> points) {
        // At least two points are needed, and a null first point, which toLocal gives before a
        // plan is set, skips the line.
        if (points != null && points.size() > 1 && points.get(0) != null) {
            android.graphics.Path line = new android.graphics.Path();
            line.moveTo((float) points.get(0).x, (float) points.get(0).y);
            for (Vector2D v : points.subList(1, points.size())) {
                line.lineTo((float) v.x, (float) v.y);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
        }
    }

    /** Lets the layer views draw on the map's canvas, then draws the child views. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Layers draw after onDraw has restored the canvas, so they get view pixels, not map
        // units; each draws between save and restoreToCount so its changes to the canvas stay its
        // own. The child views are drawn afterwards, above them.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Layer && ((Layer) getChildAt(i)).isLayerVisible()) {
                int saved = canvas.save();
                ((Layer) getChildAt(i)).drawLayer(canvas);
                canvas.restoreToCount(saved);
            }
        }
        super.dispatchDraw(canvas);
    }

    /* ------------------------------------------------------------ gestures */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Press start and release go to listeners here; the other gestures come from Gestures.
        Vector2D at = toMap(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (TouchListener l : touchListeners) {
                l.onPressStart(at);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            for (TouchListener l : touchListeners) {
                // A drag that onScroll started ends before the release is reported.
                if (dragging) {
                    l.onDragEnd(at);
                }
                l.onRelease(at);
            }
            dragging = false;
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /** Pans with one finger and zooms with two, keeping the map point under the fingers. */
    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        final ScaleGestureDetector.SimpleOnScaleGestureListener scaling = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The focus is turned into a map point before and after the zoom changes, and the
                // centre moves by the difference. A scale factor of 2 turns zoom 100 into 50,
                // twice as close.
                Vector2D before = toMap(detector.getFocusX(), detector.getFocusY());
                zoom /= detector.getScaleFactor();
                moveBy(before, toMap(detector.getFocusX(), detector.getFocusY()));
                return true;
            }
        };

        private void moveBy(Vector2D from, Vector2D to) {
            // Moving the centre by from − to makes the pixel that showed to show from.
            centerX += from.x - to.x;
            centerY += from.y - to.y;
            postInvalidate();
        }

        @Override
        public void onShowPress(MotionEvent e) {
            for (TouchListener l : touchListeners) {
                l.onPressHold(toMap(e.getX(), e.getY()));
            }
        }

        /** The finger still rests there: a hold, then the long press. */
        @Override
        public void onLongPress(MotionEvent e) {
            for (TouchListener l : touchListeners) {
                // onPressHold is sent here too, as in onShowPress, followed by onLongPress.
                l.onPressHold(toMap(e.getX(), e.getY()));
                l.onLongPress(toMap(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (TouchListener l : touchListeners) {
                l.onDoubleTap(toMap(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
            if (!dragging) {
                dragging = true;
                for (TouchListener l : touchListeners) {
                    // dx and dy are the distance from the last position to this one, so e plus
                    // them is where the finger was; the drag starts there.
                    l.onDragStart(toMap(e.getX() + dx, e.getY() + dy));
                }
            }
            // The map point that was under the finger moves to where the finger is now, so the map
            // follows it.
            moveBy(toMap(e.getX() + dx, e.getY() + dy), toMap(e.getX(), e.getY()));
            for (TouchListener l : touchListeners) {
                l.onDragMove(toMap(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent e, float vx, float vy) {
            // Only the end point goes out; the map does not keep moving after a fling.
            for (TouchListener l : touchListeners) {
                l.onFling(toMap(e.getX(), e.getY()));
            }
            return true;
        }
    }
}
