package com.obtenex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.safeswiss.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "safeswissProd";
  public static final int VERSION_CODE = 170600;
  public static final String VERSION_NAME = "1.7.6";
  public static final String FLAVOR_cluster = "prod";
  public static final int BRANCH = 2;
  public static final String APP_NAME = "SafeSwiss";
  public static final boolean ENABLE_EMAIL_PHONE = true;
  public static final String FLAVOR_code = "safeswiss";
  public static final boolean SHARE_LOGS = false;
}
