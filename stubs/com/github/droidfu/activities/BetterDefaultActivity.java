package com.github.droidfu.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for droid-fu's activity base class: tells whether the activity is still launching,
 * that is created and not yet paused.
 */
public class BetterDefaultActivity extends Activity {
    private boolean launching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launching = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        launching = false;
    }

    public boolean isLaunching() {
        return launching;
    }
}
