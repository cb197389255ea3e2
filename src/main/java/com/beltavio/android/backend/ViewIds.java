package com.beltavio.android.backend;

/**
 * Ids of the views in the app's layouts. res.Ids and resources.Ids reach them under their own
 * names.
 */
public class ViewIds {
    public static final int menuEntryIcon = R.id.menuEntryIcon;
    public static final int menuEntryIconBackground = R.id.menuEntryIconBackground;
    public static final int menuEntryName = R.id.menuEntryName;
}
