package com.torrotix.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torrotix.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.0.5";
    public static final String MEMBERSHIP_BASE_URL = "https://membership-host.example/api/android/v1";
}
