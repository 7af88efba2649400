package com.dalnorio.book4time;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.book4time.bliss";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bliss";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4";
}
