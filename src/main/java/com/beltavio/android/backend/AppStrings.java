package com.beltavio.android.backend;

/**
 * Ids of the app's string resources. res.Strings and resources.Strings reach them under their
 * own names.
 */
public class AppStrings {
    public static final int aborted = R.string.aborted;
    public static final int active = R.string.active;
    public static final int app_expansion = R.string.app_expansion;
    public static final int app_name_downloader = R.string.app_name_downloader;
    public static final int appyourpassion_password = R.string.appyourpassion_password;
    public static final int appyourpassion_username = R.string.appyourpassion_username;
    public static final int ask_do_high_res_image_download = R.string.ask_do_high_res_image_download;
    public static final int ask_override_existing_database = R.string.ask_override_existing_database;
    public static final int button_cancel = R.string.button_cancel;
    public static final int button_ok = R.string.button_ok;
    public static final int cancel = R.string.cancel;
    public static final int cellular_data = R.string.cellular_data;
    public static final int choose_db = R.string.choose_db;
    public static final int connecting_to_server = R.string.connecting_to_server;
    public static final int could_not_connect_to_sensor = R.string.could_not_connect_to_sensor;
    public static final int currently_downloading = R.string.currently_downloading;
    public static final int currently_not_downloading = R.string.currently_not_downloading;
    public static final int database_already_exists = R.string.database_already_exists;
    public static final int db_terms_of_use_asset_filename_prefix = R.string.db_terms_of_use_asset_filename_prefix;
    public static final int do_you_want_to_download_now = R.string.do_you_want_to_download_now;
    public static final int do_you_want_to_quit = R.string.do_you_want_to_quit;
    public static final int download_of_external_resources_not_possible_network_unavailable = R.string.download_of_external_resources_not_possible_network_unavailable;
    public static final int enter_password_here = R.string.enter_password_here;
    public static final int error_downloading = R.string.error_downloading;
    public static final int exit_app = R.string.exit_app;
    public static final int external_storage_not_available = R.string.external_storage_not_available;
    public static final int file_not_found_on_server = R.string.file_not_found_on_server;
    public static final int high_res_image_sync_finished = R.string.high_res_image_sync_finished;
    public static final int high_res_image_sync_paused = R.string.high_res_image_sync_paused;
    public static final int images = R.string.images;
    public static final int incomplete_download_settings = R.string.incomplete_download_settings;
    public static final int initializing_data = R.string.initializing_data;
    public static final int kilobytes_per_second = R.string.kilobytes_per_second;
    public static final int mb_more_needed_to_start = R.string.mb_more_needed_to_start;
    public static final int network_not_started = R.string.network_not_started;
    public static final int network_started_successfully = R.string.network_started_successfully;
    public static final int no = R.string.no;
    public static final int not_enough_internal_disk_space = R.string.not_enough_internal_disk_space;
    public static final int not_implemented_yet = R.string.not_implemented_yet;
    public static final int ok = R.string.ok;
    public static final int only_show_on_startup = R.string.only_show_on_startup;
    public static final int open_app_settings = R.string.open_app_settings;
    public static final int permission_request_not_possible_message = R.string.permission_request_not_possible_message;
    public static final int permission_request_not_possible_title = R.string.permission_request_not_possible_title;
    public static final int positioning = R.string.positioning;
    public static final int positioning_options = R.string.positioning_options;
    public static final int positioning_reset = R.string.positioning_reset;
    public static final int positioning_stop = R.string.positioning_stop;
    public static final int scan_download_qr_string = R.string.scan_download_qr_string;
    public static final int sensor_system_not_ready_for_startup = R.string.sensor_system_not_ready_for_startup;
    public static final int starting_shortly = R.string.starting_shortly;
    public static final int status = R.string.status;
    public static final int text_button_pause = R.string.text_button_pause;
    public static final int text_button_resume = R.string.text_button_resume;
    public static final int the_app_needs_additional_resources = R.string.the_app_needs_additional_resources;
    public static final int time_remaining = R.string.time_remaining;
    public static final int turn_on = R.string.turn_on;
    public static final int wifi_data = R.string.wifi_data;
    public static final int wrong_user_credentials = R.string.wrong_user_credentials;
    public static final int yes = R.string.yes;
}
