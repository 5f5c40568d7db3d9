package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the push service's client library (not rebuilt: the push service can't be had
 * here). takeOff keeps the application and its options so the app's push code runs.
 */
public class UAirship {
    private static UAirship shared;
    private final Context applicationContext;
    private final AirshipConfigOptions options;

    private UAirship(Context applicationContext, AirshipConfigOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /**
     * Only stores the options, without checking the keys or starting push registration as the
     * library does.
     */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application.getApplicationContext(), options);
    }

    public static UAirship shared() {
        return shared;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
