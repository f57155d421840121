package io.github.dallevio.openview;

/**
 * Helper class that exposes runtime resource IDs through static fields.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968584;

    public static int ic_launcher_foreground = 2130968585;

    public static int ic_launcher_monochrome = 2130968586;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int about_app_desc = 2131296305;

    public static int about_app_name = 2131296256;

    public static int about_author_label = 2131296257;

    public static int about_created_by = 2131296258;

    public static int about_demo_feature_1 = 2131296310;

    public static int about_follow_github_label = 2131296259;

    public static int about_follow_github_url = 2131296260;

    public static int about_follow_instagram_label = 2131296261;

    public static int about_follow_instagram_url = 2131296262;

    public static int about_lib_compose_license = 2131296263;

    public static int about_lib_compose_name = 2131296264;

    public static int about_lib_coroutines_license = 2131296265;

    public static int about_lib_coroutines_name = 2131296266;

    public static int about_lib_datastore_license = 2131296267;

    public static int about_lib_datastore_name = 2131296268;

    public static int about_lib_navigation_license = 2131296269;

    public static int about_lib_navigation_name = 2131296270;

    public static int about_lib_room_license = 2131296271;

    public static int about_lib_room_name = 2131296272;

    public static int about_libraries_header = 2131296273;

    public static int about_license_label = 2131296274;

    public static int about_license_value = 2131296275;

    public static int about_mission_desc = 2131296276;

    public static int about_mission_title = 2131296277;

    public static int about_permission_notice = 2131296278;

    public static int about_release_variant = 2131296311;

    public static int about_repository_label = 2131296279;

    public static int about_repository_value = 2131296280;

    public static int about_source_code_github = 2131296281;

    public static int about_support_body = 2131296282;

    public static int about_support_title = 2131296283;

    public static int about_title = 2131296284;

    public static int about_version_label = 2131296285;

    public static int about_version_value = 2131296286;

    public static int action_close = 2131296287;

    public static int action_double_tap_zoom = 2131296288;

    public static int action_fit_mode = 2131296289;

    public static int action_fit_page = 2131296290;

    public static int action_fit_width = 2131296291;

    public static int action_info = 2131296292;

    public static int action_jump_to_page = 2131296293;

    public static int action_night_mode = 2131296294;

    public static int action_open = 2131296295;

    public static int action_search = 2131296296;

    public static int action_search_close = 2131296297;

    public static int action_search_next = 2131296298;

    public static int action_search_prev = 2131296299;

    public static int action_settings = 2131296300;

    public static int action_wrap_text = 2131296301;

    public static int action_zoom_in = 2131296302;

    public static int action_zoom_out = 2131296303;

    public static int action_zoom_reset = 2131296304;

    public static int app_author = 2131296306;

    public static int app_name = 2131296307;

    public static int app_repo_url = 2131296308;

    public static int app_tagline = 2131296309;

    public static int code_language_label = 2131296319;

    public static int content_desc_fast_scrollbar = 2131296320;

    public static int content_desc_selected = 2131296321;

    public static int dialog_cancel = 2131296324;

    public static int dialog_jump_go = 2131296325;

    public static int dialog_jump_hint = 2131296326;

    public static int dialog_jump_title = 2131296327;

    public static int docx_empty = 2131296312;

    public static int empty_all_desc = 2131296329;

    public static int empty_all_title = 2131296330;

    public static int empty_code_desc = 2131296331;

    public static int empty_code_title = 2131296332;

    public static int empty_pdf_desc = 2131296333;

    public static int empty_pdf_title = 2131296334;

    public static int empty_text_desc = 2131296335;

    public static int empty_text_title = 2131296336;

    public static int empty_word_desc = 2131296337;

    public static int empty_word_title = 2131296338;

    public static int file_meta_info = 2131296339;

    public static int home_device_documents_header = 2131296340;

    public static int home_more_options = 2131296341;

    public static int home_open_file_button = 2131296342;

    public static int home_open_file_desc = 2131296343;

    public static int home_recent_files_header = 2131296344;

    public static int home_remove_from_recents = 2131296345;

    public static int home_scanning_documents = 2131296346;

    public static int home_storage_permission_button = 2131296347;

    public static int home_storage_permission_desc = 2131296348;

    public static int home_storage_permission_title = 2131296349;

    public static int home_title_all = 2131296350;

    public static int home_title_code = 2131296351;

    public static int home_title_pdf = 2131296352;

    public static int home_title_text = 2131296353;

    public static int home_title_word = 2131296354;

    public static int loading_chunk_large = 2131296313;

    public static int nav_about = 2131296414;

    public static int nav_back = 2131296415;

    public static int nav_home = 2131296416;

    public static int nav_settings = 2131296417;

    public static int pdf_page_counter = 2131296420;

    public static int search_match_counter = 2131296423;

    public static int search_no_matches = 2131296424;

    public static int search_placeholder = 2131296425;

    public static int settings_about_app_desc = 2131296427;

    public static int settings_about_app_title = 2131296428;

    public static int settings_check_updates_desc = 2131296429;

    public static int settings_check_updates_title = 2131296430;

    public static int settings_font_size_decrease = 2131296431;

    public static int settings_font_size_desc = 2131296432;

    public static int settings_font_size_increase = 2131296433;

    public static int settings_font_size_title = 2131296434;

    public static int settings_font_size_value = 2131296435;

    public static int settings_preview_label = 2131296436;

    public static int settings_preview_sample = 2131296437;

    public static int settings_privacy_badge_desc = 2131296438;

    public static int settings_privacy_badge_title = 2131296439;

    public static int settings_section_about = 2131296440;

    public static int settings_section_appearance = 2131296441;

    public static int settings_section_reading = 2131296442;

    public static int settings_section_updates = 2131296443;

    public static int settings_theme_dark = 2131296444;

    public static int settings_theme_forest = 2131296445;

    public static int settings_theme_light = 2131296446;

    public static int settings_theme_red = 2131296447;

    public static int settings_theme_system = 2131296448;

    public static int settings_theme_title = 2131296449;

    public static int settings_title = 2131296450;

    public static int status_unsupported = 2131296455;

    public static int tab_all = 2131296458;

    public static int tab_code = 2131296459;

    public static int tab_pdf = 2131296460;

    public static int tab_text = 2131296461;

    public static int tab_word = 2131296462;

    public static int unsupported_default_filename = 2131296466;

    public static int unsupported_format_desc = 2131296467;

    public static int unsupported_format_title = 2131296468;

    public static int unsupported_legacy_doc_desc = 2131296469;

    public static int unsupported_legacy_doc_title = 2131296470;

    public static int update_button_cancel = 2131296471;

    public static int update_button_not_now = 2131296472;

    public static int update_button_settings = 2131296473;

    public static int update_button_update_now = 2131296474;

    public static int update_dialog_message = 2131296475;

    public static int update_dialog_title = 2131296476;

    public static int update_error_digest_mismatch = 2131296477;

    public static int update_error_download_failed = 2131296478;

    public static int update_error_network = 2131296479;

    public static int update_error_no_apk = 2131296480;

    public static int update_permission_required = 2131296481;

    public static int update_status_checking = 2131296482;

    public static int update_status_downloading = 2131296483;

    public static int update_status_up_to_date = 2131296484;

    public static int update_status_verifying = 2131296485;

    public static int viewer_empty_file = 2131296486;

    public static int viewer_error_docx_invalid = 2131296487;

    public static int viewer_error_image_corrupt = 2131296488;

    public static int viewer_error_image_invalid = 2131296489;

    public static int viewer_error_image_oom = 2131296490;

    public static int viewer_error_pdf_invalid = 2131296491;

    public static int viewer_error_pdf_password = 2131296492;

    public static int viewer_error_read_failed = 2131296493;

    public static int viewer_title_code = 2131296494;

    public static int viewer_title_docx = 2131296495;

    public static int viewer_title_image = 2131296496;

    public static int viewer_title_pdf = 2131296497;

    public static int viewer_title_text = 2131296498;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int file_paths = 2131492866;

    private xml() {}
  }
}
