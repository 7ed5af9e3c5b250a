package com.dordadex.menus4u;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.dordadex.menus4u";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final int VERSION_CODE = 10002;
   public static final String VERSION_NAME = "1.0.2";
}
