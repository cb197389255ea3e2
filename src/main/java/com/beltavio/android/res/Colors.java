/*
 * Copies three colour resource ids from the backend R class into constants of this package, so
 * code here can reach them through Colors.
 */
package com.beltavio.android.res;

import com.beltavio.android.backend.R;

/**
 * Ids of the app's colour resources.
 */
public final class Colors {
    public static final int app_color_primary = R.color.app_color_primary;
    public static final int app_color_transparent_primary = R.color.app_color_transparent_primary;
    public static final int route_track_color = R.color.route_track_color;
}
