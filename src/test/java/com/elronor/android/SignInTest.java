/*
 * Checks sign-in from Lookup: an unknown email, and a saved user with and without a PIN, including
 * the wrong-PIN path. Each saved-user test signs up and then calls resetUser, which clears the
 * current user but keeps it in the saved list, so Lookup starts from that saved entry.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in from Lookup as a user saved on this phone, with and without a PIN. */
public class SignInTest extends AppTest {

    /** The HTTP library holds the callback weakly; a collection before the main looper takes the answer loses nothing. */
    @Test
    public void unknownEmailIsNotFound() throws InterruptedException {
        LookupActivity_ lookup = Robolectric.buildActivity(LookupActivity_.class).setup().get();
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(newEmail());
        lookup.findViewById(R.id.lookupSignInButton).performClick();
        Thread.sleep(1000); // the stand-in answers meanwhile; the main looper does not run
        System.gc();
        alert("No user was found with that email address.");
    }

    @Test
    public void savedUserWithoutPinSignsIn() {
        String email = newEmail();
        signUp(email);
        new UserSettings(app()).resetUser();
        LookupActivity_ lookup = Robolectric.buildActivity(LookupActivity_.class).setup().get();
        // Lookup fills in the saved user's email by itself.
        assertEquals(email, ((EditText) lookup.findViewById(R.id.lookupEmailText)).getText().toString());
        click(lookup, R.id.lookupSignInButton);
        idleUntil(() -> new UserSettings(app()).isCDEnabled());
        next(DashboardActivity_.class);
    }

    @Test
    public void savedUserWithPinSignsInWithIt() {
        String email = newEmail();
        signUp(email);
        setUpPin("2580");
        new UserSettings(app()).resetUser();
        signIn(email, "2580");
        idleUntil(() -> new UserSettings(app()).isCDEnabled());
        next(DashboardActivity_.class);
    }

    @Test
    public void wrongPinsOfferTryAgainThenOk() {
        String email = newEmail();
        signUp(email);
        setUpPin("2580");
        UserSettings settings = new UserSettings(app());
        settings.resetUser();
        // The server allows three bad PINs. The first two alerts offer Try Again, and the third
        // reaches the limit and offers only OK. After each one, no user GUID is set, which shows
        // no sign-in happened.
        for (String button : new String[] {"Try Again", "Try Again", "OK"}) {
            signIn(email, "1397");
            AlertDialog error = alert(button.equals("OK") ? "too many bad PIN attempts" : "wrong PIN");
            assertEquals(button, error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertNull(settings.getUserGUID());
        }
    }
}
