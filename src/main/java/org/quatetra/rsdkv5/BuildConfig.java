package org.quatetra.rsdkv5;

public final class BuildConfig {
  public static final String APPLICATION_ID = "dev.example.sonicmania";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 806;
  public static final String VERSION_NAME = "0.8.6";
}
