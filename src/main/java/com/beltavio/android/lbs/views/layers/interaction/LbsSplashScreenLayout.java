/*
 * Adds to the inherited splash screen a centred column holding an image above a large location
 * name, and stretches that column over the whole frame. Callers fill the two parts separately
 * through setLocationName and setStartImages, in either order.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.app.AppBinary;

import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;

import java.util.List;

/**
 * The splash screen of an LBS app: its first start image and the name of the location shown.
 */
public class LbsSplashScreenLayout extends SplashScreenLayout {
    private final ImageView image;
    private final TextView locationName;

    public LbsSplashScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        image = new ImageView(context);
        content.addView(image);
        locationName = new TextView(context);
        locationName.setTextSize(24);
        content.addView(locationName);
        // MATCH_PARENT in both directions lets the centred gravity place the column in the middle
        // of the whole splash screen.
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLocationName(String name) {
        locationName.setText(name);
    }

    public void setStartImages(List<AppBinary> images) {
        // Only the first image is used; a null or empty list, or a first entry whose data is null,
        // leaves the image shown before unchanged.
        if (images != null && !images.isEmpty() && images.get(0).getData() != null) {
            byte[] data = images.get(0).getData();
            // The whole array is decoded, from offset 0 to its full length.
            image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }
}
