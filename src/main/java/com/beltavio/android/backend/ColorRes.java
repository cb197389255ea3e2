/*
 * Holds int constants naming color resources, and none of them is read by BasePositioningActivity.
 * Because each is a static final int set from a literal, Java treats it as a compile-time constant
 * and copies its value into every class that references it. A changed value therefore reaches a
 * caller only after that caller is recompiled. The final class has no declared constructor and no
 * instance state.
 */
package com.beltavio.android.backend;

public final class ColorRes {
	/**
	 * Entries are sorted by name. The chameleon, green, lime and orange prefixes each carry
	 * primary, secondary and transparent_primary entries, and app_color has the same three plus
	 * poi_navi_symbols.
	 */
	public static final int app_color_poi_navi_symbols = 2131558419;
	public static final int app_color_primary = 2131558420;
	public static final int app_color_secondary = 2131558421;
	public static final int app_color_transparent_primary = 2131558422;
	public static final int black = 2131558427;
	public static final int chameleon_primary = 2131558440;
	public static final int chameleon_secondary = 2131558441;
	public static final int chameleon_transparent_primary = 2131558442;
	/**
	 * The text_dark, text_light and tint values lie well above those of their neighbours, so value
	 * order does not follow name order here. Still, no two entries in the class share a value.
	 */
	public static final int common_google_signin_btn_text_dark = 2131558579;
	public static final int common_google_signin_btn_text_dark_default = 2131558450;
	public static final int common_google_signin_btn_text_dark_disabled = 2131558451;
	public static final int common_google_signin_btn_text_dark_focused = 2131558452;
	public static final int common_google_signin_btn_text_dark_pressed = 2131558453;
	public static final int common_google_signin_btn_text_light = 2131558580;
	public static final int common_google_signin_btn_text_light_default = 2131558454;
	public static final int common_google_signin_btn_text_light_disabled = 2131558455;
	public static final int common_google_signin_btn_text_light_focused = 2131558456;
	public static final int common_google_signin_btn_text_light_pressed = 2131558457;
	public static final int common_google_signin_btn_tint = 2131558581;
	public static final int contents_text = 2131558458;
	public static final int encode_view = 2131558464;
	public static final int gray = 2131558467;
	public static final int green = 2131558468;
	public static final int green_primary = 2131558469;
	public static final int green_secondary = 2131558470;
	public static final int green_transparent_primary = 2131558471;
	public static final int indicator_color = 2131558476;
	public static final int light_gray = 2131558477;
	public static final int lime_primary = 2131558479;
	public static final int lime_secondary = 2131558480;
	public static final int lime_transparent_primary = 2131558481;
	public static final int list_background = 2131558482;
	public static final int list_background_pressed = 2131558483;
	public static final int map_buttons_background = 2131558484;
	public static final int medium_gray = 2131558497;
	public static final int orange_primary = 2131558502;
	public static final int orange_secondary = 2131558503;
	public static final int orange_transparent_primary = 2131558504;
	public static final int poi_detail_color = 2131558512;
	public static final int poi_detail_color_gradient = 2131558513;
	public static final int possible_result_points = 2131558514;
	public static final int red = 2131558524;
	public static final int result_minor_text = 2131558525;
	public static final int result_points = 2131558526;
	public static final int result_text = 2131558527;
	public static final int result_view = 2131558528;
	public static final int selected_area = 2131558536;
	public static final int set_sensor_gui_color = 2131558538;
	public static final int shadow_color = 2131558539;
	public static final int silver = 2131558540;
	public static final int status_text = 2131558541;
	public static final int transparent = 2131558546;
	public static final int transparent_gray = 2131558548;
	public static final int transparent_light_gray = 2131558549;
	public static final int transparent_white = 2131558552;
	public static final int viewfinder_laser = 2131558554;
	public static final int viewfinder_mask = 2131558555;
	public static final int white = 2131558556;
	public static final int yellow = 2131558558;
}
