package com.calvotor.d2megaten.zh_hant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvotor.d2megaten.zh_hant";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 119578;
  public static final String VERSION_NAME = "9.3.20";
}
