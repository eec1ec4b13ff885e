package com.quametro.android_utilities;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quametro.android_utilities";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmMapLocation";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from product flavor: fcmMap
  public static final String FLAVOR_fcmMap = "fcmMap";
  // Field from product flavor: location
  public static final String FLAVOR_location = "location";
}
