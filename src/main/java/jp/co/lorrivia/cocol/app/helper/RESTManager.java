/*
 * Lazily builds the single Retrofit-backed CocolService used by the screens. The endpoint comes
 * from the "cocol.webapi" system property, with Constant.WEBAPI_PREFIX used when that property is
 * not set.
 */
package jp.co.lorrivia.cocol.app.helper;

import jp.co.lorrivia.cocol.app.Constant;

import retrofit.RestAdapter;

/**
 * Enum singleton that makes the one CocolService on first use. The endpoint is
 * Constant.WEBAPI_PREFIX unless the system property "cocol.webapi" names another one.
 */
public enum RESTManager {
    INSTANCE;

    public static final String WEBAPI_PROPERTY = "cocol.webapi";

    private CocolService cocolService;

    /**
     * Synchronized so that concurrent first calls build only one service. The property is read
     * only on this first build, so setting it later has no effect.
     */
    public synchronized CocolService cocolService() {
        if (cocolService == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty(WEBAPI_PROPERTY, Constant.WEBAPI_PREFIX))
                    .build();
            cocolService = restAdapter.create(CocolService.class);
        }
        return cocolService;
    }
}
