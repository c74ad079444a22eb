package com.zenranex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.zalravik.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "3.50.0";

  public static final int VERSION_CODE = 111;
}
