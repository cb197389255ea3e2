/*
 * Stacks a spinning wheel, a picture and a text vertically in the centre. setProgressDescription
 * changes what is shown. setProgressing shows the whole layout or removes it from the layout flow.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows, while the app works, a spinning wheel with a picture and a text saying what it does.
 */
public class AppProgressLayout extends LinearLayout {
    private final ImageView image;
    private final TextView text;

    public AppProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Added in this order, the wheel sits on top, the picture below it, and the text at the
        // bottom.
        addView(new ProgressBar(context));
        image = new ImageView(context);
        addView(image);
        text = new TextView(context);
        addView(text);
    }

    public void setProgressDescription(Bitmap picture, String description) {
        // A null picture leaves the image empty.
        image.setImageBitmap(picture);
        text.setText(description);
    }

    public void setProgressing(boolean progressing) {
        // GONE, unlike INVISIBLE, frees the space the layout took up.
        setVisibility(progressing ? VISIBLE : GONE);
    }
}
