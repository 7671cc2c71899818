package com.mivelio.display;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f030000;
    public static int settings_title = 0x7f030001;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f020000;
    public static int ic_gear = 0x7f020001;
    public static int ic_launcher = 0x7f020002;
    public static int ic_longhorn = 0x7f020003;
    public static int ic_star = 0x7f020004;
  }

  public static final class color {
    private color() {}

    public static int green = 0x7f010000;
    public static int green_dark = 0x7f010001;
    public static int night = 0x7f010002;
    public static int paper = 0x7f010003;
    public static int red = 0x7f010004;
  }

  public static final class style {
    private style() {}

    public static int ScreenTheme = 0x7f040000;
    public static int SetupTheme = 0x7f040001;
  }

  public static final class xml {
    private xml() {}

    public static int network_security = 0x7f050000;
  }
}
