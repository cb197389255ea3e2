/*
 * Draws as a transparent overlay inside a MapLayout. setPOIs joins four lists into one new list
 * and swaps it in, which may happen on any thread, then asks for a redraw. onDraw maps each POI's
 * x and y through the parent's map transformation and draws a dot with the name beside it.
 */
package com.beltavio.android.lbs.views.layers.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.MapLayout;
import com.beltavio.android.lbs.poi.PoiItem;
import com.beltavio.android.lbs.views.Layer;
import com.beltavio.android.res.Colors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws the POIs with their names at their places on the map it lies on.
 */
public class POILayer extends View {
    /**
     * Replaced as a whole and never changed in place, so onDraw loops over a list that no other
     * thread alters.
     */
    private volatile List<PoiItem> pois = new ArrayList<PoiItem>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public POILayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(AppUtils.getColorRes(Colors.app_color_primary));
        paint.setTextSize(AppUtils.dpToPx(12));
    }

    public boolean hasPOIs() {
        return !pois.isEmpty();
    }

    /** The POIs to show, of all four lists; it may be called on any thread. */
    public void setPOIs(List<PoiItem> rest, List<PoiItem> building, List<PoiItem> room, List<PoiItem> userSearch) {
        // The order is rest, building, room, then user search. A POI found in two lists is drawn
        // twice.
        List<PoiItem> all = new ArrayList<PoiItem>();
        for (List<PoiItem> list : Arrays.asList(rest, building, room, userSearch)) {
            if (list != null) {
                all.addAll(list);
            }
        }
        pois = all;
        // postInvalidate works off the UI thread, and the redraw then reads the new list.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outside a MapLayout there is no transformation to use, and with POI_LAYER off nothing is
        // drawn.
        if (!(getParent() instanceof MapLayout) || !Layer.POI_LAYER.isActive()) {
            return;
        }
        float r = AppUtils.dpToPx(5);
        for (PoiItem item : pois) {
            Vector3D p = item.getPoi().getPosition();
            if (p != null) {
                // Only x and y are placed on the map; height is ignored.
                Vector2D at = new Vector2D(p.x, p.y);
                ((MapLayout) getParent()).getTransformation().applyTo(at);
                // applyTo has changed at in place to the point drawn on the canvas.
                canvas.drawCircle((float) at.x, (float) at.y, r, paint);
                // The text starts 2r to the right of the dot's centre, with its baseline r below.
                // With r at 5dp that is 10dp right and 5dp down.
                canvas.drawText(item.getPoi().getName(), (float) at.x + 2 * r, (float) at.y + r, paint);
            }
        }
    }
}
