package com.ixdavan.ae;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixdavan.ae";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 194;
    public static final String VERSION_NAME = "3.25";
}
