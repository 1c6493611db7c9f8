package com.mimebex.guardpatrol;

public final class R {

    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int error = 2131034218;
        public static int errorContainer = 2131034219;
        public static int onBackground = 2131035068;
        public static int onError = 2131035069;
        public static int onErrorContainer = 2131035070;
        public static int onPrimary = 2131035071;
        public static int onPrimaryContainer = 2131035072;
        public static int onSecondary = 2131035073;
        public static int onSecondaryContainer = 2131035074;
        public static int onSurface = 2131035075;
        public static int onSurfaceVariant = 2131035076;
        public static int onTertiary = 2131035077;
        public static int onTertiaryContainer = 2131035078;
        public static int outline = 2131035079;
        public static int primary = 2131035080;
        public static int primaryContainer = 2131035081;
        public static int primary_container_dark_semi_transparent = 2131035082;
        public static int primary_container_semi_transparent = 2131035083;
        public static int secondary = 2131035094;
        public static int secondaryContainer = 2131035095;
        public static int surface = 2131035100;
        public static int surfaceVariant = 2131035101;
        public static int surface_dark_semi_transparent = 2131035102;
        public static int surface_semi_transparent = 2131035103;
        public static int surface_variant_dark_semi_transparent = 2131035104;
        public static int surface_variant_semi_transparent = 2131035105;
        public static int tertiary = 2131035112;
        public static int tertiaryContainer = 2131035113;
        public static int white = 2131035116;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_background = 2131165304;
        public static int bg_message_received = 2131165307;
        public static int bg_message_sent = 2131165308;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int ic_launcher_midguard_background = 2131165357;
        public static int ic_tick_double = 2131165370;
        public static int ic_tick_single = 2131165371;
        public static int status_dot = 2131165504;
        public static int watermark_background = 2131165508;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_account_approval = 2131427356;
        public static int activity_admin = 2131427357;
        public static int activity_admin_audit_log = 2131427358;
        public static int activity_call = 2131427359;
        public static int activity_chat = 2131427360;
        public static int activity_chat_list = 2131427361;
        public static int activity_checkpoint_management = 2131427362;
        public static int activity_company_onboarding = 2131427363;
        public static int activity_control_room_settings = 2131427364;
        public static int activity_guard = 2131427365;
        public static int activity_help = 2131427366;
        public static int activity_hub_management = 2131427367;
        public static int activity_hub_setup = 2131427368;
        public static int activity_log_report = 2131427369;
        public static int activity_login = 2131427370;
        public static int activity_manage_admins = 2131427371;
        public static int activity_manage_guards = 2131427372;
        public static int activity_reporting_approval = 2131427373;
        public static int activity_settings = 2131427374;
        public static int activity_site_management = 2131427375;
        public static int activity_supervisor = 2131427376;
        public static int activity_user_selection = 2131427377;
        public static int dialog_add_checkpoint = 2131427396;
        public static int dialog_add_site = 2131427397;
        public static int dialog_configure_hub = 2131427398;
        public static int dialog_dismiss_reason = 2131427399;
        public static int dialog_edit_name = 2131427400;
        public static int dialog_report_incident = 2131427401;
        public static int dialog_sensitivity = 2131427402;
        public static int item_alert = 2131427405;
        public static int item_chat = 2131427406;
        public static int item_checkpoint = 2131427407;
        public static int item_log_report = 2131427408;
        public static int item_message_received = 2131427409;
        public static int item_message_sent = 2131427410;
        public static int item_pending_account = 2131427411;
        public static int item_pending_config = 2131427412;
        public static int item_user = 2131427413;

        private layout() {
        }
    }

    public static final class menu {
        public static int admin_menu = 2131558400;
        public static int main_menu = 2131558401;
        public static int menu_chat = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_midguard = 2131623937;
        public static int ic_launcher_midguard_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class id {
        public static int action_clear_chat = 2131230779;
        public static int action_control_room = 2131230782;
        public static int action_help = 2131230784;
        public static int action_log_reports = 2131230786;
        public static int action_logout = 2131230787;
        public static int action_manage_admins = 2131230788;
        public static int action_manage_guards = 2131230789;
        public static int action_manage_hub = 2131230790;
        public static int action_manage_sites = 2131230791;
        public static int action_messages = 2131230794;
        public static int action_panic_sensitivity = 2131230798;
        public static int action_settings = 2131230799;
        public static int action_video_call = 2131230801;
        public static int action_voice_call = 2131230802;
        public static int btn_account_approvals = 2131230846;
        public static int btn_acknowledge = 2131230847;
        public static int btn_action = 2131230848;
        public static int btn_add_admin = 2131230849;
        public static int btn_add_checkpoint_manual = 2131230850;
        public static int btn_add_hub = 2131230851;
        public static int btn_add_site = 2131230852;
        public static int btn_answer = 2131230853;
        public static int btn_approve = 2131230854;
        public static int btn_approve_account = 2131230855;
        public static int btn_attach = 2131230856;
        public static int btn_clear_filters = 2131230857;
        public static int btn_decline = 2131230858;
        public static int btn_dismiss = 2131230859;
        public static int btn_end_call = 2131230860;
        public static int btn_export_audit_pdf = 2131230861;
        public static int btn_export_pdf = 2131230862;
        public static int btn_filter_date = 2131230863;
        public static int btn_flashlight = 2131230864;
        public static int btn_mute = 2131230865;
        public static int btn_onboard_company = 2131230866;
        public static int btn_reject = 2131230867;
        public static int btn_reject_account = 2131230868;
        public static int btn_report_incident = 2131230869;
        public static int btn_reporting_approvals = 2131230870;
        public static int btn_save = 2131230871;
        public static int btn_scan = 2131230872;
        public static int btn_search = 2131230873;
        public static int btn_send = 2131230874;
        public static int btn_speaker = 2131230875;
        public static int btn_submit = 2131230876;
        public static int btn_test = 2131230877;
        public static int btn_test_hubs = 2131230878;
        public static int btn_test_notification = 2131230879;
        public static int btn_view_audit_logs = 2131230880;
        public static int call_root = 2131230884;
        public static int chat_root = 2131230895;
        public static int cv_results = 2131230922;
        public static int et_address = 2131230969;
        public static int et_contact_person = 2131230970;
        public static int et_cp_delay = 2131230971;
        public static int et_cp_description = 2131230972;
        public static int et_cp_id = 2131230973;
        public static int et_cp_sequence = 2131230974;
        public static int et_cp_zone = 2131230975;
        public static int et_cust_id = 2131230976;
        public static int et_dismiss_reason = 2131230977;
        public static int et_edit_name = 2131230978;
        public static int et_edit_partition = 2131230979;
        public static int et_email = 2131230980;
        public static int et_filter_checkpoint = 2131230981;
        public static int et_filter_guard = 2131230982;
        public static int et_filter_site = 2131230983;
        public static int et_hub_name = 2131230984;
        public static int et_incident_note = 2131230985;
        public static int et_incident_type = 2131230986;
        public static int et_message = 2131230987;
        public static int et_name = 2131230988;
        public static int et_password = 2131230989;
        public static int et_phone = 2131230990;
        public static int et_port = 2131230991;
        public static int et_site_account = 2131230992;
        public static int et_site_address = 2131230993;
        public static int et_site_interval = 2131230994;
        public static int et_site_name = 2131230995;
        public static int et_wifi_password = 2131230996;
        public static int et_wifi_ssid = 2131230997;
        public static int fab_new_chat = 2131231001;
        public static int iv_avatar = 2131231056;
        public static int iv_image = 2131231057;
        public static int iv_status = 2131231058;
        public static int layout_call_controls = 2131231063;
        public static int layout_incoming_actions = 2131231064;
        public static int layout_input = 2131231065;
        public static int layout_panic_sensitivity = 2131231066;
        public static int local_view = 2131231076;
        public static int lv_active_alerts = 2131231077;
        public static int lv_admins = 2131231078;
        public static int lv_audit_logs = 2131231079;
        public static int lv_ble_devices = 2131231080;
        public static int lv_checkpoints = 2131231081;
        public static int lv_companies = 2131231082;
        public static int lv_guards_list = 2131231083;
        public static int lv_hub_devices = 2131231084;
        public static int lv_patrol_logs = 2131231085;
        public static int lv_pending_accounts = 2131231086;
        public static int lv_pending_configs = 2131231087;
        public static int lv_pending_list = 2131231088;
        public static int lv_sites = 2131231089;
        public static int pb_scanning = 2131231209;
        public static int remote_view = 2131231222;
        public static int rv_chats = 2131231232;
        public static int rv_messages = 2131231233;
        public static int rv_users = 2131231234;
        public static int seekbar_sensitivity = 2131231256;
        public static int supervisor_map = 2131231298;
        public static int switch_alarm_sound = 2131231300;
        public static int til_address = 2131231334;
        public static int til_cp_delay = 2131231335;
        public static int til_cust_id = 2131231336;
        public static int til_name = 2131231337;
        public static int til_port = 2131231338;
        public static int til_wifi_ssid = 2131231339;
        public static int toolbar = 2131231345;
        public static int tv_account_number = 2131231361;
        public static int tv_active_address = 2131231362;
        public static int tv_alert_guard = 2131231363;
        public static int tv_alert_type = 2131231364;
        public static int tv_call_status = 2131231365;
        public static int tv_caller_name = 2131231366;
        public static int tv_company_name = 2131231367;
        public static int tv_company_site_name = 2131231368;
        public static int tv_corrective_steps = 2131231369;
        public static int tv_countdown = 2131231370;
        public static int tv_cp_delay = 2131231371;
        public static int tv_cp_description = 2131231372;
        public static int tv_cp_id = 2131231373;
        public static int tv_cp_sequence = 2131231374;
        public static int tv_current_config = 2131231375;
        public static int tv_current_ssid = 2131231376;
        public static int tv_current_status = 2131231377;
        public static int tv_forgot_password = 2131231378;
        public static int tv_last_message = 2131231379;
        public static int tv_local_battery = 2131231380;
        public static int tv_log_details = 2131231381;
        public static int tv_log_main = 2131231382;
        public static int tv_log_message = 2131231383;
        public static int tv_log_timestamp = 2131231384;
        public static int tv_mimic_banner = 2131231385;
        public static int tv_name = 2131231386;
        public static int tv_patrol_guidance = 2131231387;
        public static int tv_pending_config = 2131231388;
        public static int tv_role = 2131231389;
        public static int tv_scan_instructions = 2131231390;
        public static int tv_selected_dates = 2131231391;
        public static int tv_sensitivity_label = 2131231392;
        public static int tv_sensitivity_value = 2131231393;
        public static int tv_shift_info = 2131231394;
        public static int tv_site_title = 2131231395;
        public static int tv_status_text = 2131231396;
        public static int tv_switch_mode = 2131231397;
        public static int tv_text = 2131231398;
        public static int tv_time = 2131231399;
        public static int tv_title = 2131231400;
        public static int view_status_dot = 2131231409;
        public static int webview_help = 2131231419;

        private id() {
        }
    }

    public static final class style {
        public static int Base_Theme_GuardPatrol = 2131886168;
        public static int Theme_GuardPatrol = 2131886766;
        public static int Theme_GuardPatrol_NoActionBar = 2131886767;

        private style() {
        }
    }

    public static final class raw {
        public static int error_scan = 2131755008;
        public static int my_alarm = 2131755010;
        public static int success_scan = 2131755011;

        private raw() {
        }
    }

    public static final class string {
        public static int access_denied_role = 2131820571;
        public static int access_denied_unauthorized = 2131820572;
        public static int access_pending = 2131820573;
        public static int account_approvals = 2131820574;
        public static int acknowledge = 2131820575;
        public static int active_alerts = 2131820576;
        public static int active_guards = 2131820577;
        public static int add_checkpoint = 2131820578;
        public static int add_site = 2131820579;
        public static int admin_dashboard = 2131820580;
        public static int admins = 2131820581;
        public static int alarm_sound = 2131820582;
        public static int all_dates = 2131820583;
        public static int already_have_account = 2131820584;
        public static int app_name = 2131820588;
        public static int approve = 2131820590;
        public static int assign_to_site = 2131820591;
        public static int audit_logs = 2131820592;
        public static int auth_failed_format = 2131820593;
        public static int battery_format = 2131820594;
        public static int change_role = 2131820613;
        public static int checkpoint_delay = 2131820617;
        public static int checkpoint_description = 2131820618;
        public static int checkpoint_id = 2131820619;
        public static int checkpoints = 2131820620;
        public static int clock_in_required_for_reports = 2131820622;
        public static int companies = 2131820641;
        public static int company_name = 2131820642;
        public static int confirm_dismiss = 2131820643;
        public static int connect_24ghz = 2131820644;
        public static int connecting = 2131820645;
        public static int connection_failed = 2131820646;
        public static int connection_success = 2131820647;
        public static int contact_email = 2131820648;
        public static int contact_person = 2131820649;
        public static int contact_phone = 2131820650;
        public static int control_room_settings = 2131820651;
        public static int critical_status = 2131820653;
        public static int current_config_format = 2131820654;
        public static int current_shift = 2131820655;
        public static int cust_id = 2131820656;
        public static int delete_user = 2131820657;
        public static int dismiss = 2131820658;
        public static int dismiss_reason = 2131820659;
        public static int edit_checkpoint = 2131820660;
        public static int edit_company = 2131820661;
        public static int edit_name = 2131820662;
        public static int email_address = 2131820663;
        public static int export_pdf_summary = 2131820666;
        public static int fields_blank_error = 2131820674;
        public static int firebase_database_url = 2131820675;
        public static int forgot_password = 2131820676;
        public static int friday = 2131820677;
        public static int full_name = 2131820678;
        public static int gcm_defaultSenderId = 2131820679;
        public static int generated_on = 2131820680;
        public static int google_api_key = 2131820681;
        public static int google_app_id = 2131820682;
        public static int google_crash_reporting_api_key = 2131820683;
        public static int google_storage_bucket = 2131820684;
        public static int guard_logged_out = 2131820685;
        public static int help = 2131820686;
        public static int hub_config_title = 2131820688;
        public static int hub_error_format = 2131820689;
        public static int hub_linked_success = 2131820690;
        public static int hub_name_hint = 2131820691;
        public static int hub_name_required = 2131820692;
        public static int hub_setup_instructions = 2131820693;
        public static int hub_setup_title = 2131820694;
        public static int hub_wifi_label = 2131820695;
        public static int incident_note = 2131820697;
        public static int incident_type = 2131820698;
        public static int incorrect_sequence_steps = 2131820699;
        public static int invalid_cust_id = 2131820700;
        public static int late_shift_alert = 2131820702;
        public static int ledger_summary_header = 2131820703;
        public static int log_entry_format = 2131820704;
        public static int log_note_format = 2131820705;
        public static int log_reports = 2131820706;
        public static int login = 2131820707;
        public static int logo_description = 2131820708;
        public static int manage_shift = 2131820728;
        public static int menu_clock_out = 2131820756;
        public static int menu_log_reports = 2131820757;
        public static int menu_logout = 2131820758;
        public static int menu_manage_guards = 2131820759;
        public static int menu_manage_hub = 2131820760;
        public static int menu_manage_sites = 2131820761;
        public static int mimicking_mode = 2131820762;
        public static int missed_checkpoint_alert = 2131820763;
        public static int missed_patrol_alert = 2131820764;
        public static int monday = 2131820765;
        public static int need_an_account = 2131820840;
        public static int next_checkpoint = 2131820841;
        public static int next_checkpoint_full = 2131820842;
        public static int next_checkpoint_seq = 2131820843;
        public static int next_patrol_due = 2131820844;
        public static int next_shift = 2131820845;
        public static int nfc_scan_instruction = 2131820846;
        public static int no_shift_configured = 2131820847;
        public static int no_site_assigned = 2131820848;
        public static int not_configured = 2131820849;
        public static int notification_settings = 2131820850;
        public static int onboard_company = 2131820851;
        public static int panic_alert_message = 2131820852;
        public static int panic_sensitivity = 2131820853;
        public static int panic_sensitivity_summary = 2131820854;
        public static int password = 2131820855;
        public static int patrol_complete = 2131820861;
        public static int patrol_interval = 2131820862;
        public static int pdf_saved_downloads = 2131820863;
        public static int pending_approvals = 2131820864;
        public static int pending_config_format = 2131820865;
        public static int percentage_format = 2131820866;
        public static int port_hint = 2131820867;
        public static int profile_not_matched = 2131820868;
        public static int project_id = 2131820869;
        public static int ready_to_clock_in = 2131820870;
        public static int ready_to_scan = 2131820871;
        public static int register = 2131820872;
        public static int registration_success = 2131820873;
        public static int reject = 2131820874;
        public static int report_incident_alert = 2131820875;
        public static int reporting_approvals = 2131820876;
        public static int request_submitted = 2131820877;
        public static int reset_email_sent = 2131820878;
        public static int reset_failed = 2131820879;
        public static int return_to_admin = 2131820880;
        public static int role_guard = 2131820881;
        public static int role_supervisor = 2131820882;
        public static int saturday = 2131820883;
        public static int save_changes = 2131820884;
        public static int saved_locally = 2131820885;
        public static int scan_instructions = 2131820886;
        public static int search = 2131820887;
        public static int select_days = 2131820892;
        public static int select_role = 2131820893;
        public static int select_site = 2131820894;
        public static int sensitivity_updated = 2131820895;
        public static int server_address_hint = 2131820896;
        public static int settings = 2131820897;
        public static int shift_end = 2131820898;
        public static int shift_ended_alert = 2131820899;
        public static int shift_saved = 2131820900;
        public static int shift_start = 2131820901;
        public static int site_address = 2131820904;
        public static int site_management = 2131820905;
        public static int site_name = 2131820906;
        public static int start_hub_setup = 2131820907;
        public static int status_active = 2131820908;
        public static int status_overdue = 2131820910;
        public static int status_pending_approval = 2131820911;
        public static int status_ready = 2131820912;
        public static int street_address = 2131820913;
        public static int submit_request = 2131820914;
        public static int sunday = 2131820915;
        public static int suspicious_activity = 2131820916;
        public static int system_automation = 2131820917;
        public static int system_offline_caching = 2131820918;
        public static int system_online = 2131820919;
        public static int test_connection = 2131820920;
        public static int test_notification = 2131820921;
        public static int test_notification_body = 2131820922;
        public static int testing_connection = 2131820923;
        public static int thursday = 2131820924;
        public static int today = 2131820925;
        public static int toggle_flashlight = 2131820926;
        public static int tuesday = 2131820927;
        public static int unknown_guard = 2131820928;
        public static int wednesday = 2131820929;
        public static int wifi_detection_error = 2131820930;
        public static int wifi_password_hint = 2131820931;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
