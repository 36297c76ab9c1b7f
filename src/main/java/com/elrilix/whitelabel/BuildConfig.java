package com.elrilix.whitelabel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrilix.inspection";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "shipSdk";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "1.6.3";
  public static final String REMOTE_LOG_URL = "https://telemetry.example";
}
