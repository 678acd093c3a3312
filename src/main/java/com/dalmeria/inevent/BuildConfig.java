package com.dalmeria.inevent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "us.inevent.apps.abrint1489181346";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generatingFlavor";
  public static final int VERSION_CODE = 259;
  public static final String VERSION_NAME = "3.2.8p34";
  public static final boolean INSTRUMENTATION = false;
}
