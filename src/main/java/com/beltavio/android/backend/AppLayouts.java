/*
 * Exposes the app's layout resource ids as public int constants. Each one is copied from the
 * R.layout field of the same name, so code can refer to the layouts through this class or its
 * subclasses.
 */
package com.beltavio.android.backend;

/**
 * Ids of the app's layouts. LayoutRes, Layouts, res.Layouts and resources.Layouts reach them under
 * their own names.
 */
public class AppLayouts {
    public static final int app_terms_of_use_screen_layout = R.layout.app_terms_of_use_screen_layout;
    public static final int expansion_file_downloader = R.layout.expansion_file_downloader;
    public static final int main_minimal_ui = R.layout.main_minimal_ui;
    public static final int quit_app_button = R.layout.quit_app_button;
    public static final int route_description_bar = R.layout.route_description_bar;
    public static final int route_description_button = R.layout.route_description_button;
    public static final int set_rotation_buttons = R.layout.set_rotation_buttons;
    public static final int text_icon_menu_row = R.layout.text_icon_menu_row;
}
