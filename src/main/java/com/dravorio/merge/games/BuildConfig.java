package com.dravorio.merge.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravorio.merge.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "0.26.1";
}
