package jp.co.lorrivia.cocol.app;

/**
 * An enum with no values, used only as a holder for static constants.
 */
public enum Constant {

    ;

    public static final String DEFAULT_USER_NAME = "";
    public static final String WEBAPI_HOST = "api.service.example";
    public static final String WEBAPI_PORT = ":443";
    public static final String WEBAPI_PREFIX = "https://" + WEBAPI_HOST + WEBAPI_PORT + "/v1/";

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PLAY_STORE_ID = "jp.co.lorrivia.cocol.app";
}
