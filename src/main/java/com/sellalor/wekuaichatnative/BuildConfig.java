package com.sellalor.wekuaichatnative;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sellalor.wekuaichatnative";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.6.59";
    public static final int VERSION_CODE = 110;
    public static final boolean SHOW_LOCAL_TEST_ENTRY = true;
}
