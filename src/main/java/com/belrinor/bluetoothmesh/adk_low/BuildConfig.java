package com.belrinor.bluetoothmesh.adk_low;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.belrinor.bluetoothmesh.adk_low";
  public static final String BUILD_TYPE = "release";
  public static final Integer BUILD_NUMBER = 44;
  public static final Integer VERSION_CODE = 30302044;
  public static final String VERSION_NAME = "3.3.2";
  // Fields from the variant
  public static final String FLAVOR = "sourceCode";
  // Fields from default config.
  public static final String ADK_VERSION = "3.3.2.0";
  public static final String BT_MESH_SDK_VERSION = "3.0.2.0";
  public static final String SDK_VERSION = "4.1.2";
}
