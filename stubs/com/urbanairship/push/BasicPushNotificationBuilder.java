package com.urbanairship.push;

import android.app.Notification;

import com.urbanairship.UAirship;

import java.util.Map;

/**
 * Stand-in for the push library's notification builder (the push service is not rebuilt): a
 * plain notification showing the alert text.
 */
public class BasicPushNotificationBuilder {

    public Notification buildNotification(String alert, Map<String, String> extras) {
        return new Notification.Builder(UAirship.shared().getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentText(alert)
                .build();
    }
}
