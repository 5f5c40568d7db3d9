/*
 * Shows the debug preferences defined in R.xml.debug and keeps them in the private
 * shared-preferences file named "ONEID".
 */
package com.elronor.android;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.github.droidfu.activities.BetterPreferenceActivity;
import com.googlecode.androidannotations.annotations.EActivity;

@EActivity
public class DebugActivity extends BetterPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager pm = getPreferenceManager();
        // Mode and name are set before addPreferencesFromResource, so the loaded preferences read
        // and write that file.
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        pm.setSharedPreferencesName("ONEID");
        addPreferencesFromResource(R.xml.debug);

    }

}
