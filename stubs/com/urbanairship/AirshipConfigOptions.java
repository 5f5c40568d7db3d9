package com.urbanairship;

import android.content.Context;

/**
 * Stand-in for the push library's configuration (the push service is not rebuilt): the app sets
 * the production keys itself.
 */
public class AirshipConfigOptions {
    public boolean inProduction;
    public String productionAppKey;
    public String productionAppSecret;

    /**
     * Ignores the context and returns empty options; the library reads them from an assets
     * properties file.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
