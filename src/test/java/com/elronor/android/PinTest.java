/*
 * Tests setting up and changing a PIN from Settings, and the refusals of the PIN screens. type
 * fills the old, new and repeated PIN fields and presses save. pinScreen runs a screen that
 * Settings started for a result and hands that result back, after which Settings shows its alert
 * and swaps its Set up and Change buttons.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Set up a PIN and change it from Settings, and the checks of the PIN fields. */
public class PinTest extends AppTest {

    /**
     * oldPin is null for the set-up screen, which is then left without an old-PIN entry.
     */
    private static void type(Activity screen, String oldPin, String pin, String pin2) {
        if (oldPin != null) {
            ((EditText) screen.findViewById(R.id.oldPinText)).setText(oldPin);
        }
        ((EditText) screen.findViewById(R.id.newPinText)).setText(pin);
        ((EditText) screen.findViewById(R.id.newPinText2)).setText(pin2);
        click(screen, R.id.savePinButton);
    }

    /** Saves a PIN on the screen that Settings started for a result, and hands the result back. */
    private <T extends Activity> void pinScreen(Activity settings, Class<T> screenClass, String oldPin, String pin) {
        // The intent Settings started is taken first so receiveResult can match the result to that
        // request.
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        T screen = next(screenClass);
        type(screen, oldPin, pin, pin);
        // Waiting for isFinishing makes the result code and intent final before they are handed
        // back.
        idleUntil(screen::isFinishing);
        shadowOf(settings).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void pinIsSetUpThenChangedAndTheNewOneSignsIn() {
        String email = newEmail();
        signUp(email);
        ActivityController<SettingsActivity_> controller = Robolectric.buildActivity(SettingsActivity_.class).setup();
        SettingsActivity_ settings = controller.get();
        // Without a PIN, Settings hides Change PIN and offers Set up PIN.
        idleUntil(() -> settings.findViewById(R.id.settingsChangePINButton).getVisibility() == View.GONE);
        click(settings, R.id.settingsSetUpPINButton);
        pinScreen(settings, SetupPINActivity_.class, null, "2580");
        alert("Your PIN is now enabled for this account.");

        // Pausing and resuming makes Settings show Change PIN and hide Set up PIN.
        controller.pause().resume();
        idleUntil(() -> settings.findViewById(R.id.settingsSetUpPINButton).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsChangePINButton).getVisibility());
        click(settings, R.id.settingsChangePINButton);
        pinScreen(settings, ChangePINActivity_.class, "2580", "1397");
        alert("Your PIN was changed.");

        // resetUser clears the user so signing in has to pass through the new PIN.
        new UserSettings(app()).resetUser();
        signIn(email, "1397");
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        next(DashboardActivity_.class);
    }

    @Test
    public void changeWithAWrongOldPinIsRefused() {
        signUp(newEmail());
        setUpPin("2580");
        ChangePINActivity_ change = Robolectric.buildActivity(ChangePINActivity_.class).setup().get();
        type(change, "1397", "4682", "4682");
        alert("wrong PIN");
        assertFalse(change.isFinishing());
    }

    @Test
    public void setUpThatTheServerRefusesLeavesNoSpinner() {
        signUp(newEmail());
        // A device agent GUID the server does not know makes it refuse the set-up.
        new UserSettings(app()).setDeviceAgentGUID("unknown");
        type(Robolectric.buildActivity(SetupPINActivity_.class).setup().get(), null, "2580", "2580");
        yes(awaitAlert("Change PIN"));
        // Once the refusal is answered, no dialog shown so far is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void emptyDifferentOrInvalidPinsAreRefused() {
        SetupPINActivity_ setup = Robolectric.buildActivity(SetupPINActivity_.class).setup().get();
        String retype = setup.getString(R.string.change_pin_retype_msg_text);
        String invalid = setup.getString(R.string.change_pin_invalid_msg_text);
        // Each case is the new PIN, the repeated PIN and the expected message: an empty or
        // mismatched repeat asks to retype, and 1111, 1234 and 9876 are refused as invalid.
        String[][] cases = {{"", "2580", retype}, {"2580", "2581", retype}, {"1111", "1111", invalid},
                {"1234", "1234", invalid}, {"9876", "9876", invalid}};
        for (String[] c : cases) {
            type(setup, null, c[0], c[1]);
            // Each alert is dismissed so the next case starts with none showing.
            alert(c[2]).dismiss();
        }
        ChangePINActivity_ change = Robolectric.buildActivity(ChangePINActivity_.class).setup().get();
        // An empty old PIN on the change screen gets the retype message.
        type(change, "", "2580", "2580");
        alert(retype);
        assertFalse(setup.isFinishing() || change.isFinishing());
    }
}
