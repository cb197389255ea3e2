/*
 * Republishes eight drawable resource ids of the backend R class as constants. The class is left
 * non-final so that resources.Drawables can extend it and offer the same ids under that package.
 */
package com.beltavio.android.res;

import com.beltavio.android.backend.R;

/**
 * Ids of the app's drawables. resources.Drawables reaches them under its own name.
 */
public class Drawables {
    public static final int clear_text_symbol_black = R.drawable.clear_text_symbol_black;
    public static final int current_floor = R.drawable.current_floor;
    public static final int flagblue = R.drawable.flagblue;
    public static final int main_menu_google_maps = R.drawable.main_menu_google_maps;
    public static final int main_menu_my_position = R.drawable.main_menu_my_position;
    public static final int main_menu_my_tours = R.drawable.main_menu_my_tours;
    public static final int no_tour = R.drawable.no_tour;
    public static final int route_start_icon = R.drawable.route_start_icon;
}
