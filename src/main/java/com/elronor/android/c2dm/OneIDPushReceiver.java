/*
 * Relaunches the app's start activity when the user opens a push notification. This override
 * ignores every other broadcast action.
 */
package com.elronor.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.elronor.android.StartActivity_;
import com.urbanairship.UAirship;
import com.urbanairship.push.c2dm.C2DMPushReceiver;

public class OneIDPushReceiver extends C2DMPushReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {


		// Intercept when push is opened
		if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())){

			Intent appReOpenerIntent = new Intent(Intent.ACTION_MAIN);
			appReOpenerIntent.setClass(UAirship.shared().getApplicationContext(), StartActivity_.class);
			// NEW_TASK is required here because the activity is started from the application
			// context rather than from an activity.
			appReOpenerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			UAirship.shared().getApplicationContext().startActivity(appReOpenerIntent);
		}
	}

}
