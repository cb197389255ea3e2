/*
 * A popup laid out horizontally with an image first and a message after it, both set together by
 * setNotificationText.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.views.layers.interaction.PopupView;

/**
 * A popup with a picture and a text about the list.
 */
public class ListNotification extends PopupView {
    private final ImageView image;
    private final TextView text;

    public ListNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        image = new ImageView(context);
        addView(image);
        text = new TextView(context);
        addView(text);
    }

    /**
     * Replaces the picture and the message in one call; neither can be changed on its own.
     */
    public void setNotificationText(Bitmap picture, String message) {
        image.setImageBitmap(picture);
        text.setText(message);
    }
}
