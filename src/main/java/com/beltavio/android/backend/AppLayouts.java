package com.beltavio.android.backend;

/**
 * Ids of the app's layouts. LayoutRes, Layouts, res.Layouts and resources.Layouts reach them under
 * their own names.
 */
public class AppLayouts {
    public static final int expansion_file_downloader = R.layout.expansion_file_downloader;
    public static final int text_icon_menu_row = R.layout.text_icon_menu_row;
}
