package io.gardenia.android.core;

public final class R {
  private R() {}

  public static final class anim {
    public static int navigation_slide_in_down = 2130772016;

    public static int navigation_slide_in_left = 2130772017;

    public static int navigation_slide_in_right = 2130772018;

    public static int navigation_slide_in_up = 2130772019;

    public static int navigation_slide_out_down = 2130772020;

    public static int navigation_slide_out_left = 2130772021;

    public static int navigation_slide_out_right = 2130772022;

    public static int navigation_slide_out_up = 2130772023;

    private anim() {}
  }

  public static final class animator {
    public static int logo_animator = 2130837513;

    private animator() {}
  }

  public static final class array {
    public static int reserved_bypass_subnets = 2130903040;

    public static int route_value = 2130903041;

    public static int service_mode_values = 2130903042;

    private array() {}
  }

  public static final class color {
    public static int background_selected = 2131099684;

    public static int background_stat = 2131099685;

    private color() {}
  }

  public static final class font {
    public static int iceland = 2131296256;

    public static int manrope_bold = 2131296257;

    public static int manrope_medium = 2131296258;

    public static int manrope_regular = 2131296259;

    public static int manrope_semibold = 2131296260;

    public static int medium = 2131296261;

    public static int regular = 2131296262;

    private font() {}
  }

  public static final class string {
    public static int app_vpn = 2132017180;

    public static int connect = 2132017202;

    public static int disconnect = 2132017206;

    public static int selected = 2132017351;

    private string() {}
  }

  public static final class style {
    public static int ShapeAppearanceOverlay_ImageViewOval = 2132083111;

    public static int Theme_App = 2132083251;

    public static int Theme_App_Starting = 2132083252;

    public static int Theme_App_StartingSplash = 2132083253;

    public static int Theme_Shadowsocks = 2132083360;

    public static int Theme_ShadowsocksApp = 2132083363;

    public static int Theme_Shadowsocks_Immersive = 2132083361;

    public static int Theme_Shadowsocks_Immersive_Navigation = 2132083362;

    private style() {}
  }
}
