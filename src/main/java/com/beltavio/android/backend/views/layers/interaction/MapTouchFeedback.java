/*
 * Draws a translucent circle on the map where the user presses, as feedback for touch input. The
 * first drawLayer call fetches the view controller and registers this view as its touch listener;
 * before that, showAt and scaleBy do nothing. Press callbacks store the touch point and set the
 * active flag, and delayed runnables clear the flag again. Each change asks the controller to
 * redraw, and drawLayer then paints a filled circle plus an outline whose radius is multiplied by
 * scale.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.res.Colors;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.MatrixUtils;
import com.beltavio.android.backend.views.TouchListener;
import com.beltavio.android.backend.views.layers.Layer;

public class MapTouchFeedback extends View implements TouchListener, Layer {
    private BELTAVIONavigationActivity activity = null;
    BELTAVIONavigationViewController controller = null;
    private boolean visible = true;
    private Paint fillPaint = null;
    private Paint strokePaint = null;
    boolean active = false;
    /**
     * Milliseconds before the circle is hidden after a hold or a release.
     */
    private int feedbackDelay = 200;
    /**
     * showDelayed divides this by 50, which gives a 1 ms delay.
     */
    private int pressDelayMs = 50;
    private int feedbackAlpha = 120;
    /**
     * Outline width per unit of the controller's draw scale.
     */
    private final float strokeWidthFactor = 0.005f;
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Outline radius multiplier that a long press sets.
     */
    private final float maxScale = 3f;
    float scale = 0;

    public MapTouchFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BELTAVIONavigationActivity) context;

        initPaints();

        setWillNotDraw(true);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(AppUtils.getColorRes(Colors.app_color_transparent_primary));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(feedbackAlpha);

        strokePaint = new Paint();
        strokePaint.setColor(AppUtils.getColorRes(Colors.app_color_transparent_primary));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setAlpha(feedbackAlpha);
    }

    /**
     * draw touch feedback circles
     */
    @Override
    public void drawLayer(Canvas canvas) {
        // The controller is taken from the activity on the first draw, and this view is added as
        // its touch listener.
        if (controller == null) {
            controller = activity.getViewController();
            controller.addTouchListener(this);
        }
        if (active) {
            // Touch points are kept in map coordinates, so the canvas is given the controller's
            // map transformation.
            canvas.setMatrix(MatrixUtils.toAndroidMatrix(controller.getTransformation()));

            // A 35 dp touch size is converted to pixels and then to map units, to match the
            // transformed canvas.
            int diameterPx = controller.pixelsToMapUnits(AppUtils.dpToPx(35));
            float radius = (float) diameterPx / 2;
            canvas.drawCircle(centerX, centerY, radius, fillPaint);

            // For example, a draw scale of 200 gives a stroke width of 1.0.
            float strokeWidth = strokeWidthFactor * (float) controller.getDrawScale();
            strokePaint.setStrokeWidth(strokeWidth);
            // The outline radius is the fill radius times scale. It is three times the fill radius
            // after a long press, and 0 while scale is still 0.
            canvas.drawCircle(centerX, centerY, radius * scale, strokePaint);
        }
    }

    /**
     * reflect changes in view
     */
    private void showAt(Vector2D location) {
        // Does nothing until drawLayer has set the controller.
        if (controller != null) {
            centerX = (float) location.x;
            centerY = (float) location.y;
            active = true;
            postInvalidate();
            controller.postInvalidate();
        }
    }

    /**
     * hide view (possibly with delay)
     */
    private void scheduleHide(int delay) {
        // Clears the flag and redraws the map without the circle.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                active = false;
                controller.postInvalidate();
            }
        }, delay);
    }

    /**
     * show component delayed
     */
    final void showDelayed(Vector2D location) {
        // pressDelayMs / 50 is 50 / 50 = 1, so the runnable is posted with a 1 ms delay.
        final int delay = pressDelayMs / 50;
        // Re-shows only when feedback is already active, for example after onPressStart.
        if (active) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAt(location);
                }
            }, delay);
        }
    }

    /**
     * scale by given factor
     */
    private void scaleBy(float factor) {
        // Multiplies the current outline scale. It is a no-op before the controller is set.
        if (controller != null) {
            scale *= factor;
            postInvalidate();
            controller.postInvalidate();
        }
    }

    @Override
    public boolean setLayerVisible(boolean enable) {
        // Only records the flag. Neither the view's visibility nor drawLayer reads it.
        visible = enable;

        return enable;
    }

    @Override
    public boolean isLayerVisible() {
        return visible;
    }

    @Override
    public void onPressStart(Vector2D point) {
        showAt(point);
    }

    @Override
    public void onPressHold(Vector2D point) {
        // Shows the circle, then hides it after feedbackDelay (200 ms).
        showAt(point);
        scheduleHide(feedbackDelay);
    }

    @Override
    public void onLongPress(Vector2D point) {
        // Enlarges the outline to three times the fill radius before showing it again.
        scale = maxScale;
        showDelayed(point);
    }

    @Override
    public void onDragStart(Vector2D point) {

    }

    @Override
    public void onDragEnd(final Vector2D point) {

    }

    @Override
    public void onRelease(Vector2D point) {
        // Hides only if feedback is showing, after feedbackDelay.
        if (active) {
            scheduleHide(feedbackDelay);
        }
    }
}
