package com.norvilix.nyx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvilix.nyx";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1789498935;
  public static final String VERSION_NAME = "Android V1.78.51";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String REVENUECAT_API_KEY = "YOUR_REVENUECAT_API_KEY";
  public static final String DATADOG_CLIENT_TOKEN = "YOUR_DATADOG_CLIENT_TOKEN";
  public static final String ADJUST_APP_TOKEN_DEV = "YOUR_ADJUST_APP_TOKEN_DEV";
  public static final String ADJUST_APP_TOKEN_PROD = "YOUR_ADJUST_APP_TOKEN_PROD";
  public static final String SEGMENT_WRITE_KEY = "YOUR_SEGMENT_WRITE_KEY";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String GROWTHBOOK_KEY = "YOUR_GROWTHBOOK_KEY";
}
