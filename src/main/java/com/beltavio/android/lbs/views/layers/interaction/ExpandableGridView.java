/*
 * A GridView that can grow to its full height for use inside a ScrollView, and that can ask to
 * have one item scrolled on screen. Both setters request a layout. onMeasure honours expanded;
 * onLayout then finds the target child after the children are placed and asks the parents to bring
 * it into view, once.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A grid that, when expanded, is as high as all its rows, so that it can lie in a ScrollView, and
 * that can bring one item into view at its next layout.
 */
public class ExpandableGridView extends GridView {

    private boolean expanded = false;
    /**
     * An adapter position, or -1 when no item is waiting to be shown.
     */
    private int nextScrollTargetItem = -1;

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    /**
     * The item that the scroll view around the grid shows after the grid's next layout.
     */
    public void setNextScrollTargetItem(int position) {
        nextScrollTargetItem = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // the largest height a measure spec can carry: all rows are laid out
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            // The view must already have layout params. Writing the measured height into them
            // makes the parent give the grid its full height.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // getChildAt takes an index among the children on screen, not an adapter position. For a
        // target at position 12 with the first visible at 8, that is child 4. A target that is not
        // on screen gives null and stays set for the next layout.
        View target = nextScrollTargetItem >= 0 ? getChildAt(nextScrollTargetItem - getFirstVisiblePosition()) : null;
        if (target != null) {
            // Cleared before the request, so later layouts do not scroll to the same item again.
            nextScrollTargetItem = -1;
            // The rectangle is in the child's own coordinates and covers all of it.
            target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()));
        }
    }
}
