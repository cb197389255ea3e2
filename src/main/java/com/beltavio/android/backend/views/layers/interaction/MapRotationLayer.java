/*
 * Shows a slider with minus and plus buttons and a cancel button for setting the current screen's
 * map rotation in tenths of a degree. Each slider change, whether dragged or set by the buttons,
 * writes the angle into the current screen's properties, hands them to the view controller and
 * requests a map redraw. Visibility is flipped through toggleVisibility, which tells the
 * ToggleListener before applying the new state. Showing the layer re-runs setupControls, so the
 * slider and its label are preset from the screen's stored rotation. The view does not draw
 * itself, and drawLayer is empty.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.ScreenHolder;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.res.Colors;
import com.beltavio.android.res.Ids;
import com.beltavio.android.res.Layouts;
import com.beltavio.android.res.Strings;
import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ToggleListener;
import com.beltavio.android.backend.views.layers.Layer;

public class MapRotationLayer extends LinearLayout implements Layer {
    BELTAVIONavigationActivity activity = null;

    private ToggleListener listener = null;
    private Paint paint = null;
    /**
     * Starts true even though the constructor never hides the view, so the first toggleVisibility
     * hides it.
     */
    private boolean visible = true;
    /**
     * Slider steps per degree: progress 3600 is 360°, and one step is 0.1°.
     */
    private final int degreeScale = 10;

    public MapRotationLayer(Context context, AttributeSet attrs, ToggleListener listener) {
        super(context, attrs);
        // The context must be an BELTAVIONavigationActivity, otherwise the cast throws.
        activity = (BELTAVIONavigationActivity) context;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.set_rotation_buttons, null));

        paint = new Paint();
        paint.setColor(AppUtils.getColorRes(Colors.app_color_primary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setTextSize(10f);

        setupControls();
        // Marks the layout as not drawing itself, so Android can skip onDraw for it.
        setWillNotDraw(true);
    }

    /**
     * Binds every control and presets the slider. It runs again on each show, replacing the
     * listeners set before.
     */
    private void setupControls() {
        // Cancel flips visibility, which hides the layer while it is shown, then asks the map to
        // redraw.
        findViewById(Ids.cancelSetRotationBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVisibility();
                activity.getViewController().postInvalidate();
            }
        });

        final TextView textSetDegree = (TextView) findViewById(Ids.textSetDegree);
        SeekBar rotationBar = (SeekBar) findViewById(Ids.seekBarRotation);
        rotationBar.setKeyProgressIncrement(1);
        // The range is 0 to 3600. SeekBar clamps setProgress to this range, so the buttons stop at
        // 0° and 360°.
        rotationBar.setMax(360 * degreeScale);

        BELTAVIONavigationViewController viewController = activity.getViewController();
        ScreenHolder screen = activity.getCurrentScreen();

        // The slider is preset only when both controller and screen exist; missing properties
        // count as 0°. The cast truncates, so 12.37° becomes progress 123. The earlier listener
        // is taken off first, so presetting writes nothing back; the label is set here instead.
        rotationBar.setOnSeekBarChangeListener(null);
        if (viewController != null && screen != null) {
            ScreenProperties screenProperties = screen.getProperties();
            double rotationStart = screenProperties != null ? screenProperties.getRotation() : 0D;
            rotationBar.setProgress((int) (rotationStart * degreeScale));
            textSetDegree.setText(getResources().getString(Strings.rotation_degree_count, (float) rotationBar.getProgress() / degreeScale));
        }

        rotationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, including programmatic ones from the buttons,
                // because fromUser is not checked.
                textSetDegree.setText(getResources().getString(Strings.rotation_degree_count, (float) progress / degreeScale));

                BELTAVIONavigationViewController viewController = activity.getViewController();
                ScreenHolder screen = activity.getCurrentScreen();
                ScreenProperties screenProperties = screen != null ? screen.getProperties() : null;
                // Without a controller or screen properties, only the label updates and no
                // rotation is stored.
                if (viewController == null || screenProperties == null) {
                    return;
                }
                // For example, progress 457 becomes 45.7°.
                screenProperties.setRotation((float) progress / degreeScale);

                // The changed properties are handed back to the controller before the redraw is
                // requested.
                viewController.setScreenProperties(screenProperties);
                viewController.postInvalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Minus and plus move the slider by one step (0.1°). The resulting onProgressChanged
        // stores the rotation.
        findViewById(Ids.decreaseRotationBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBar rotationSeek = (SeekBar) findViewById(Ids.seekBarRotation);
                rotationSeek.setProgress(rotationSeek.getProgress() - 1);
            }
        });

        findViewById(Ids.increaseRotationBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBar rotationSeek = (SeekBar) findViewById(Ids.seekBarRotation);
                rotationSeek.setProgress(rotationSeek.getProgress() + 1);
            }
        });
    }

    /**
     * Flips visibility and requests a map redraw, the same steps the cancel button takes.
     */
    public void refreshRotation() {
        toggleVisibility();
        activity.getViewController().postInvalidate();
    }

    public void redraw() {
        toggleVisibility();
        activity.getViewController().postInvalidate();
    }

    @Override
    public void drawLayer(Canvas canvas) {

    }

    /**
     * Computes the opposite of the current state, tells the listener first, then applies it.
     */
    private void toggleVisibility() {
        boolean active = visible ? false : true;
        listener.onToggle(active);
        setLayerVisible(active);
    }

    /**
     * toggle whether to display component
     */
    @Override
    public boolean setLayerVisible(boolean active) {
        // Showing re-runs setupControls so the slider reflects the screen's current rotation.
        // Hiding uses GONE, so the layer takes no layout space.
        if (active) {
            setVisibility(VISIBLE);
            setupControls();
        } else {
            setVisibility(GONE);
        }
        visible = active;

        // Returns the requested state as given.
        return active;
    }

    @Override
    public boolean isLayerVisible() {
        return visible;
    }
}
