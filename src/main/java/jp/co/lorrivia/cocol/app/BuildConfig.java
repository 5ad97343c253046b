package jp.co.lorrivia.cocol.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "jp.co.lorrivia.cocol.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "9";
    public static final String WEBAPI_PROTOCOL = "https";
    public static final String WEBAPI_HOST = "api.service.example";
    public static final String WEBAPI_PORT = ":443";
    public static final String BUILD_MODE = "";
}
