package com.github.droidfu;

import android.app.Application;

/**
 * Stand-in for droid-fu's application base class (the library is not served by any registry):
 * the app only extends it.
 */
public class DroidFuApplication extends Application {
}
