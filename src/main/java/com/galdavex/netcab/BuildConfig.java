package com.galdavex.netcab;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdavex.maxitaxizrenjanin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MaxiTaxiZrenjanin";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "2.0.80";
}
