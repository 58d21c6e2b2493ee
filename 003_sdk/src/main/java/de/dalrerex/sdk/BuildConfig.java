package de.dalrerex.sdk;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    /** Main package name of the library module */
    public static final String LIBRARY_PACKAGE_NAME = "de.dalrerex.sdk";
    public static final boolean DEBUG = false;
    public static final long VERSION_CODE = 1518L;
}
