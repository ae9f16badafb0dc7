/*
 * Default keys and values for remote config; each constant holds either a String or an Integer,
 * and the executor reads them back through getId.
 */
package com.brisaria.whirlpoolmt.app;

public enum RemoteConfigHolder {
    CONFIG("{}"),
    APP_VERSION_NAME("3.1"),
    APP_VERSION_CODE(42),
    FIRESTORE_DB_NAME("NODB"),
    STRICT_APP_UPDATE("true"),
    STRICT_APP_UPDATE_THRESHOLD("1"),
    /**
     * Falls back to the "PACKAGE_NAME" property when no app context exists yet at enum
     * initialisation.
     */
    DEFAULT_PACKAGE_PATH(ApplicateProject.getAppContext() == null ? ReadPropertyFile.getProperty("PACKAGE_NAME") : ApplicateProject.getAppContext().getPackageName()),
    CACHE_EXPIRATION_TIME(14*60),
    CACHE_EXPIRATION_IN_DEBUG_TIME(0),
    FETCH_JOB_RUN_TIME_IN_MILLIS(60000),
    THRESHOLD_LIMIT(15*60*1000),
    DEFAULT_EXECUTOR_METHOD("methodNotFound");

    private final Object id;

    RemoteConfigHolder(String id) {
        this.id = id;
    }

    RemoteConfigHolder(int id) {
        this.id = id;
    }

    protected Object getId() {
        return id;
    }

    protected Long getId(Object id) {
        return Long.valueOf(id.toString());
    }

}
