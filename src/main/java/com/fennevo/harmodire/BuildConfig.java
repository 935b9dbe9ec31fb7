package com.fennevo.harmodire;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String FLAVOR = "defaultFlavor";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "";
  public static final String BUILD_TYPE = "debug";
  // Fields from build type: debug
}
