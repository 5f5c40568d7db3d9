/*
 * Checks the launch path. A new user goes from Start to Landing to Lookup, a different server API
 * version brings the upgrade alert, and Back on Landing moves the task to the background without
 * finishing the activity.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start sends a new user to Landing, whose button opens Lookup. */
public class StartTest extends AppTest {

    @Test
    public void newUserGoesFromStartToLandingToLookup() {
        Robolectric.buildActivity(StartActivity_.class).setup();
        LandingActivity_ landing = next(LandingActivity_.class);
        click(landing, R.id.landingStartButton);
        next(LookupActivity_.class);
    }

    @Test
    public void anotherApiVersionBringsTheUpgradeAlert() {
        // The server reports API version 4, which makes the version check on Start fail and show
        // the upgrade alert.
        server.apiVersion = 4;
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(start.getString(R.string.upgrade_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backOnLandingSendsTheTaskToTheBackground() {
        LandingActivity_ landing = Robolectric.buildActivity(LandingActivity_.class).setup().get();
        landing.onBackPressed();
        // isFinishing staying false shows that Back did not call finish.
        assertFalse(landing.isFinishing());
    }
}
