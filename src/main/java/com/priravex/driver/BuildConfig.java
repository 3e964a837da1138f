package com.priravex.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.townow.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "townow";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "4.7";
  public static final String partner = "townow";
}
