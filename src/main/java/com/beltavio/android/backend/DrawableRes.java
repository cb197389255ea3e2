/*
 * Holds int constants naming drawable resources, listed in ascending value order rather than by
 * name. BasePositioningActivity passes stop_positioning and finger_sensors to
 * AppUtils.loadResourceBitmap for its dialog icons. Each value is a compile-time constant that the
 * compiler copies into referencing classes, so editing one here has no effect on a caller until
 * that caller is recompiled. The final class carries no instance state.
 */
package com.beltavio.android.backend;

public final class DrawableRes {
	/**
	 * This entry comes before app_icon because its value is smaller, which shows the list is
	 * ordered by value, not name.
	 */
	public static final int beltavio = 2130837598;
	public static final int app_icon = 2130837605;
	public static final int bt = 2130837613;
	public static final int cancel = 2130837619;
	public static final int cancel_red = 2130837620;
	public static final int checked = 2130837631;
	public static final int common_full_open_on_phone = 2130837678;
	public static final int common_google_signin_btn_icon_dark = 2130837679;
	public static final int common_google_signin_btn_icon_dark_focused = 2130837680;
	public static final int common_google_signin_btn_icon_dark_normal = 2130837681;
	public static final int common_google_signin_btn_icon_dark_normal_background = 2130837682;
	public static final int common_google_signin_btn_icon_disabled = 2130837683;
	public static final int common_google_signin_btn_icon_light = 2130837684;
	public static final int common_google_signin_btn_icon_light_focused = 2130837685;
	public static final int common_google_signin_btn_icon_light_normal = 2130837686;
	public static final int common_google_signin_btn_icon_light_normal_background = 2130837687;
	public static final int common_google_signin_btn_text_dark = 2130837688;
	public static final int common_google_signin_btn_text_dark_focused = 2130837689;
	public static final int common_google_signin_btn_text_dark_normal = 2130837690;
	public static final int common_google_signin_btn_text_dark_normal_background = 2130837691;
	public static final int common_google_signin_btn_text_disabled = 2130837692;
	public static final int common_google_signin_btn_text_light = 2130837693;
	public static final int common_google_signin_btn_text_light_focused = 2130837694;
	public static final int common_google_signin_btn_text_light_normal = 2130837695;
	public static final int common_google_signin_btn_text_light_normal_background = 2130837696;
	public static final int db_icon = 2130837710;
	public static final int db_icon_add = 2130837711;
	public static final int db_icon_loaded = 2130837713;
	public static final int delete = 2130837717;
	public static final int download = 2130837718;
	public static final int download_tag_overlay = 2130837720;
	public static final int external_link_tag_overlay = 2130837726;
	/**
	 * Icon for the reset entry that showPositioningOptions adds only while no sensor is starting.
	 */
	public static final int finger_sensors = 2130837728;
	public static final int googleg_disabled_color_18 = 2130837747;
	public static final int googleg_standard_color_18 = 2130837748;
	public static final int help = 2130837750;
	public static final int ic_status_mylocation = 2130837756;
	public static final int launcher_icon = 2130837778;
	public static final int list_item_bg_normal = 2130837782;
	public static final int list_item_bg_pressed = 2130837783;
	public static final int list_selector = 2130837784;
	public static final int loading = 2130837785;
	public static final int lpms_sensors = 2130837789;
	public static final int memsense_sensors = 2130837802;
	public static final int notify_panel_notification_icon_bg = 2130837830;
	public static final int ok = 2130837831;
	public static final int ok_green = 2130837832;
	public static final int rounded_corners_thumbnail_rectangle = 2130837884;
	public static final int scanner_symbol = 2130837889;
	public static final int share_via_barcode = 2130837899;
	public static final int smartphone = 2130837931;
	public static final int smartphone_sensors = 2130837932;
	public static final int spot_app_icon = 2130837934;
	public static final int start_positioning = 2130837940;
	/**
	 * Icon for the stop entry, which heads the positioning options dialog whenever that dialog is
	 * shown.
	 */
	public static final int stop_positioning = 2130837941;
	public static final int unchecked = 2130837974;
	public static final int update_available_tag_overlay = 2130837975;
	public static final int watch = 2130837989;
	public static final int wlangps_sensors = 2130837991;
	public static final int world = 2130837992;
	public static final int yei_sensors = 2130837995;
}
