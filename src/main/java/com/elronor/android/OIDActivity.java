/*
 * Base for the app's activities: it builds the shared options menu, tracks visibility between
 * onResume and onPause, and on each resume restarts the OOB notification service if the control
 * device is enabled and the service is not running. Two broadcast receivers live from onCreate to
 * onDestroy and accept only senders holding the C2D_MESSAGE permission. The upgrade broadcast
 * shows an alert only while the activity is visible; the device-not-found broadcast stops the
 * service, deletes the stored user and restarts the app at StartActivity in a fresh task.
 */
package com.elronor.android;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.UserSettings;

import org.apache.log4j.Logger;

public class OIDActivity extends BetterDefaultActivity { 
    private final Logger logger = Logger.getLogger(OIDActivity.class);
    protected Handler handler = new Handler();
    /**
     * Result codes for subclasses; 1 is also EditDeviceActivity's state-change code, so a caller
     * must look at the request code too.
     */
    public static final int RESULT_PIN_CHANGED = 1;
    public static final int RESULT_PIN_SETUP = 2;
    /**
     * True only between onResume and onPause.
     */
    protected boolean isVisible = false;
    private UserSettings userSettings = new UserSettings(this);
    private AlertManager alertManager = new AlertManager(this);
    private BroadcastReceiver apiVersionReceiver;
    private BroadcastReceiver deviceNotFoundReceiver;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isEnabled = userSettings.isCDEnabled();
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Debug is hidden outside debug mode, and Settings is hidden while the control device
            // is disabled.
            if (!userSettings.isDebug() && menuItem.getItemId() == R.id.menuDebug) {
                menuItem.setVisible(false);
            } else if (!isEnabled && menuItem.getItemId() == R.id.menuSettings) {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch (item.getItemId()) {
            case R.id.menuDebug:
                Intent debugIntent = new Intent(this, DebugActivity_.class);
                startActivity(debugIntent);
                break;
            case R.id.menuSettings:
                Intent settingsIntent = new Intent(this, SettingsActivity_.class);
                startActivity(settingsIntent);
                break;
            default:
                // Any other item is left to the superclass, whose answer is returned.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        //check OOB service is alive, and start if not
        if(userSettings.isCDEnabled() && !isOOBServiceRunning()) {
            logger.info("Application alive, oob service not running, starting...");
            startService(new Intent(this, OOBNotificationService.class));
        }
    }

    protected boolean isVisible() {
        return isVisible;
    }

    private boolean isOOBServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the class name string,
        // so renaming the service class breaks this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.elronor.android.OOBNotificationService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiVersionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The receiver stays registered while paused, so this check drops upgrade notices
                // that arrive off screen.
                if (isVisible()) {
                    alertManager.showAlert(context.getString(R.string.upgrade_title),
                            context.getString(R.string.upgrade_msg));
                }
            }
        };

        deviceNotFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                context.stopService(new Intent(context, OOBNotificationService.class));
                // The user is removed before resetUser because removal reads the current user
                // GUID.
                userSettings.removeUser(userSettings.getUserGUID());
                userSettings.resetUser();
                Intent reloadIntent = new Intent(context, StartActivity_.class);
                // NEW_TASK with CLEAR_TASK throws away the whole back stack before StartActivity
                // opens.
                reloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(reloadIntent);
            }
        };
        // Only broadcasts from senders holding the C2D_MESSAGE permission are delivered; the null
        // handler runs onReceive on the main thread.
        registerReceiver(apiVersionReceiver, new IntentFilter(
                "com.elronor.android.intent.UPGRADE"), Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(deviceNotFoundReceiver, new IntentFilter(
                "com.elronor.android.intent.DEVICE-NOT-FOUND"), Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate, so each activity instance removes exactly the
        // receivers it added.
        unregisterReceiver(apiVersionReceiver);
        unregisterReceiver(deviceNotFoundReceiver);
    }
}
