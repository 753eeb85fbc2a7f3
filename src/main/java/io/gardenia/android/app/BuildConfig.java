package io.gardenia.android.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "io.gardenia.android.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 240;

  public static final String VERSION_NAME = "2.4.0";
}
