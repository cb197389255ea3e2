package com.beltavio.android.backend;

/**
 * Ids of the views in the app's layouts. res.Ids and resources.Ids reach them under their own
 * names.
 */
public class ViewIds {
    public static final int acceptTermsOfUseButton = R.id.acceptTermsOfUseButton;
    public static final int declineTermsOfUseButton = R.id.declineTermsOfUseButton;
    public static final int menuEntryIcon = R.id.menuEntryIcon;
    public static final int menuEntryIconBackground = R.id.menuEntryIconBackground;
    public static final int menuEntryName = R.id.menuEntryName;
    public static final int termsHeadlineText = R.id.termsHeadlineText;
    public static final int termsOfUseLayout = R.id.termsOfUseLayout;
    public static final int termsOfUseWebview = R.id.termsOfUseWebview;
    public static final int termsScrollView = R.id.termsScrollView;
}
