package com.urbanairship.push.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push library's broadcast receiver (the push service is not rebuilt): the app's
 * receiver extends it and handles the broadcasts itself.
 */
public class C2DMPushReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast, unlike the library receiver, which handles C2DM intents.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
