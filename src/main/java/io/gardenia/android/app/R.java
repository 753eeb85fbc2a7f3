package io.gardenia.android.app;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f060019;

    public static int accent_variant = 0x7f06001c;

    public static int background = 0x7f06001f;

    public static int black = 0x7f060026;

    public static int error = 0x7f06005f;

    public static int expired = 0x7f060062;

    public static int gray_dark = 0x7f060065;

    public static int gray_light = 0x7f060066;

    public static int gray_medium = 0x7f060067;

    public static int ic_launcher_background = 0x7f06006a;

    public static int info = 0x7f06006b;

    public static int on_accent = 0x7f0602fc;

    public static int on_background = 0x7f0602fd;

    public static int on_background_secondary = 0x7f0602fe;

    public static int on_error = 0x7f0602ff;

    public static int on_primary = 0x7f060300;

    public static int on_secondary = 0x7f060301;

    public static int on_surface = 0x7f060302;

    public static int on_surface_variant = 0x7f060303;

    public static int primary = 0x7f060305;

    public static int primary_variant = 0x7f06030e;

    public static int secondary = 0x7f060311;

    public static int secondary_variant = 0x7f060316;

    public static int success = 0x7f060317;

    public static int surface = 0x7f060318;

    public static int surface_variant = 0x7f060319;

    public static int transparent = 0x7f060322;

    public static int warning = 0x7f060323;

    public static int white = 0x7f060324;

    private color() {}
  }

  public static final class drawable {
    public static int ad_label_background = 0x7f080077;

    public static int ic_check_circle = 0x7f080091;

    public static int ic_chevron_right = 0x7f080092;

    public static int ic_copy = 0x7f080095;

    public static int ic_delete = 0x7f080096;

    public static int ic_expand_less = 0x7f080097;

    public static int ic_expand_more = 0x7f080098;

    public static int ic_globe = 0x7f080099;

    public static int ic_launcher_background = 0x7f08009b;

    public static int ic_network_slash = 0x7f0800a3;

    public static int ic_ping = 0x7f0800a4;

    public static int ic_refresh = 0x7f0800a5;

    public static int logo_tel_old = 0x7f0800a9;

    public static int simple_logo = 0x7f0800f3;

    public static int simple_logo_padded = 0x7f0800f4;

    public static int simple_logo_round = 0x7f0800f5;

    private drawable() {}
  }

  public static final class id {
    public static int action_disconnect = 0x7f0a003d;

    public static int action_refresh = 0x7f0a0045;

    public static int app_navigation = 0x7f0a0054;

    public static int b_connect = 0x7f0a005d;

    public static int b_disconnect = 0x7f0a005e;

    public static int buttonAddFromClipboard = 0x7f0a006b;

    public static int buttonConnect = 0x7f0a006c;

    public static int buttonDeleteSubscription = 0x7f0a006d;

    public static int buttonLogs = 0x7f0a006e;

    public static int buttonPingSubscription = 0x7f0a0070;

    public static int buttonRefreshSubscription = 0x7f0a0071;

    public static int detailsText = 0x7f0a00a4;

    public static int emptyStateView = 0x7f0a00c0;

    public static int et_key_input = 0x7f0a00c6;

    public static int expandIcon = 0x7f0a00c8;

    public static int levelText = 0x7f0a0103;

    public static int loader = 0x7f0a0109;

    public static int locationName = 0x7f0a010b;

    public static int locationsRecyclerView = 0x7f0a010c;

    public static int logsRecyclerView = 0x7f0a010d;

    public static int messageText = 0x7f0a012a;

    public static int my_nav_host_fragment = 0x7f0a014c;

    public static int pingProgress = 0x7f0a0181;

    public static int pingText = 0x7f0a0182;

    public static int progressBar = 0x7f0a0189;

    public static int promoButton = 0x7f0a018f;

    public static int promoDescription = 0x7f0a0190;

    public static int promoTitle = 0x7f0a0191;

    public static int recyclerLogs = 0x7f0a0195;

    public static int recyclerNodes = 0x7f0a0196;

    public static int selectedIndicator = 0x7f0a01b9;

    public static int selectionIndicator = 0x7f0a01ba;

    public static int subscriptionDetails = 0x7f0a01e5;

    public static int subscriptionExpiry = 0x7f0a01e6;

    public static int subscriptionInfoCard = 0x7f0a01e7;

    public static int subscriptionName = 0x7f0a01e8;

    public static int tabLayout = 0x7f0a01eb;

    public static int textActive = 0x7f0a01fc;

    public static int textDetails = 0x7f0a01fd;

    public static int textEmoji = 0x7f0a01fe;

    public static int textEmptyState = 0x7f0a01ff;

    public static int textLatency = 0x7f0a0201;

    public static int textLevel = 0x7f0a0202;

    public static int textLogsEmpty = 0x7f0a0203;

    public static int textMessage = 0x7f0a0204;

    public static int textName = 0x7f0a0205;

    public static int textTimestamp = 0x7f0a0209;

    public static int timeText = 0x7f0a0215;

    public static int toolbar = 0x7f0a021a;

    public static int tv_input_title = 0x7f0a0229;

    public static int vpn_main = 0x7f0a0239;

    private id() {}
  }

  public static final class layout {
    public static int activity_import = 0x7f0d001c;

    public static int activity_logs = 0x7f0d001d;

    public static int activity_subscription_main = 0x7f0d001e;

    public static int fragment_vpn_main = 0x7f0d0031;

    public static int item_location = 0x7f0d0035;

    public static int item_location_node = 0x7f0d0036;

    public static int item_log = 0x7f0d0037;

    public static int item_log_entry = 0x7f0d0038;

    public static int item_node = 0x7f0d0039;

    public static int item_promo_banner = 0x7f0d003a;

    public static int item_subscription_header = 0x7f0d003b;

    public static int layout_activity_vpn = 0x7f0d003c;

    private layout() {}
  }

  public static final class menu {
    public static int menu_subscription_main = 0x7f0f0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class navigation {
    public static int app_navigation = 0x7f110000;

    private navigation() {}
  }

  public static final class string {
    public static int clipboard_empty = 0x7f14002f;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f140030;

    public static int connect = 0x7f140032;

    public static int connecting = 0x7f140033;

    public static int disconnect = 0x7f140036;

    public static int error_empty_url = 0x7f140038;

    public static int flag_icon = 0x7f14003e;

    public static int gcm_defaultSenderId = 0x7f14003f;

    public static int google_api_key = 0x7f140040;

    public static int google_app_id = 0x7f140041;

    public static int google_crash_reporting_api_key = 0x7f140042;

    public static int google_storage_bucket = 0x7f140043;

    public static int import_button = 0x7f140046;

    public static int import_description = 0x7f140047;

    public static int import_hint = 0x7f140048;

    public static int import_success = 0x7f140049;

    public static int import_title = 0x7f14004a;

    public static int node_connect = 0x7f1400b5;

    public static int node_reconnect = 0x7f1400b6;

    public static int project_id = 0x7f1400c0;

    public static int select_location_first = 0x7f1400c6;

    public static int selected = 0x7f1400c7;

    public static int subscription_connect_error = 0x7f1400cb;

    public static int subscription_disconnect = 0x7f1400cc;

    public static int subscription_empty = 0x7f1400cd;

    public static int subscription_logs_empty = 0x7f1400ce;

    public static int subscription_placeholder_title = 0x7f1400cf;

    public static int subscription_refresh = 0x7f1400d0;

    public static int subscription_tab_logs = 0x7f1400d1;

    public static int subscription_tab_nodes = 0x7f1400d2;

    private string() {}
  }

  public static final class style {
    public static int Theme_GardeNia = 0x7f1502a7;

    public static int Theme_GardeNia_Splash = 0x7f1502a8;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f170000;

    public static int data_extraction_rules = 0x7f170001;

    public static int network_security_config = 0x7f170002;

    private xml() {}
  }
}
