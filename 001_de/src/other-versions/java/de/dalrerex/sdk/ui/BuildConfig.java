package de.dalrerex.sdk.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "de.dalrerex.sdk.ui";
  public static final String BUILD_TYPE = "release";
}
