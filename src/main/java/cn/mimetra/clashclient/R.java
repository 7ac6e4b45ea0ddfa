package cn.mimetra.clashclient;

public final class R {

  private R() {}

  public static final class layout {
    public static int activity_main = 2131427356;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131558444;
    public static int tab_login = 2131558607;
    public static int tab_register = 2131558608;
    public static int tab_code_login = 2131558606;
    public static int hint_email = 2131558492;
    public static int hint_password = 2131558493;
    public static int hint_code = 2131558491;
    public static int action_login = 2131558433;
    public static int action_send_code = 2131558440;
    public static int action_code_login = 2131558427;
    public static int action_open_register = 2131558435;
    public static int action_forgot_password = 2131558432;
    public static int action_refresh = 2131558438;
    public static int action_copy_invite_link = 2131558429;
    public static int invite_code_desc = 2131558499;
    public static int invite_invited_count = 2131558500;
    public static int invite_link_label = 2131558501;
    public static int code_sent_hint = 2131558467;
    public static int code_login_hint = 2131558466;
    public static int register_requires = 2131558587;
    public static int register_redirect_note = 2131558586;
    public static int label_traffic = 2131558510;
    public static int label_days = 2131558503;
    public static int label_nodes = 2131558507;
    public static int label_plan = 2131558508;
    public static int label_invite = 2131558504;
    public static int label_announcement = 2131558502;
    public static int action_code_resend_wait = 2131558428;
    public static int action_disconnect = 2131558430;
    public static int action_download = 2131558431;
    public static int action_logout = 2131558434;
    public static int action_pick_apps = 2131558436;
    public static int action_purchase = 2131558437;
    public static int action_refresh_nodes = 2131558439;
    public static int action_test_delay = 2131558441;
    public static int action_test_delay_stop = 2131558442;
    public static int app_picker_cancel = 2131558445;
    public static int app_picker_clear = 2131558446;
    public static int app_picker_empty = 2131558447;
    public static int app_picker_no_match = 2131558448;
    public static int app_picker_save = 2131558449;
    public static int app_picker_search = 2131558450;
    public static int app_picker_select_all = 2131558451;
    public static int app_picker_selected_format = 2131558452;
    public static int app_picker_show_system = 2131558453;
    public static int app_picker_system_tag = 2131558454;
    public static int app_picker_title_blacklist = 2131558455;
    public static int app_picker_title_whitelist = 2131558456;
    public static int connect_password_cancel = 2131558468;
    public static int connect_password_confirm = 2131558469;
    public static int connect_password_empty = 2131558470;
    public static int connect_password_hint_default = 2131558471;
    public static int connect_password_input_hint = 2131558472;
    public static int connect_password_title = 2131558473;
    public static int connect_password_wrong = 2131558474;
    public static int delay_all_timeout = 2131558477;
    public static int delay_needs_connection = 2131558478;
    public static int delay_result_format = 2131558479;
    public static int delay_test_hint = 2131558480;
    public static int delay_testing = 2131558481;
    public static int delay_testing_format = 2131558482;
    public static int error_code_email_required = 2131558484;
    public static int error_code_required = 2131558485;
    public static int error_dialog_copy = 2131558486;
    public static int error_dialog_feedback_title = 2131558487;
    public static int error_dialog_title = 2131558488;
    public static int error_fgs_denied = 2131558489;
    public static int error_reset_unavailable = 2131558490;
    public static int integrity_exit = 2131558496;
    public static int integrity_modified = 2131558497;
    public static int integrity_title = 2131558498;
    public static int label_mode = 2131558505;
    public static int label_node = 2131558506;
    public static int label_split = 2131558509;
    public static int mode_global = 2131558568;
    public static int mode_hint_global = 2131558569;
    public static int mode_hint_rule = 2131558570;
    public static int mode_rule = 2131558571;
    public static int network_slow_retrying = 2131558573;
    public static int node_takes_effect_hint = 2131558574;
    public static int notification_channel_description = 2131558576;
    public static int notification_channel_name = 2131558577;
    public static int notification_connected = 2131558578;
    public static int option_auto_login = 2131558579;
    public static int option_remember_account = 2131558580;
    public static int popup_close = 2131558581;
    public static int popup_close_waiting = 2131558582;
    public static int purchase_title = 2131558583;
    public static int split_blacklist = 2131558590;
    public static int split_hint_blacklist = 2131558591;
    public static int split_hint_off = 2131558592;
    public static int split_hint_whitelist = 2131558593;
    public static int split_off = 2131558594;
    public static int split_selected_format = 2131558595;
    public static int split_whitelist = 2131558596;
    public static int state_connected = 2131558597;
    public static int state_connecting = 2131558598;
    public static int state_disconnected = 2131558599;
    public static int field_email = 2131558609;
    public static int field_password = 2131558610;
    public static int field_code = 2131558611;
    public static int action_register = 2131558612;
    public static int action_reset_password = 2131558613;
    public static int invite_copy_link = 2131558614;
    public static int plan_card_refresh_description = 2131558615;
    public static int status_multiple_plans = 2131558616;
    public static int empty_subscription = 2131558617;
    public static int status_expired = 2131558618;
    private string() {}
  }

  public static final class color {
    public static int bg = 2131034146;
    public static int card = 2131034157;
    public static int accent = 2131034137;
    public static int on_accent = 2131034191;
    public static int text_primary = 2131034212;
    public static int text_secondary = 2131034213;
    public static int connect_off = 2131034162;
    public static int connect_on = 2131034163;
    public static int delay_bad = 2131034164;
    public static int delay_fair = 2131034165;
    public static int delay_good = 2131034166;
    private color() {}
  }

  public static final class style {
    public static int Theme_ClashClient = 2131624211;
    private style() {}
  }

  public static final class id {
    public static int backgroundHost = 2131230805;
    public static int popupHost = 2131230954;
    public static int topBarHost = 2131231040;
    public static int updateBarHost = 2131231048;
    public static int contentScroll = 2131230840;
    public static int contentRoot = 2131230839;
    public static int homePanel = 2131230891;
    public static int mainPanel = 2131230919;
    public static int minePanel = 2131230924;
    public static int plansPanelHost = 2131230951;
    public static int pluginsPanelHost = 2131230952;
    public static int themeSettingsHost = 2131231033;
    public static int bottomBarHost = 2131230813;
    public static int authCardHost = 2131230800;
    public static int statsRowHost = 2131231010;
    public static int connectCardHost = 2131230834;
    public static int modeCardHost = 2131230925;
    public static int nodeCardHost = 2131230932;
    public static int planCardHost = 2131230950;
    public static int purchaseCardHost = 2131230959;
    public static int inviteCard = 2131230905;
    public static int logCardHost = 2131230918;
    public static int accountInfoHost = 2131230764;
    public static int announcementCardHost = 2131230795;
    private id() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165277;
    public static int ic_launcher_foreground = 2131165278;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    public static int network_security_config = 2131755009;
    private xml() {}
  }
}
