/*
 * Starts the application process: it loads configuration, sets up logging, records the app and
 * build versions, patches stored settings from the local to the remote settings version, and
 * starts Urban Airship push with production credentials read from UserSettings. It installs a
 * notification builder that returns null, showing no notification, when the screen is on and
 * OOBNotificationService is running; otherwise the notification uses a cyan LED and the default
 * sound.
 */
package com.elronor.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;

import com.github.droidfu.DroidFuApplication;
import com.elronor.android.c2dm.OneIDPushReceiver;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.OneIDLog4J;
import com.elronor.android.util.PatchSettings;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Map;

import org.apache.log4j.Logger;

public class OneIDApplication extends DroidFuApplication {
	private final Logger logger = Logger.getLogger(OneIDApplication.class);

	/**
	 * Both stay null if the lookup below throws, because the exception is swallowed.
	 */
	public static String APP_VERSION = null;
	public static String BUILD_VERSION = null;
	
	private UserSettings userSettings = new UserSettings(this);

	@Override
	public void onCreate() {
		super.onCreate();

		// Configuration is loaded first; BUILD_VERSION below is read from
		// UserSettings.environment.
		userSettings.loadOneIDConfig();
		
		OneIDLog4J.configure();
		
		try {
			APP_VERSION = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			BUILD_VERSION = UserSettings.environment.getProperty("BUILD_VERSION");
		} catch (Exception e) {
		    // ignore
		}
		
		logger.debug("Settings Version: " + userSettings.getSettingsVersion());
		logger.debug("Build Version: "+APP_VERSION);
		
		// Receives both the local and the remote settings version.
		PatchSettings patchSettings = new PatchSettings(this, userSettings.getSettingsVersion(), userSettings.getRemoteSettingsVersion());
		patchSettings.patchSettings();
		
		// Load the default AirshipConfigOptions
    	AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

		// Use the production push credentials
		options.inProduction = true;

		// The production app key and secret come from UserSettings rather than the default
		// options.
		options.productionAppKey = userSettings.getPushUAApplicationKey();

		options.productionAppSecret = userSettings.getPushUAApplicationSecret();

        // Initialize airship
        UAirship.takeOff(this, options);

        // Push is enabled and configured only after takeOff has set up the library.
        PushManager.enablePush();
        
    	
        // Incoming push intents are delivered to OneIDPushReceiver.
        PushManager.shared().setIntentReceiver(OneIDPushReceiver.class);
        
        PushManager.shared().setNotificationBuilder(new BasicPushNotificationBuilder() {
        	@Override
        	public Notification buildNotification(String alert, Map<String, String> extras) {
        		Notification notification;
        		
        		// Suppress the notification while the OOB service is showing the request
        		if (!isOOBServiceRunning(UAirship.shared().getApplicationContext())) {
	        		notification = super.buildNotification(alert, extras);
	        		// Blinks a cyan LED 100 ms on and 100 ms off and adds the default sound to the
	        		// base notification.
	        		notification.ledARGB = Color.CYAN;
	        		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        		notification.ledOnMS = 100;
	        		notification.ledOffMS = 100;
	        		notification.defaults |= Notification.DEFAULT_SOUND;
        		} else {
        			notification = null;
        		}
        		
        		return notification;	
        	}

			// With the screen off it returns false without checking services, so a notification is
			// still built then. Otherwise it matches the service by its full class name among all
			// running services.
			private boolean isOOBServiceRunning(Context context) {

				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				
				if (pm.isScreenOn()) {
					ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
						if ("com.elronor.android.OOBNotificationService".equals(service.service
								.getClassName())) {
							return true;
						}
					}
				}

				return false;
			}
       	
        });
        
		PushPreferences prefs = PushManager.shared().getPreferences();
        // Logs the push id, the same id OOBPairingActivity sends to the server.
        logger.debug("My Application onCreate - App APID: " + prefs.getPushId());
	}

}
