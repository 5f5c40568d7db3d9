package com.github.droidfu.services;

import android.app.Service;

/**
 * Stand-in for droid-fu's service base class: the app only extends it.
 */
public abstract class BetterService extends Service {
}
