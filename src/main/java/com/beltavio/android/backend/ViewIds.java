/*
 * Mirrors view ids from R.id as public int constants with exactly the same names as the R fields.
 * Code that reaches ids through this class or the classes named in its comment gets the same
 * values as R.id. A view id that is added to a layout and is needed through this class needs a
 * matching line here, with the same name on both sides, so that the two stay in step.
 */
package com.beltavio.android.backend;

/**
 * Ids of the views in the app's layouts. res.Ids and resources.Ids reach them under their own
 * names.
 */
public class ViewIds {
    public static final int acceptTermsOfUseButton = R.id.acceptTermsOfUseButton;
    public static final int approveCellular = R.id.approveCellular;
    public static final int buttonQuitApp = R.id.buttonQuitApp;
    public static final int cancelButton = R.id.cancelButton;
    public static final int cancelSetRotationBtn = R.id.cancelSetRotationBtn;
    public static final int clearActiveRouteBtn = R.id.clearActiveRouteBtn;
    public static final int contentView = R.id.contentView;
    public static final int declineTermsOfUseButton = R.id.declineTermsOfUseButton;
    public static final int decreaseRotationBtn = R.id.decreaseRotationBtn;
    public static final int downloaderDashboard = R.id.downloaderDashboard;
    public static final int increaseRotationBtn = R.id.increaseRotationBtn;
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
    public static final int seekBarRotation = R.id.seekBarRotation;
    public static final int showRoute = R.id.showRoute;
    public static final int showRouteDetails = R.id.showRouteDetails;
    public static final int statusText = R.id.statusText;
    public static final int tabStrip = R.id.tabStrip;
    public static final int termsHeadlineText = R.id.termsHeadlineText;
    public static final int termsOfUseLayout = R.id.termsOfUseLayout;
    public static final int termsOfUseWebview = R.id.termsOfUseWebview;
    public static final int termsScrollView = R.id.termsScrollView;
    public static final int textSetDegree = R.id.textSetDegree;
    public static final int titleStripViewPager = R.id.titleStripViewPager;
    public static final int wifiSettingsButton = R.id.wifiSettingsButton;
}
