package com.elrafen.photoshootingtour;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int actionsheet_dialog_in = 2130771980;
        public static int actionsheet_dialog_out = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static int actionsheet_blue = 2131034139;
        public static int actionsheet_gray = 2131034140;
        public static int actionsheet_red = 2131034141;
        public static int alertdialog_line = 2131034162;
        public static int black = 2131034169;
        public static int btn_selected = 2131034176;
        public static int btn_text_can_press = 2131034177;
        public static int btn_text_cant_press = 2131034178;
        public static int btn_unselected = 2131034179;
        public static int charcoal_grey = 2131034186;
        public static int dialog_btn_color = 2131034229;
        public static int forget_page_et_input_activated_color = 2131034238;
        public static int forget_page_et_input_color = 2131034239;
        public static int fragment_background = 2131034240;
        public static int input_code_focused = 2131034243;
        public static int input_code_normal = 2131034244;
        public static int login_page_edit_hint_color = 2131034245;
        public static int no_connection = 2131034869;
        public static int regain_btn_color = 2131034881;
        public static int textInputLayout = 2131034894;
        public static int textview_color = 2131034895;
        public static int trans = 2131034898;
        public static int tv_selected = 2131034899;
        public static int tv_unselected = 2131034900;
        public static int underline_color = 2131034901;
        public static int upload_btn_dis_clickable = 2131034902;
        public static int white = 2131034904;
        public static int wire_transmission = 2131034905;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int btn_text_size = 2131099738;
        public static int login_page_margin_left = 2131099814;
        public static int login_page_margin_right = 2131099815;
        public static int login_page_margin_top = 2131099816;
        public static int nav_title_text_size = 2131100412;
        public static int red_dot_height = 2131100428;
        public static int red_dot_width = 2131100429;
        public static int underline_height = 2131100442;
        public static int underline_margin_top = 2131100443;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int actionsheet_bottom_normal = 2131165303;
        public static int actionsheet_bottom_pressed = 2131165304;
        public static int actionsheet_bottom_selector = 2131165305;
        public static int actionsheet_middle_normal = 2131165306;
        public static int actionsheet_middle_pressed = 2131165307;
        public static int actionsheet_middle_selector = 2131165308;
        public static int actionsheet_single_normal = 2131165309;
        public static int actionsheet_single_pressed = 2131165310;
        public static int actionsheet_single_selector = 2131165311;
        public static int actionsheet_top_normal = 2131165312;
        public static int actionsheet_top_pressed = 2131165313;
        public static int actionsheet_top_selector = 2131165314;
        public static int alert_bg = 2131165335;
        public static int alert_btn_left_pressed = 2131165336;
        public static int alert_btn_right_pressed = 2131165337;
        public static int alert_btn_single_pressed = 2131165338;
        public static int alertdialog_left_selector = 2131165339;
        public static int alertdialog_right_selector = 2131165340;
        public static int alertdialog_single_selector = 2131165341;
        public static int back_btn = 2131165344;
        public static int back_white_btn = 2131165345;
        public static int bg_red_dot = 2131165346;
        public static int bound_visitor = 2131165347;
        public static int camera_import_bg = 2131165359;
        public static int cb_pwd_white = 2131165360;
        public static int cb_reset_pwd = 2131165361;
        public static int charge_user_count = 2131165362;
        public static int checkbox_checked = 2131165363;
        public static int checkbox_unchecked = 2131165364;
        public static int checked = 2131165365;
        public static int connection_type = 2131165366;
        public static int delete_btn = 2131165367;
        public static int first_page_icon = 2131165373;
        public static int gradient_ramp = 2131165375;
        public static int icon = 2131165390;
        public static int job_account = 2131165394;
        public static int job_account_press = 2131165395;
        public static int login_page = 2131165396;
        public static int login_page_checkbox = 2131165397;
        public static int login_page_logo = 2131165398;
        public static int logo_drawable = 2131165399;
        public static int me = 2131165421;
        public static int me_press = 2131165422;
        public static int metering_af_3d_tracking = 2131165423;
        public static int metering_af_auto_area = 2131165424;
        public static int metering_af_dynamic_area = 2131165425;
        public static int metering_af_single_point = 2131165426;
        public static int metering_exposure_center_weighted_average_canon = 2131165427;
        public static int metering_exposure_center_weighted_nikon = 2131165428;
        public static int metering_exposure_evaluative_canon = 2131165429;
        public static int metering_exposure_matrix_nikon = 2131165430;
        public static int metering_exposure_partial = 2131165431;
        public static int metering_exposure_spot = 2131165432;
        public static int next_page = 2131165471;
        public static int no_picture = 2131165472;
        public static int num_of_shots = 2131165485;
        public static int personal_center = 2131165486;
        public static int previous_page = 2131165487;
        public static int pwd_hide = 2131165489;
        public static int pwd_hide_white = 2131165490;
        public static int pwd_show = 2131165491;
        public static int pwd_show_white = 2131165492;
        public static int radius_rec = 2131165493;
        public static int same_day_service = 2131165494;
        public static int select_all_checkbox = 2131165495;
        public static int select_pic_checkbox = 2131165496;
        public static int settings_btn = 2131165497;
        public static int settings_enter = 2131165498;
        public static int settings_logo = 2131165499;
        public static int shootingmode_adep = 2131165500;
        public static int shootingmode_auto = 2131165501;
        public static int shootingmode_av = 2131165502;
        public static int shootingmode_bulb = 2131165503;
        public static int shootingmode_close_up = 2131165504;
        public static int shootingmode_creativeauto = 2131165505;
        public static int shootingmode_dep = 2131165506;
        public static int shootingmode_flash_off = 2131165507;
        public static int shootingmode_landscape = 2131165508;
        public static int shootingmode_lock = 2131165509;
        public static int shootingmode_m = 2131165510;
        public static int shootingmode_night_scene_portrait = 2131165511;
        public static int shootingmode_portrait = 2131165512;
        public static int shootingmode_program = 2131165513;
        public static int shootingmode_sports = 2131165514;
        public static int shootingmode_tv = 2131165515;
        public static int shootingmode_unknown = 2131165516;
        public static int shot_or_charge_headline_bg = 2131165517;
        public static int storage_space = 2131165518;
        public static int trans_bg = 2131165523;
        public static int uncheck = 2131165524;
        public static int uncheck_black = 2131165525;
        public static int unchecked_gray = 2131165526;
        public static int user_icon = 2131165527;
        public static int whitebalance_auto = 2131165528;
        public static int whitebalance_cloudy = 2131165529;
        public static int whitebalance_color_temperature = 2131165530;
        public static int whitebalance_custom1 = 2131165531;
        public static int whitebalance_custom2 = 2131165532;
        public static int whitebalance_custom3 = 2131165533;
        public static int whitebalance_custom4 = 2131165534;
        public static int whitebalance_custom5 = 2131165535;
        public static int whitebalance_daylight = 2131165536;
        public static int whitebalance_flash = 2131165537;
        public static int whitebalance_fluorescent = 2131165538;
        public static int whitebalance_manual1 = 2131165539;
        public static int whitebalance_manual2 = 2131165540;
        public static int whitebalance_manual3 = 2131165541;
        public static int whitebalance_manual4 = 2131165542;
        public static int whitebalance_manual5 = 2131165543;
        public static int whitebalance_shade = 2131165544;
        public static int whitebalance_tungsten = 2131165545;
        public static int whitebalance_unknown = 2131165546;
        public static int workbench = 2131165547;
        public static int workbench_press = 2131165548;

        private drawable() {
        }
    }

    public static final class font {
        public static int calibri = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int album_dropdown_iv = 2131296347;
        public static int btn_camera_import = 2131296409;
        public static int btn_confirm = 2131296410;
        public static int btn_log_out = 2131296412;
        public static int btn_login = 2131296413;
        public static int btn_next_step = 2131296414;
        public static int btn_scan_code = 2131296416;
        public static int btn_to_select_pic = 2131296417;
        public static int btn_upload = 2131296418;
        public static int camera_import_empty_view = 2131296422;
        public static int cb_confirm_visible = 2131296426;
        public static int cb_pwd_visible = 2131296427;
        public static int cb_select = 2131296428;
        public static int cb_select_all = 2131296429;
        public static int cb_select_item = 2131296430;
        public static int delete_btn = 2131296472;
        public static int dialog_cancel = 2131296481;
        public static int empty_view = 2131296506;
        public static int et_confirm_pwd = 2131296512;
        public static int et_phone_num = 2131296513;
        public static int et_reset_pwd = 2131296514;
        public static int et_secret_num = 2131296515;
        public static int folder_list_container = 2131296534;
        public static int folder_name_tv = 2131296535;
        public static int img_line = 2131296562;
        public static int iv_arrow = 2131296571;
        public static int iv_connection = 2131296573;
        public static int iv_enter = 2131296574;
        public static int iv_logo = 2131296577;
        public static int iv_next = 2131296579;
        public static int iv_no_picture = 2131296580;
        public static int iv_pic = 2131296581;
        public static int iv_pre = 2131296582;
        public static int iv_select_item = 2131296584;
        public static int iv_storage = 2131296585;
        public static int iv_to_settings = 2131296587;
        public static int lLayout_bg = 2131296590;
        public static int lLayout_content = 2131296591;
        public static int ll_layout = 2131296603;
        public static int ll_top_bar = 2131296605;
        public static int progress_bar = 2131296711;
        public static int recyclerView = 2131296718;
        public static int red_dot = 2131296719;
        public static int refresh_layout = 2131296720;
        public static int rl_bottom = 2131296726;
        public static int rl_check_version = 2131296728;
        public static int rl_clear_cache = 2131296729;
        public static int rl_empty = 2131296730;
        public static int rv_select_pic = 2131296737;
        public static int rv_work_bench = 2131296738;
        public static int sLayout_content = 2131296739;
        public static int select_folder_layout = 2131296775;
        public static int tb_job_account = 2131296837;
        public static int tl_bottom = 2131296859;
        public static int tl_shot_data = 2131296860;
        public static int top_back_btn = 2131296864;
        public static int tv_app_version = 2131296874;
        public static int tv_binding_counts = 2131296875;
        public static int tv_cache_capacity = 2131296876;
        public static int tv_camera_import = 2131296877;
        public static int tv_cameraman = 2131296878;
        public static int tv_charger_counts = 2131296879;
        public static int tv_check_update = 2131296880;
        public static int tv_connection = 2131296882;
        public static int tv_count = 2131296883;
        public static int tv_current = 2131296884;
        public static int tv_empty_text = 2131296885;
        public static int tv_finish_time = 2131296886;
        public static int tv_forget_secret = 2131296889;
        public static int tv_name = 2131296891;
        public static int tv_nickname = 2131296892;
        public static int tv_number = 2131296893;
        public static int tv_protocol = 2131296896;
        public static int tv_regain_verify_code = 2131296897;
        public static int tv_reminder = 2131296898;
        public static int tv_server_count = 2131296900;
        public static int tv_server_counts = 2131296901;
        public static int tv_shot_counts = 2131296902;
        public static int tv_show_info = 2131296903;
        public static int tv_storage_space = 2131296904;
        public static int tv_version_code = 2131296907;
        public static int txt_cancel = 2131296908;
        public static int txt_msg = 2131296909;
        public static int txt_title = 2131296910;
        public static int user_protocol = 2131296916;
        public static int vcv_verify = 2131296917;
        public static int versionchecklib_version_dialog_commit = 2131296922;
        public static int viewPager = 2131296924;
        public static int vp_job_account = 2131296934;
        public static int wb_view = 2131296935;
        public static int zxing_barcode_scanner = 2131296946;
        public static int zxing_barcode_surface = 2131296947;
        public static int zxing_status_view = 2131296956;
        public static int zxing_viewfinder_view = 2131296957;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_camera_import = 2131492892;
        public static int activity_capture = 2131492893;
        public static int activity_code_input = 2131492895;
        public static int activity_forget_pwd = 2131492896;
        public static int activity_home_page = 2131492897;
        public static int activity_login = 2131492899;
        public static int activity_reset_pwd = 2131492901;
        public static int activity_select_pic = 2131492902;
        public static int activity_settings = 2131492903;
        public static int activity_web_view = 2131492904;
        public static int custom_barcode_scanner = 2131492915;
        public static int empty_iv_layout = 2131492933;
        public static int empty_tv_layout = 2131492934;
        public static int fragment_job_account = 2131492935;
        public static int fragment_mine = 2131492936;
        public static int fragment_shot_or_charge_data = 2131492937;
        public static int fragment_work_bench = 2131492938;
        public static int header_layout = 2131492939;
        public static int item_loading = 2131492940;
        public static int item_select_pic_layout = 2131492941;
        public static int item_shot_data_layout = 2131492942;
        public static int item_work_bench_layout = 2131492943;
        public static int top_back_btn = 2131493022;
        public static int underline_edittext = 2131493023;
        public static int view_actionsheet = 2131493024;
        public static int view_alertdialog = 2131493025;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_is_running = 2131820578;
        public static int app_name = 2131820579;
        public static int app_name_and_version = 2131820580;
        public static int app_version = 2131820581;
        public static int check_version = 2131820592;
        public static int clear_cache = 2131820593;
        public static int code_input_show_info = 2131820595;
        public static int confirm = 2131820596;
        public static int confirm_your_pwd = 2131820597;
        public static int connect_failed = 2131820598;
        public static int connect_success = 2131820599;
        public static int enter_your_pwd = 2131820602;
        public static int input_code_regain = 2131820610;
        public static int input_code_regain_after_some_seconds = 2131820611;
        public static int job_account = 2131820613;
        public static int keep_network_normal_for_upload = 2131820614;
        public static int location_dialog_text = 2131820633;
        public static int login_page_useragreement = 2131820634;
        public static int logout = 2131820635;
        public static int me = 2131820673;
        public static int network_connected = 2131820736;
        public static int network_disconnected = 2131820737;
        public static int network_not_connected = 2131820738;
        public static int number_of_people_served_and_shots_taken = 2131820739;
        public static int qr_code_invalidate = 2131820755;
        public static int reset_code = 2131820758;
        public static int total_number_of_paying_tourists_and_revenue = 2131820797;
        public static int version_update_title = 2131820798;
        public static int workbench = 2131820812;
        public static int workbench_reminder = 2131820813;
        public static int worker_content_text = 2131820814;

        private string() {
        }
    }

    public static final class style {
        public static int ActionSheetDialogAnimation = 2131886080;
        public static int ActionSheetDialogStyle = 2131886081;
        public static int AlertDialogStyle = 2131886084;
        public static int Base_Theme_PhotoShootingTour = 2131886197;
        public static int ETitle = 2131886368;
        public static int EditScreenTextInputLayoutStyle = 2131886371;
        public static int ForgetPwdETInputStyle = 2131886372;
        public static int SplashTheme = 2131886486;
        public static int Theme_PhotoShootingTour = 2131886714;
        public static int shot_date_textview_style = 2131887200;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_filter = 2132017154;
        public static int file_paths = 2132017155;

        private xml() {
        }
    }
}
