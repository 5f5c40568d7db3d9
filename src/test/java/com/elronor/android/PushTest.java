/*
 * Tests the app's push handling: the opened-notification broadcast, the notification builder's
 * light and sound and when it builds nothing, and the DEVICE-NOT-FOUND broadcast that forgets the
 * user. Running services and screen state are set through Robolectric's shadows of ActivityManager
 * and PowerManager.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elronor.android.manager.UserSettings;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.PushManager;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;

/** Push notifications, and the server's word that this phone is no longer known. */
public class PushTest extends AppTest {

    @Test
    public void openedNotificationStartsTheApp() {
        app().sendBroadcast(new Intent("com.urbanairship.push.NOTIFICATION_OPENED"));
        awaitScreen(StartActivity_.class);
    }

    @Test
    public void notificationLightsAndSoundsUnlessTheRequestServiceRunsWithTheScreenOn() {
        // The shared PushManager's builder is expected to give the app's LED colour, the light
        // flag and the default sound.
        BasicPushNotificationBuilder builder = PushManager.shared().getNotificationBuilder();
        Notification notification = builder.buildNotification("Sign in?", new HashMap<String, String>());
        assertEquals(0xFF00FFFF, notification.ledARGB);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

        // With OOBNotificationService listed as running, the builder returns null while the screen
        // is interactive and a notification again once it is not.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), OOBNotificationService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertNull(builder.buildNotification("Sign in?", new HashMap<String, String>()));
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertNotNull(builder.buildNotification("Sign in?", new HashMap<String, String>()));
    }

    @Test
    public void deviceNotFoundStopsTheServiceRemovesTheUserAndRestarts() {
        signUp(newEmail());
        UserSettings settings = new UserSettings(app());
        String user = settings.getUserGUID();
        // The broadcast clears CD enablement and the user, stops OOBNotificationService and
        // restarts at StartActivity, which moves on to Landing.
        app().sendBroadcast(new Intent("com.elronor.android.intent.DEVICE-NOT-FOUND"));
        awaitScreen(StartActivity_.class);
        assertFalse(settings.isCDEnabled());
        assertFalse(settings.getUsers().has(user));
        assertEquals(OOBNotificationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        next(LandingActivity_.class);
    }
}
