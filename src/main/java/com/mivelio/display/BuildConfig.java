package com.mivelio.display;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivelio.specials";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "specials";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SCREEN_PATH = "/display/specials";
  public static final String SCREEN_NAME = "Specials Board";
}
