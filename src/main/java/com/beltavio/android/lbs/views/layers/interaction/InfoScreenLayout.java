/*
 * Builds a white vertical panel with a large title, a description and a route button, all filled
 * from one ObjectOfInterest by setContentVisible. The last non-null object passed in is kept in
 * shown, and the route button acts on it, so setContentVisible with an object must come before a
 * press of that button. A press hides the panel through the parent, which must be both an
 * LbsViewController and a ViewGroup. It then hands a route to just that object to every
 * FilterMenuBar among the parent's children.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.Collections;

/**
 * Shows the name and description of one object over the map, and the route to it.
 */
public class InfoScreenLayout extends LinearLayout {
    private final TextView title;
    private final TextView text;
    private final Button routeTo;
    private ObjectOfInterest shown;
    private boolean contentVisible;

    public InfoScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the panel are consumed here instead of passing to the views
        // beneath it.
        setClickable(true);
        title = new TextView(context);
        title.setTextSize(22);
        addView(title);
        text = new TextView(context);
        addView(text);
        routeTo = new Button(context);
        routeTo.setText(R.string.route_to);
        routeTo.setOnClickListener(v -> {
            ((LbsViewController) getParent()).setInfoScreenVisibility(false);
            ViewGroup parent = (ViewGroup) getParent();
            // Every child of the parent is scanned, so each FilterMenuBar found gets the route;
            // with none, the press only hides the panel.
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof FilterMenuBar) {
                    ((FilterMenuBar) parent.getChildAt(i)).route(shown.getName(), Collections.singletonList(shown), false);
                }
            }
        });
        addView(routeTo);
    }

    /** Shows or hides the screen, with the object's details if one is given. */
    public void setContentVisible(boolean visible, ObjectOfInterest object) {
        // A null object changes only the visibility, leaving the previous object's texts and route
        // target in place.
        if (object != null) {
            shown = object;
            title.setText(object.getName());
            text.setText(object.getDescription());
            // The route button is hidden for an object without a position, so no route can be
            // asked for to a point it lacks.
            routeTo.setVisibility(object.getPosition() != null ? VISIBLE : GONE);
        }
        contentVisible = visible;
        setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isContentVisible() {
        return contentVisible;
    }

    /** The screen shows one object and no list, so there is nothing to refresh. */
    public void setListContentHasChanged(boolean changed) {
    }

    /** The screen has no inner page to go back from: the press is left to the caller. */
    public boolean handleBackPress() {
        return false;
    }
}
