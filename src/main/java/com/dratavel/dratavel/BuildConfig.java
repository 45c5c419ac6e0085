package com.dratavel.dratavel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dratavel.p_example_school";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "p_example_school";
  public static final int VERSION_CODE = 275;
  public static final String VERSION_NAME = "6.4.114";
}
