/*
 * Provides a layer holding a single button that asks the activity to quit the app when tapped. The
 * constructor inflates the layout and binds the button once, and the view does no drawing of its
 * own.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beltavio.android.res.Ids;
import com.beltavio.android.res.Layouts;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.layers.Layer;

public class QuitAppButtonLayer extends LinearLayout implements Layer {
    BELTAVIONavigationActivity activity = null;

    private boolean visible = true;

    public QuitAppButtonLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an BELTAVIONavigationActivity, otherwise the cast throws.
        activity = (BELTAVIONavigationActivity) context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.quit_app_button, null));

        bindQuitButton();

        setWillNotDraw(true);
    }

    private void bindQuitButton() {
        // The click hands quitting over to the activity's quitApp.
        findViewById(Ids.buttonQuitApp).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.quitApp();
            }
        });
    }

    @Override
    public void drawLayer(Canvas canvas) {

    }

    @Override
    public boolean setLayerVisible(boolean active) {
        // Only stores the flag and leaves the view's own visibility as it is, so isLayerVisible
        // reports this flag rather than what is on screen.
        visible = active;

        return active;
    }

    @Override
    public boolean isLayerVisible() {
        return visible;
    }
}
