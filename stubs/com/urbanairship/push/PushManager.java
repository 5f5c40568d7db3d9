package com.urbanairship.push;

import com.urbanairship.UAirship;

/**
 * Stand-in for the push library's manager (the push service is not rebuilt): it keeps the
 * receiver class and notification builder that the app sets, and this install's push id. The
 * builder's getter is the stand-in's only addition, for the tests to reach the app's builder.
 */
public class PushManager {
    private static PushManager shared;
    private boolean enabled;
    private Class<?> intentReceiver;
    private BasicPushNotificationBuilder notificationBuilder;
    private PushPreferences preferences;

    /**
     * Only sets a flag in this stub, whereas the library's enablePush also starts push
     * registration.
     */
    public static void enablePush() {
        shared().enabled = true;
    }

    public static synchronized PushManager shared() {
        if (shared == null) {
            shared = new PushManager();
        }
        return shared;
    }

    public void setIntentReceiver(Class<?> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public void setNotificationBuilder(BasicPushNotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    public BasicPushNotificationBuilder getNotificationBuilder() {
        return notificationBuilder;
    }

    public synchronized PushPreferences getPreferences() {
        if (preferences == null) {
            preferences = new PushPreferences(UAirship.shared().getApplicationContext());
        }
        return preferences;
    }
}
