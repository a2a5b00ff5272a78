package com.mivaria.operate.account.onekey;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.9.20";
  public static final String CORE_VERSION = "5.0.8";
  public static final String UI_VERSION = "6.3.4";
  public static final int VERSION_CODE = 100;
  public static final String REPORT_VERSION = "2.10.3";
}
