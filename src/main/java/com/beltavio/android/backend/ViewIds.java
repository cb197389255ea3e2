package com.beltavio.android.backend;

/**
 * Ids of the views in the app's layouts. res.Ids and resources.Ids reach them under their own
 * names.
 */
public class ViewIds {
    public static final int approveCellular = R.id.approveCellular;
    public static final int cancelButton = R.id.cancelButton;
    public static final int downloaderDashboard = R.id.downloaderDashboard;
    public static final int menuEntryIcon = R.id.menuEntryIcon;
    public static final int menuEntryIconBackground = R.id.menuEntryIconBackground;
    public static final int menuEntryName = R.id.menuEntryName;
    public static final int pauseButton = R.id.pauseButton;
    public static final int progressAsFraction = R.id.progressAsFraction;
    public static final int progressAsPercentage = R.id.progressAsPercentage;
    public static final int progressAverageSpeed = R.id.progressAverageSpeed;
    public static final int progressBar = R.id.progressBar;
    public static final int progressTimeRemaining = R.id.progressTimeRemaining;
    public static final int resumeOverCellular = R.id.resumeOverCellular;
    public static final int statusText = R.id.statusText;
    public static final int wifiSettingsButton = R.id.wifiSettingsButton;
}
