/*
 * Checks which options-menu items show in each state and what the Settings and Debug screens do:
 * show the user and version, open support, override the server URL, switch users and deactivate
 * the phone. Menus are built by calling onCreateOptionsMenu on a RoboMenu, and screens started by
 * clicks are picked up with next(). The DEBUG entry in UserSettings.environment is shared by all
 * tests, so the test that sets it puts the former value back in finally.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** The options menu, the Debug screen and Settings. */
public class SettingsTest extends AppTest {

    /**
     * Fills a detached RoboMenu through the activity's own onCreateOptionsMenu, so item visibility
     * can be read without an action bar.
     */
    private Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuOfASignedInUserOpensSettings() {
        String email = newEmail();
        signUp(email);
        // the Dashboard's first tab
        Activity devices = Robolectric.buildActivity(DevicesActivity_.class).setup().get();
        Menu menu = menu(devices);
        assertTrue(menu.findItem(R.id.menuSettings).isVisible());
        assertFalse(menu.findItem(R.id.menuDebug).isVisible());
        devices.onOptionsItemSelected(menu.findItem(R.id.menuSettings));
        SettingsActivity_ settings = next(SettingsActivity_.class);
        assertEquals(email, ((TextView) settings.findViewById(R.id.settingsUsernameText)).getText().toString());
        assertEquals(OneIDApplication.APP_VERSION + "." + OneIDApplication.BUILD_VERSION,
                ((TextView) settings.findViewById(R.id.buildVersionText)).getText().toString());
        // The PIN buttons depend on a check that answers later. With no PIN set, Change PIN ends
        // up hidden and Set Up PIN shown.
        idleUntil(() -> settings.findViewById(R.id.settingsChangePINButton).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsSetUpPINButton).getVisibility());
        click(settings, R.id.settingsSupportButton);
        // Support leaves the app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void debugItemShowsInDebugModeAndOpensTheOverrideUrl() {
        LandingActivity_ landing = Robolectric.buildActivity(LandingActivity_.class).setup().get();
        assertFalse(menu(landing).findItem(R.id.menuSettings).isVisible());
        // setProperty returns the value it replaced, which the finally block puts back.
        Object debug = UserSettings.environment.setProperty("DEBUG", "true");
        try {
            Menu menu = menu(landing);
            assertTrue(menu.findItem(R.id.menuDebug).isVisible());
            landing.onOptionsItemSelected(menu.findItem(R.id.menuDebug));
        } finally {
            UserSettings.environment.put("DEBUG", debug);
        }
        DebugActivity_ screen = next(DebugActivity_.class);
        ((EditTextPreference) screen.findPreference("OVERRIDE_URL")).setText("http://override.example");
        // Editing the preference writes through to the override URL that UserSettings reads.
        assertEquals("http://override.example", new UserSettings(app()).getOverrideURL());
    }

    @Test
    public void switchUsersResetsTheUserAndOpensLookup() {
        signUp(newEmail());
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        click(settings, R.id.settingsSwitchUsersButton);
        next(LookupActivity_.class);
        // Switching users stops the notification service, so the former account is no longer
        // polled.
        assertEquals(OOBNotificationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        UserSettings user = new UserSettings(app());
        // The current user is reset but stays in the saved list, which still has one entry.
        assertFalse(user.isCDEnabled());
        assertEquals(1, user.getUsers().getJSONObject().length());
    }

    @Test
    public void removeDeactivatesThePhoneAndForgetsTheUser() {
        String email = newEmail();
        signUp(email);
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        click(settings, R.id.settingsDeactivateButton);
        // Removal asks for confirmation first; only yes carries it out.
        yes(alert(settings.getString(R.string.remove_remote_text)));
        next(LookupActivity_.class);
        UserSettings user = new UserSettings(app());
        assertNull(user.getUserGUID());
        assertEquals(0, user.getUsers().getJSONObject().length());
        // The server catches up asynchronously, so the email check is repeated until has_cd is
        // false, meaning the account no longer has this phone.
        idleUntil(() -> !post("repo/check_email", "email", email).optBoolean("has_cd"));
    }
}
