package com.beltavio.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltavio.apps.baeumeUndStraeucher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "baeumeUndStraeucher";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "9.3.1";
}
