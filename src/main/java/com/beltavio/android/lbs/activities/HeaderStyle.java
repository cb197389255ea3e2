/*
 * Maps each launcher header style to the layout resource it inflates, and fromName turns a
 * configured lowercase name into a constant.
 */
package com.beltavio.android.lbs.activities;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;

import com.beltavio.android.lbs.R;

import java.util.Locale;

public enum HeaderStyle {
    /**
     * DEFAULT and APP_ICON_AND_NAME share a layout.
     */
    DEFAULT(R.layout.launcher_title_app_icon_and_name),
    TWO_IMAGES_LEFT_RIGHT(R.layout.launcher_title_two_images_left_right),
    APP_ICON_AND_NAME(R.layout.launcher_title_app_icon_and_name),
    SINGLE_CENTERED_IMAGE(R.layout.launcher_title_one_image);

    /**
     * The layout resource inflated for this header style.
     */
    public final int layoutResourceId;

    HeaderStyle(@LayoutRes int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * Looks a style up by its lowercase name; falls back to DEFAULT only if useDefault is set.
     */
    @Nullable
    public static HeaderStyle fromName(String name, boolean useDefault) {
        // A name that matches nothing returns this starting value, so fromName("x", false) is null
        // and fromName("x", true) is DEFAULT.
        HeaderStyle retVal = useDefault ? DEFAULT : null;
        for (HeaderStyle style : HeaderStyle.values()) {
            // Matches the lowercase constant name, e.g. "two_images_left_right". Mixed-case or
            // null input never matches and falls back.
            if (style.toString().toLowerCase(Locale.ROOT).equals(name)) {
                retVal = style;
                break;
            }
        }

        return retVal;
    }
}
