package com.draviza.yakuzawars.gp.asia;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draviza.yakuzawars.gp.asia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.0";
}
