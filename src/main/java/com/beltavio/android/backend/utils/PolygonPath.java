/*
 * Builds an Android Path from model points multiplied by a scale factor, and keeps the unscaled
 * points for hit testing and transforms. loadPoints is the one place that rebuilds the path, the
 * min/max extents, the center, and the width, height and area; the constructors, setPoints and
 * applyTransform all go through it. getBounds caches a BoundingBox that setPoints clears, and
 * contains tests against the stored model points rather than the scaled path.
 */
package com.beltavio.android.backend.utils;

import android.graphics.Path;
import android.graphics.RectF;

import at.ixdavan.bauinf.i14y.PolygonShape;
import at.ixdavan.bauinf.utils.BoundingBox;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;

/**
 * Polygon path that has its nodes already converted to screen coordinates so it can be scaled
 * and moved with the canvas.
 */
public class PolygonPath extends Path implements PolygonShape {

    private double scale = 1d ;
    private List<? extends Vector2D> points = null;
    private float minX, minY, maxX, maxY, centerX = 0, centerY = 0;

    private BoundingBox bounds = null;
    private float area;
    private float height;
    private float width;

    public PolygonPath() { // needed by the interface to create new objects
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
    }

    public PolygonPath(List<? extends Vector2D> points, double scale) {
        this.scale = scale;
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        loadPoints(points);
    }

    public PolygonPath(Polygon polygon, double scale) {
        this(polygon.getPoints(), scale);
    }

    /**
     * Consecutive equal points are skipped so they add no zero-length segments; the first kept
     * point starts the path with moveTo, later ones add lines, and close joins back to the start.
     * For a null or empty list the path stays empty and the extents are not reset, so after
     * setPoints they keep the previous list's values.
     */
    private void loadPoints(List<? extends Vector2D> polygonPoints) {
         // also recalculate bounds
        if (polygonPoints != null && polygonPoints.size() > 0) {
            final float[] screen = new float[2];
            boolean first = true;
            Vector2D lastPoint = null;
            minX = Float.MAX_VALUE;
            minY = Float.MAX_VALUE;
            maxX = -Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;

            for (Vector2D point : polygonPoints) {
                if (!point.equals(lastPoint)) {
                    toScreenCoords(screen, point);
                    minX = Math.min(screen[0], minX);
                    minY = Math.min(screen[1], minY);
                    maxX = Math.max(screen[0], maxX);
                    maxY = Math.max(screen[1], maxY);
                    if (first) {
                        super.moveTo(screen[0], screen[1]);
                        first = false;
                    } else
                        super.lineTo(screen[0], screen[1]);
                    lastPoint = point;
                }
            }
            centerX = (maxX+minX)/2;
            centerY = (maxY+minY)/2;

            // A single point gives a path with no extent, so the cached bounds are preset to a 1
            // by 1 box at that point.
            if (polygonPoints.size() == 1) {
                bounds = new BoundingBox(minX, minY, 1.0, 1.0);
            }

            super.close();
        }
        points = polygonPoints;
        RectF tmp = new RectF();
        super.computeBounds(tmp, true);
        this.width = tmp.width();
        this.height = tmp.height();
        // Area is the width times the height of the path's bounding rectangle, not the polygon's
        // own area: the triangle (0,0), (2,0), (0,2) at scale 1 gives 4.
        area = width * height;
    }

    /**
     * Example: with scale 2 the point (1, 3) maps to (2, 6); dst must hold at least two floats.
     */
    public void toScreenCoords(float[] dst, Vector2D src) {
        dst[0] = (float)src.x * (float)scale;
        dst[1] = (float)src.y * (float)scale;
    }

    public void scale(Vector3D dst, Vector3D src) {
        dst.x = src.x * scale;
        dst.y = src.y * scale;
    }

    public double getScale() {
        return scale;
    }

    public float getMinX() { return minX; }

    public float getMinY() { return minY; }

    public float getMaxX() { return maxX; }

    public float getMaxY() { return maxY; }

    public float getCenterX() { return centerX; }

    public float getCenterY() { return centerY; }

    @Override
    public PolygonShape createEmpty() {
        return new PolygonPath();
    }

    /**
     * The new shape inherits this path's scale, whereas createEmpty starts at scale 1.
     */
    @Override
    public PolygonShape create(List<? extends Vector2D> points) {
        return new PolygonPath(points, scale);
    }

    @Override
    public List<Vector2D> getPoints() {
        return (List<Vector2D>) points;
    }

    @Override
    public void setPoints(List<? extends Vector2D> points) {
        reset();
        bounds = null;
        loadPoints(points);
    }

    @Override
    public BoundingBox getBounds() {
        // Computed once and cached until setPoints (or applyTransform) changes the points.
        if (bounds == null) {
            RectF tmp = new RectF();
            super.computeBounds(tmp, true);
            bounds = new BoundingBox(tmp.left, tmp.top, tmp.width(), tmp.height());
        }
        return bounds;
    }

    @Override
    public boolean contains(double x, double y) {
        // check for point-in-polygon (even-odd rule)
        int j = points.size()-1 ;
        boolean oddNodes = false;

        // Each edge from point j to point i that straddles the horizontal line through y flips the
        // result when its crossing lies right of x. Example: for the square (0,0), (2,0), (2,2),
        // (0,2) and the point (1,1), only the edges at x=0 and x=2 straddle, and only the crossing
        // at 2 lies right of 1, so a single flip gives true.
        for (int i = 0; i < points.size(); i++) {
            if ((points.get(i).y > y) != (points.get(j).y > y)) {
                double offset = (points.get(j).x - points.get(i).x) * (y - points.get(i).y)
                        / (points.get(j).y - points.get(i).y);
                if (x < points.get(i).x + offset) {
                    oddNodes = !oddNodes;
                }
            }
            j=i;
        }
        return oddNodes;
    }

    /**
     * The points are changed in place and then reloaded, so the caller's list, which getPoints
     * also returns, sees the new coordinates.
     */
    @Override
    public void applyTransform(Matrix3x3 tf) {
        for (Vector2D v : points) {
            tf.applyTo(v);
        }
        setPoints(points);
    }

    public float getArea() {
        return area;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
