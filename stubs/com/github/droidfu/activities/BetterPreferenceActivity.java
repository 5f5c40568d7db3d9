package com.github.droidfu.activities;

import android.preference.PreferenceActivity;

/**
 * Stand-in for droid-fu's preference activity base class: the app only extends it.
 */
public class BetterPreferenceActivity extends PreferenceActivity {
}
