package com.beltavio.android.backend;

/**
 * Ids of the views in the app's layouts. res.Ids and resources.Ids reach them under their own
 * names.
 */
public class ViewIds {
    public static final int buttonQuitApp = R.id.buttonQuitApp;
    public static final int cancelSetRotationBtn = R.id.cancelSetRotationBtn;
    public static final int contentView = R.id.contentView;
    public static final int decreaseRotationBtn = R.id.decreaseRotationBtn;
    public static final int increaseRotationBtn = R.id.increaseRotationBtn;
    public static final int menuEntryIcon = R.id.menuEntryIcon;
    public static final int menuEntryIconBackground = R.id.menuEntryIconBackground;
    public static final int menuEntryName = R.id.menuEntryName;
    public static final int seekBarRotation = R.id.seekBarRotation;
    public static final int textSetDegree = R.id.textSetDegree;
}
