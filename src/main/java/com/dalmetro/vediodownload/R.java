package com.dalmetro.vediodownload;

/** 资源引用入口 */
public final class R {

    private R() { }

    public static final class drawable {
        public static int bg_mesh_dark = 2131165305;
        public static int bg_mesh_light = 2131165306;
        public static int ic_download_notification = 2131165329;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_launcher_logo = 2131165333;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int batch_progress_action_background = 2131755038;
        public static int batch_progress_cancel = 2131755039;
        public static int batch_progress_file_label = 2131755040;
        public static int batch_progress_keep_dialog_text = 2131755041;
        public static int batch_progress_keep_dialog_title = 2131755042;
        public static int batch_progress_percent = 2131755043;
        public static int batch_progress_title = 2131755044;
        public static int batch_toast_all_success = 2131755045;
        public static int batch_toast_cancelled = 2131755046;
        public static int batch_toast_done_with_failures = 2131755047;
        public static int btn_auto_login = 2131755058;
        public static int btn_clear_cache = 2131755059;
        public static int btn_download_all_live_photos = 2131755060;
        public static int btn_download_audio = 2131755061;
        public static int btn_download_history = 2131755062;
        public static int btn_download_images = 2131755063;
        public static int btn_download_live_photo = 2131755064;
        public static int btn_download_live_video = 2131755065;
        public static int btn_download_selected_live_photos = 2131755066;
        public static int btn_download_video = 2131755067;
        public static int btn_grant_permission = 2131755068;
        public static int btn_open_live_compose = 2131755069;
        public static int btn_parse = 2131755070;
        public static int btn_set_cookie = 2131755071;
        public static int cache_cancel = 2131755072;
        public static int cache_cleared_toast = 2131755073;
        public static int cache_cleared_with_downloads_toast = 2131755074;
        public static int cache_confirm = 2131755075;
        public static int cache_dialog_option_clear_downloads = 2131755076;
        public static int cache_dialog_option_clear_downloads_hint = 2131755077;
        public static int cache_dialog_title = 2131755078;
        public static int compose_progress_action_background = 2131755093;
        public static int compose_progress_file_label = 2131755094;
        public static int compose_progress_title = 2131755095;
        public static int compose_toast_all_success = 2131755096;
        public static int compose_toast_with_failures = 2131755097;
        public static int cookie_dialog_cancel = 2131755098;
        public static int cookie_dialog_clear = 2131755099;
        public static int cookie_dialog_help = 2131755100;
        public static int cookie_dialog_hint = 2131755101;
        public static int cookie_dialog_save = 2131755102;
        public static int cookie_dialog_title = 2131755103;
        public static int cookie_status_empty = 2131755104;
        public static int cookie_status_set = 2131755105;
        public static int disclaimer_content = 2131755140;
        public static int disclaimer_title = 2131755141;
        public static int error_403 = 2131755143;
        public static int error_empty_url = 2131755145;
        public static int error_invalid_url = 2131755147;
        public static int error_network = 2131755148;
        public static int error_no_audio = 2131755149;
        public static int error_no_images = 2131755150;
        public static int error_no_video = 2131755151;
        public static int error_parse_failed = 2131755152;
        public static int error_private_video = 2131755153;
        public static int error_signature = 2131755154;
        public static int error_storage_permission = 2131755155;
        public static int error_webview_load = 2131755156;
        public static int hint_input_url = 2131755162;
        public static int history_action_cancel = 2131755163;
        public static int history_action_confirm = 2131755164;
        public static int history_action_exit_multi = 2131755165;
        public static int history_delete_confirm_clear_all_msg = 2131755166;
        public static int history_delete_confirm_clear_all_title = 2131755167;
        public static int history_delete_confirm_msg = 2131755168;
        public static int history_delete_confirm_title = 2131755169;
        public static int history_delete_selected = 2131755170;
        public static int history_deleted_toast = 2131755171;
        public static int history_deselect_all = 2131755172;
        public static int history_empty = 2131755173;
        public static int history_home_title = 2131755174;
        public static int history_list_title_image = 2131755175;
        public static int history_list_title_live = 2131755176;
        public static int history_list_title_live_composed = 2131755177;
        public static int history_list_title_video = 2131755178;
        public static int history_live_subtype = 2131755179;
        public static int history_loading = 2131755180;
        public static int history_loading_failed = 2131755181;
        public static int history_option_clear_all = 2131755182;
        public static int history_option_image = 2131755183;
        public static int history_option_live = 2131755184;
        public static int history_option_live_composed = 2131755185;
        public static int history_option_video = 2131755186;
        public static int history_select_all = 2131755187;
        public static int history_size_bytes = 2131755188;
        public static int history_size_gb = 2131755189;
        public static int history_size_kb = 2131755190;
        public static int history_size_mb = 2131755191;
        public static int history_time_format = 2131755192;
        public static int label_author = 2131755197;
        public static int label_desc = 2131755198;
        public static int label_type_images = 2131755199;
        public static int label_type_live_photo = 2131755200;
        public static int label_type_video = 2131755201;
        public static int note_login_hint = 2131755305;
        public static int note_no_audio = 2131755306;
        public static int note_subtitle = 2131755307;
        public static int notify_channel_download_desc = 2131755308;
        public static int notify_channel_download_name = 2131755309;
        public static int notify_text_compose_done_partial = 2131755310;
        public static int notify_text_compose_done_success = 2131755311;
        public static int notify_text_composing = 2131755312;
        public static int notify_text_done_partial = 2131755313;
        public static int notify_text_done_success = 2131755314;
        public static int notify_text_downloading = 2131755315;
        public static int notify_title_compose_done = 2131755316;
        public static int notify_title_composing = 2131755317;
        public static int notify_title_done = 2131755318;
        public static int notify_title_downloading = 2131755319;
        public static int permission_rationale = 2131755327;
        public static int section_images = 2131755335;
        public static int section_live = 2131755336;
        public static int section_video = 2131755337;
        public static int settings_author = 2131755339;
        public static int settings_cache_current_label = 2131755340;
        public static int settings_cache_desc = 2131755341;
        public static int settings_cache_download_size_label = 2131755342;
        public static int settings_cookie_desc = 2131755343;
        public static int settings_credits = 2131755344;
        public static int settings_history_desc = 2131755345;
        public static int settings_live_compose_desc = 2131755346;
        public static int settings_section_cache = 2131755347;
        public static int settings_section_cookie = 2131755348;
        public static int settings_section_history = 2131755349;
        public static int settings_section_live_compose = 2131755350;
        public static int status_download_failed = 2131755355;
        public static int status_download_success = 2131755356;
        public static int status_downloading = 2131755357;
        public static int status_parsing = 2131755358;
        public static int status_parsing_success = 2131755359;
        public static int tab_author = 2131755363;
        public static int tab_image = 2131755364;
        public static int tab_live = 2131755365;
        public static int tab_settings = 2131755366;
        public static int tab_video = 2131755367;
        public static int xuzhi = 2131755383;

        private string() { }
    }

    public static final class color {
        public static int background = 2131034141;
        public static int button_disabled = 2131034152;
        public static int card_background = 2131034157;
        public static int dock_bg = 2131034204;
        public static int dock_border = 2131034205;
        public static int dock_item_active = 2131034206;
        public static int dock_ripple = 2131034207;
        public static int douyin_black = 2131034208;
        public static int douyin_gray = 2131034209;
        public static int douyin_pink = 2131034210;
        public static int douyin_pink_dark = 2131034211;
        public static int error = 2131034212;
        public static int ic_launcher_background = 2131034219;
        public static int info = 2131034220;
        public static int ink_100 = 2131034221;
        public static int ink_300 = 2131034222;
        public static int ink_500 = 2131034223;
        public static int ink_700 = 2131034224;
        public static int ink_900 = 2131034225;
        public static int light_gray = 2131034226;
        public static int mist_teal_100 = 2131034823;
        public static int mist_teal_300 = 2131034824;
        public static int mist_teal_50 = 2131034825;
        public static int mist_teal_500 = 2131034826;
        public static int mist_teal_700 = 2131034827;
        public static int mist_teal_900 = 2131034828;
        public static int paper_100 = 2131034886;
        public static int paper_50 = 2131034887;
        public static int primary = 2131034888;
        public static int primary_dark = 2131034889;
        public static int primary_ripple = 2131034894;
        public static int primary_ripple_secondary = 2131034895;
        public static int primary_variant = 2131034900;
        public static int secondary = 2131034903;
        public static int success = 2131034908;
        public static int surface = 2131034909;
        public static int text_hint = 2131034916;
        public static int text_on_primary = 2131034917;
        public static int text_primary = 2131034918;
        public static int text_secondary = 2131034919;
        public static int warning = 2131034924;

        private color() { }
    }

    public static final class dimen {
        public static int corner_radius_lg = 2131099741;
        public static int corner_radius_md = 2131099742;
        public static int corner_radius_sm = 2131099743;
        public static int spacing_lg = 2131100439;
        public static int spacing_md = 2131100440;
        public static int spacing_sm = 2131100441;
        public static int spacing_xl = 2131100442;
        public static int spacing_xs = 2131100443;
        public static int text_size_lg = 2131100444;
        public static int text_size_md = 2131100445;
        public static int text_size_sm = 2131100446;
        public static int text_size_title = 2131100447;
        public static int text_size_xl = 2131100448;

        private dimen() { }
    }

    public static final class id {
        public static int btnClose = 2131230819;
        public static int btnIveLoggedIn = 2131230820;
        public static int btnManual = 2131230821;
        public static int layoutLoading = 2131230962;
        public static int tag_inset_applied = 2131231164;
        public static int tvStatus = 2131231206;
        public static int webView = 2131231221;

        private id() { }
    }

    public static final class layout {
        public static int activity_douyin_login = 2131427356;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() { }
    }

    public static final class style {
        public static int Theme_VedioDownload = 2131821172;
        public static int Theme_VedioDownload_Fullscreen = 2131821173;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() { }
    }
}
