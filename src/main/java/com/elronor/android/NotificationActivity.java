/*
 * Base for activities that alert the user by waking the screen, vibrating or playing the default
 * notification sound. Every entry point runs init lazily while pm is null; init cancels all
 * pending notifications, sets the brightness to 1 and caches the PowerManager. A brightness set
 * before the first init is overwritten by that 1.
 */
package com.elronor.android;

import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

public abstract class NotificationActivity extends OIDActivity {

    private int screenBrightness;
    private PowerManager pm;

    public PowerManager getPowerManager() {
        if (pm == null) {
            init();
        }
        return pm;
    }

    public void setScreenBrightness(int screenBrightness) {
        this.screenBrightness = screenBrightness;
    }

    private void init() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // dismiss any pending notifications
        notificationManager.cancelAll();
        // Copied into the window's brightness, which runs from 0 to 1; as an int only 0 or 1 can
        // be stored.
        screenBrightness = 1;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    protected void powerOnDisplay() {
        if (pm == null) {
            init();
        }
        // The brightness alone leaves an off screen off; a wake lock that causes a wake-up turns it on.
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "OneID:alert").acquire(10000);
        // The brightness change applies only to this activity's window.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = screenBrightness;
        getWindow().setAttributes(params);
    }

    protected void vibrateNotification() {
        if (pm == null) {
            init();
        }
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 500 milliseconds.
        vibrator.vibrate(500);
    }

    protected void audioNotification() {
        if (pm == null) {
            init();
        }

        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        // No ringtone is returned when no default notification sound can be resolved, so playback
        // is skipped.
        if(ringtone != null) {
            ringtone.play();
        }
    }
}
