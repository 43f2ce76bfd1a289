package com.pelmetia.wifidirect.pro;

/**
 * A mapping from resource names to numeric values. The R class is generated
 * automatically based on the content of the res/ directory (currently
 * organized under the res/values/ directory) and its subdirectories.
 */
public final class R {
	public static final class anim {
		public static final int afc_push_left_in = 0x7f040000;
		public static final int afc_push_left_out = 0x7f040001;
		public static final int afc_push_right_in = 0x7f040002;
		public static final int afc_push_right_out = 0x7f040003;
		public static final int slide_in_left = 0x7f040004;
		public static final int slide_in_right = 0x7f040005;
		public static final int slide_out_left = 0x7f040006;
		public static final int slide_out_right = 0x7f040007;
	}

	public static final class attr {
		public static final int adSize = 0x7f010000;
		public static final int adSizes = 0x7f010001;
		public static final int adUnitId = 0x7f010002;
		public static final int cameraBearing = 0x7f010004;
		public static final int cameraTargetLat = 0x7f010005;
		public static final int cameraTargetLng = 0x7f010006;
		public static final int cameraTilt = 0x7f010007;
		public static final int cameraZoom = 0x7f010008;
		public static final int mapType = 0x7f010003;
		public static final int uiCompass = 0x7f010009;
		public static final int uiRotateGestures = 0x7f01000a;
		public static final int uiScrollGestures = 0x7f01000b;
		public static final int uiTiltGestures = 0x7f01000c;
		public static final int uiZoomControls = 0x7f01000d;
		public static final int uiZoomGestures = 0x7f01000e;
		public static final int useViewLifecycle = 0x7f01000f;
		public static final int zOrderOnTop = 0x7f010010;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f090009;
		public static final int common_signin_btn_dark_text_default = 0x7f090000;
		public static final int common_signin_btn_dark_text_disabled = 0x7f090002;
		public static final int common_signin_btn_dark_text_focused = 0x7f090003;
		public static final int common_signin_btn_dark_text_pressed = 0x7f090001;
		public static final int common_signin_btn_default_background = 0x7f090008;
		public static final int common_signin_btn_light_text_default = 0x7f090004;
		public static final int common_signin_btn_light_text_disabled = 0x7f090006;
		public static final int common_signin_btn_light_text_focused = 0x7f090007;
		public static final int common_signin_btn_light_text_pressed = 0x7f090005;
		public static final int common_signin_btn_text_dark = 0x7f09000c;
		public static final int common_signin_btn_text_light = 0x7f09000d;
		public static final int layout_border_color = 0x7f09000b;
		public static final int status_bar_color = 0x7f09000a;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060004;
		public static final int activity_vertical_margin = 0x7f060005;
		public static final int afc_button_location_max_width = 0x7f060003;
		public static final int afc_dim_10dp = 0x7f060001;
		public static final int afc_dim_15dp = 0x7f060000;
		public static final int afc_dim_5dp = 0x7f060002;
		public static final int phone_list_height = 0x7f060007;
		public static final int tablet_list_width = 0x7f060006;
	}

	public static final class drawable {
		public static final int afc_button_location_dark_pressed = 0x7f020000;
		public static final int afc_button_navi = 0x7f020001;
		public static final int afc_button_navi_disabled = 0x7f020002;
		public static final int afc_button_navi_pressed = 0x7f020003;
		public static final int afc_file = 0x7f020004;
		public static final int afc_folder = 0x7f020005;
		public static final int afc_ic_menu_gridview = 0x7f020006;
		public static final int afc_ic_menu_home = 0x7f020007;
		public static final int afc_ic_menu_listview = 0x7f020008;
		public static final int afc_ic_menu_reload = 0x7f020009;
		public static final int afc_ic_menu_sort_down = 0x7f02000a;
		public static final int afc_ic_menu_sort_up = 0x7f02000b;
		public static final int afc_selector_button_location_dark = 0x7f02000c;
		public static final int afc_selector_button_navi = 0x7f02000d;
		public static final int afc_view_locations_divider_dark = 0x7f02000e;
		public static final int common_signin_btn_icon_dark = 0x7f02000f;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f020010;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020011;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020012;
		public static final int common_signin_btn_icon_disabled_light = 0x7f020013;
		public static final int common_signin_btn_icon_focus_dark = 0x7f020014;
		public static final int common_signin_btn_icon_focus_light = 0x7f020015;
		public static final int common_signin_btn_icon_light = 0x7f020016;
		public static final int common_signin_btn_icon_normal_dark = 0x7f020017;
		public static final int common_signin_btn_icon_normal_light = 0x7f020018;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f020019;
		public static final int common_signin_btn_icon_pressed_light = 0x7f02001a;
		public static final int common_signin_btn_text_dark = 0x7f02001b;
		public static final int common_signin_btn_text_disabled_dark = 0x7f02001c;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02001d;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f02001e;
		public static final int common_signin_btn_text_disabled_light = 0x7f02001f;
		public static final int common_signin_btn_text_focus_dark = 0x7f020020;
		public static final int common_signin_btn_text_focus_light = 0x7f020021;
		public static final int common_signin_btn_text_light = 0x7f020022;
		public static final int common_signin_btn_text_normal_dark = 0x7f020023;
		public static final int common_signin_btn_text_normal_light = 0x7f020024;
		public static final int common_signin_btn_text_pressed_dark = 0x7f020025;
		public static final int common_signin_btn_text_pressed_light = 0x7f020026;
		public static final int details_view = 0x7f020027;
		public static final int ic_4d = 0x7f020028;
		public static final int ic_action_discover = 0x7f020029;
		public static final int ic_action_on_off = 0x7f02002a;
		public static final int ic_action_pro3 = 0x7f02002b;
		public static final int ic_action_pro4 = 0x7f02002c;
		public static final int ic_launcher = 0x7f02002d;
		public static final int ic_notif = 0x7f02002e;
		public static final int ic_plusone_medium_off_client = 0x7f02002f;
		public static final int ic_plusone_small_off_client = 0x7f020030;
		public static final int ic_plusone_standard_off_client = 0x7f020031;
		public static final int ic_plusone_tall_off_client = 0x7f020032;
		public static final int machine = 0x7f020033;
		public static final int section_header = 0x7f020034;
	}

	public static final class id {
		public static final int WebViewHelp = 0x7f0c002a;
		public static final int action_settings = 0x7f0c0047;
		public static final int adView = 0x7f0c0022;
		public static final int adView1 = 0x7f0c0006;
		public static final int afc_checkbox_selection = 0x7f0c0013;
		public static final int afc_filechooser_activity_button_go_back = 0x7f0c0007;
		public static final int afc_filechooser_activity_button_go_forward = 0x7f0c000b;
		public static final int afc_filechooser_activity_button_ok = 0x7f0c000f;
		public static final int afc_filechooser_activity_menugroup_editor = 0x7f0c003f;
		public static final int afc_filechooser_activity_menugroup_navigator = 0x7f0c003a;
		public static final int afc_filechooser_activity_menugroup_sorter = 0x7f0c0041;
		public static final int afc_filechooser_activity_menugroup_view = 0x7f0c003d;
		public static final int afc_filechooser_activity_menuitem_home = 0x7f0c003b;
		public static final int afc_filechooser_activity_menuitem_new_folder = 0x7f0c0040;
		public static final int afc_filechooser_activity_menuitem_reload = 0x7f0c003c;
		public static final int afc_filechooser_activity_menuitem_sort_by_date = 0x7f0c0044;
		public static final int afc_filechooser_activity_menuitem_sort_by_name = 0x7f0c0042;
		public static final int afc_filechooser_activity_menuitem_sort_by_size = 0x7f0c0043;
		public static final int afc_filechooser_activity_menuitem_switch_viewmode = 0x7f0c003e;
		public static final int afc_filechooser_activity_textview_full_dir_name = 0x7f0c000a;
		public static final int afc_filechooser_activity_textview_saveas_filename = 0x7f0c000e;
		public static final int afc_filechooser_activity_view_files_container = 0x7f0c000c;
		public static final int afc_filechooser_activity_view_files_footer_view = 0x7f0c000d;
		public static final int afc_filechooser_activity_view_locations = 0x7f0c0009;
		public static final int afc_filechooser_activity_view_locations_container = 0x7f0c0008;
		public static final int afc_image_view_icon = 0x7f0c0010;
		public static final int afc_simple_text_input_view_text1 = 0x7f0c0014;
		public static final int afc_text_view_file_info = 0x7f0c0012;
		public static final int afc_text_view_filename = 0x7f0c0011;
		public static final int atn_4d = 0x7f0c0034;
		public static final int atn_about = 0x7f0c0038;
		public static final int atn_direct_discover = 0x7f0c0035;
		public static final int atn_help = 0x7f0c0036;
		public static final int atn_open_output_folder = 0x7f0c0045;
		public static final int atn_set_output_folder = 0x7f0c0039;
		public static final int atn_wifi_reset = 0x7f0c0037;
		public static final int back_button = 0x7f0c0024;
		public static final int btn_connect = 0x7f0c0015;
		public static final int btn_disconnect = 0x7f0c0016;
		public static final int btn_search_devices = 0x7f0c0033;
		public static final int btn_start_client = 0x7f0c0017;
		public static final int button_select_files = 0x7f0c0027;
		public static final int button_select_folder = 0x7f0c0028;
		public static final int device_address = 0x7f0c0018;
		public static final int device_details = 0x7f0c002f;
		public static final int device_info = 0x7f0c0019;
		public static final int device_name = 0x7f0c002e;
		public static final int folder_select_tip = 0x7f0c0029;
		public static final int footer = 0x7f0c0023;
		public static final int frag_detail = 0x7f0c002d;
		public static final int frag_list = 0x7f0c002c;
		public static final int group_ip = 0x7f0c001b;
		public static final int group_owner = 0x7f0c001a;
		public static final int hybrid = 0x7f0c0000;
		public static final int icon = 0x7f0c001e;
		public static final int linearLayout1 = 0x7f0c002b;
		public static final int my_name = 0x7f0c001f;
		public static final int my_status = 0x7f0c0020;
		public static final int next_button = 0x7f0c0025;
		public static final int none = 0x7f0c0001;
		public static final int normal = 0x7f0c0002;
		public static final int radio_group1 = 0x7f0c0030;
		public static final int recieve_files = 0x7f0c0032;
		public static final int restart_wiz = 0x7f0c0046;
		public static final int satellite = 0x7f0c0003;
		public static final int send_files = 0x7f0c0031;
		public static final int status_bar = 0x7f0c001c;
		public static final int status_text = 0x7f0c001d;
		public static final int terrain = 0x7f0c0004;
		public static final int text1 = 0x7f0c0005;
		public static final int text_forth_step = 0x7f0c0026;
		public static final int txt_click_to_connect = 0x7f0c0021;
	}

	public static final class integer {
		/**
		 * 由 Google Play services 提供的客户端库版本。
		 */
		public static final int google_play_services_version = 0x7f0a0000;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030000;
		public static final int ad_fragment = 0x7f030001;
		public static final int afc_button_location = 0x7f030002;
		public static final int afc_file_chooser = 0x7f030003;
		public static final int afc_file_item = 0x7f030004;
		public static final int afc_gridview_files = 0x7f030005;
		public static final int afc_listview_files = 0x7f030006;
		public static final int afc_simple_text_input_view = 0x7f030007;
		public static final int afc_view_locations_divider = 0x7f030008;
		public static final int device_detail = 0x7f030009;
		public static final int device_list = 0x7f03000a;
		public static final int footer = 0x7f03000b;
		public static final int forth_step = 0x7f03000c;
		public static final int help = 0x7f03000d;
		public static final int main = 0x7f03000e;
		public static final int row_devices = 0x7f03000f;
		public static final int second_step = 0x7f030010;
		public static final int third_step = 0x7f030011;
	}

	public static final class menu {
		public static final int action_items = 0x7f0b0000;
		public static final int afc_file_chooser_activity = 0x7f0b0001;
		public static final int main = 0x7f0b0002;
	}

	public static final class string {
		public static final int OK = 0x7f070074;
		public static final int YES = 0x7f070080;
		public static final int about = 0x7f070073;
		public static final int action_settings = 0x7f070048;
		public static final int afc_app_name = 0x7f07000e;
		public static final int afc_cmd_grid_view = 0x7f070026;
		public static final int afc_cmd_home = 0x7f070028;
		public static final int afc_cmd_list_view = 0x7f070027;
		public static final int afc_cmd_new_folder = 0x7f070017;
		public static final int afc_cmd_reload = 0x7f07002b;
		public static final int afc_cmd_sort_by_date = 0x7f070011;
		public static final int afc_cmd_sort_by_name = 0x7f07000f;
		public static final int afc_cmd_sort_by_size = 0x7f070010;
		public static final int afc_ellipsize = 0x7f07001b;
		public static final int afc_file = 0x7f07001e;
		public static final int afc_folder = 0x7f07001d;
		public static final int afc_hint_double_tap_to_select_file = 0x7f070000;
		public static final int afc_hint_double_tap_to_select_folder = 0x7f070001;
		public static final int afc_hint_folder_name = 0x7f070018;
		public static final int afc_hint_save_as_filename = 0x7f070008;
		public static final int afc_msg_app_doesnot_have_permission_to_create_files = 0x7f07002a;
		public static final int afc_msg_app_doesnot_have_permission_to_delete_files = 0x7f070029;
		public static final int afc_msg_cancelled = 0x7f070021;
		public static final int afc_msg_cannot_connect_to_file_provider_service = 0x7f070012;
		public static final int afc_msg_done = 0x7f070019;
		public static final int afc_msg_empty = 0x7f070025;
		public static final int afc_msg_filename_is_empty = 0x7f070006;
		public static final int afc_msg_loading = 0x7f07000c;
		public static final int afc_pmsg_cannot_access_dir = 0x7f070002;
		public static final int afc_pmsg_cannot_create_folder = 0x7f07001a;
		public static final int afc_pmsg_cannot_delete_file = 0x7f070023;
		public static final int afc_pmsg_confirm_delete_file = 0x7f07001f;
		public static final int afc_pmsg_confirm_replace_file = 0x7f070007;
		public static final int afc_pmsg_deleting_file = 0x7f070024;
		public static final int afc_pmsg_file_has_been_deleted = 0x7f070022;
		public static final int afc_pmsg_filename_is_directory = 0x7f07000a;
		public static final int afc_pmsg_filename_is_invalid = 0x7f07000b;
		public static final int afc_pmsg_max_file_count_allowed = 0x7f07000d;
		public static final int afc_pmsg_unknown_error = 0x7f070013;
		public static final int afc_root = 0x7f07001c;
		public static final int afc_title_alert = 0x7f070016;
		public static final int afc_title_choose_directories = 0x7f070004;
		public static final int afc_title_choose_files = 0x7f070003;
		public static final int afc_title_choose_files_and_directories = 0x7f070005;
		public static final int afc_title_confirmation = 0x7f070020;
		public static final int afc_title_error = 0x7f070014;
		public static final int afc_title_info = 0x7f070015;
		public static final int afc_title_save_as = 0x7f070009;
		public static final int app_name = 0x7f070047;
		public static final int app_type = 0x7f07009a;
		public static final int app_type_free = 0x7f07009d;
		public static final int app_type_pro = 0x7f07009e;
		public static final int app_version = 0x7f07009b;
		public static final int approve_connect = 0x7f070090;
		public static final int auth_client_needs_enabling_title = 0x7f070041;
		public static final int auth_client_needs_installation_title = 0x7f070042;
		public static final int auth_client_needs_update_title = 0x7f070043;
		public static final int auth_client_play_services_err_notification_msg = 0x7f070044;
		public static final int auth_client_requested_by_msg = 0x7f070045;
		public static final int auth_client_using_bad_version_title = 0x7f070040;
		public static final int available = 0x7f070091;
		public static final int bought_pro = 0x7f07007e;
		public static final int button_back = 0x7f070051;
		public static final int button_next = 0x7f070050;
		public static final int button_select_files = 0x7f070052;
		public static final int button_select_folder = 0x7f070053;
		public static final int buy_pro = 0x7f070070;
		public static final int buy_pro_msg = 0x7f07007f;
		public static final int cancel = 0x7f070082;
		public static final int cancel_all = 0x7f070083;
		public static final int cant_set_output_folder = 0x7f07007b;
		public static final int click_to_connect = 0x7f07008a;
		public static final int click_to_view = 0x7f070098;
		public static final int close = 0x7f070087;
		public static final int comming_soon = 0x7f07007a;
		public static final int common_google_play_services_enable_button = 0x7f070032;
		public static final int common_google_play_services_enable_text = 0x7f070031;
		public static final int common_google_play_services_enable_title = 0x7f070030;
		public static final int common_google_play_services_install_button = 0x7f07002f;
		public static final int common_google_play_services_install_text_phone = 0x7f07002d;
		public static final int common_google_play_services_install_text_tablet = 0x7f07002e;
		public static final int common_google_play_services_install_title = 0x7f07002c;
		public static final int common_google_play_services_invalid_account_text = 0x7f070038;
		public static final int common_google_play_services_invalid_account_title = 0x7f070037;
		public static final int common_google_play_services_network_error_text = 0x7f070036;
		public static final int common_google_play_services_network_error_title = 0x7f070035;
		public static final int common_google_play_services_unknown_issue = 0x7f070039;
		public static final int common_google_play_services_unsupported_date_text = 0x7f07003c;
		public static final int common_google_play_services_unsupported_text = 0x7f07003b;
		public static final int common_google_play_services_unsupported_title = 0x7f07003a;
		public static final int common_google_play_services_update_button = 0x7f07003d;
		public static final int common_google_play_services_update_text = 0x7f070034;
		public static final int common_google_play_services_update_title = 0x7f070033;
		public static final int common_signin_button_text = 0x7f07003e;
		public static final int common_signin_button_text_long = 0x7f07003f;
		public static final int confirmation = 0x7f07005c;
		public static final int connect_peer_button = 0x7f07006b;
		public static final int connected = 0x7f070093;
		public static final int connection_problems = 0x7f070058;
		public static final int creator = 0x7f070099;
		public static final int delete_group1 = 0x7f07008c;
		public static final int delete_group2 = 0x7f07008e;
		public static final int directory_select_not_impl = 0x7f07007d;
		public static final int disconnect = 0x7f07004f;
		public static final int disconnect_peer_button = 0x7f07006c;
		public static final int disconnect_toast = 0x7f07005a;
		public static final int discover = 0x7f07006a;
		public static final int discover_msg = 0x7f07008f;
		public static final int discover_peers_button = 0x7f070069;
		public static final int empty = 0x7f070068;
		public static final int empty_message = 0x7f07006d;
		public static final int error = 0x7f070064;
		public static final int exit = 0x7f07005b;
		public static final int failed = 0x7f070094;
		public static final int failed_to_connect_sender1 = 0x7f07004c;
		public static final int failed_to_connect_sender2 = 0x7f07004d;
		public static final int finish = 0x7f070060;
		public static final int finished = 0x7f07005f;
		public static final int finished_fail = 0x7f070063;
		public static final int finished_sending = 0x7f070062;
		public static final int finished_sending_fail = 0x7f070066;
		public static final int folder_explorer_missing = 0x7f07007c;
		public static final int folder_select_tip = 0x7f070057;
		public static final int get_file_button = 0x7f070067;
		public static final int group_owner_text = 0x7f07006f;
		public static final int help = 0x7f070071;
		public static final int invited = 0x7f070092;
		public static final int label_me = 0x7f070078;
		public static final int label_peers = 0x7f070079;
		public static final int location_client_powered_by_google = 0x7f070046;
		public static final int maybe_later = 0x7f070081;
		public static final int netcomps = 0x7f07009c;
		public static final int no = 0x7f07005e;
		public static final int notifications = 0x7f0700a5;
		public static final int open_output_folder = 0x7f070076;
		public static final int open_rcv_folder = 0x7f070086;
		public static final int p2p_off_warning = 0x7f07006e;
		public static final int prefs_show_notifications_summary = 0x7f0700a4;
		public static final int prefs_show_notifications_title = 0x7f0700a3;
		public static final int pro_version_url = 0x7f07008b;
		public static final int receive_files = 0x7f070055;
		public static final int reciever_finished_msg1 = 0x7f070088;
		public static final int reciever_finished_msg2 = 0x7f070089;
		public static final int recieving_file = 0x7f07009f;
		public static final int reset_wifi = 0x7f070072;
		public static final int restart_msg = 0x7f070085;
		public static final int restart_title = 0x7f070084;
		public static final int restart_toast = 0x7f0700a0;
		public static final int restart_wizard = 0x7f070077;
		public static final int search_devices = 0x7f07004e;
		public static final int searching = 0x7f07004b;
		public static final int select_files = 0x7f070056;
		public static final int select_sender = 0x7f07008d;
		public static final int send_files = 0x7f070054;
		public static final int send_more = 0x7f070061;
		public static final int sender_receiver = 0x7f07004a;
		public static final int sending_file = 0x7f070097;
		public static final int set_output_folder = 0x7f070075;
		public static final int share_cant_find_file_location = 0x7f0700a6;
		public static final int step1_desc = 0x7f070049;
		public static final int trial_over = 0x7f0700a1;
		public static final int trial_over_msg = 0x7f0700a2;
		public static final int unavailable = 0x7f070095;
		public static final int unknown = 0x7f070096;
		public static final int waiting_for_files = 0x7f070059;
		public static final int wifi_enabled_error = 0x7f070065;
		public static final int yes = 0x7f07005d;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080002;
		/**
		 * Application theme.
		 */
		public static final int AppTheme = 0x7f080003;
		public static final int MyAnimation_Activity = 0x7f080006;
		public static final int afc_button_location = 0x7f080001;
		public static final int afc_button_navi = 0x7f080000;
		public static final int t1 = 0x7f080004;
		public static final int t2 = 0x7f080005;
	}

	public static final class styleable {
		public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001, 0x7f010002 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] MapAttrs = { 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
				0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010 };
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 6;
		public static final int MapAttrs_uiRotateGestures = 7;
		public static final int MapAttrs_uiScrollGestures = 8;
		public static final int MapAttrs_uiTiltGestures = 9;
		public static final int MapAttrs_uiZoomControls = 10;
		public static final int MapAttrs_uiZoomGestures = 11;
		public static final int MapAttrs_useViewLifecycle = 12;
		public static final int MapAttrs_zOrderOnTop = 13;
	}

	public static final class xml {
		public static final int prefs = 0x7f050000;
	}
}
