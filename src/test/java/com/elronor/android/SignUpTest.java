/*
 * Checks sign-up started from Lookup. A new email stores its keys and reaches the Dashboard, an
 * email already taken leads to the duplicate-email screen and its two ways on, and a server error
 * surfaces as an alert. signUpFromLookup types the email on Lookup and follows the Sign Up button
 * to the account screen, which the last two tests then submit.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up from Lookup to the Dashboard, and the duplicate-email screen. */
public class SignUpTest extends AppTest {

    @Test
    public void signUpStoresTheUserAndOpensTheDashboard() {
        String email = newEmail();
        signUp(email);
        UserSettings settings = new UserSettings(app());
        assertTrue(settings.isCDEnabled());
        assertEquals(email, settings.getUname());
        assertTrue(settings.getUsers().has(settings.getUserGUID()));
        assertNotNull(settings.getDeviceAgentGUID());
        assertNotNull(settings.getDeviceAgentKey());
        assertNotNull(settings.getSDK());
        // Starting again with a stored user skips Landing and goes straight to the Dashboard.
        Robolectric.buildActivity(StartActivity_.class).setup();
        next(DashboardActivity_.class);
    }

    @Test
    public void anExistingEmailOpensDuplicateEmailWhichLeadsToSignInOrReset() {
        String email = newEmail();
        signUp(email);
        // The account screen carries the email over from Lookup.
        SignUpAccountActivity_ signUp = signUpFromLookup(email);
        assertEquals(email, ((EditText) signUp.findViewById(R.id.signUpEmailText)).getText().toString());
        click(signUp, R.id.signUpCreateButton);
        // The duplicate check answers asynchronously, so the test waits until some activity has
        // been started before taking it.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        DuplicateEmailActivity_ duplicate = next(DuplicateEmailActivity_.class);
        assertEquals(email, ((TextView) duplicate.findViewById(R.id.signUpDupeEmailText)).getText().toString());
        click(duplicate, R.id.signUpDupeSignInButton);
        next(LookupActivity_.class);
        // Both buttons are tried on the same duplicate screen, and each click's started activity
        // is taken by next() in turn.
        click(duplicate, R.id.signUpDupeNotMineButton);
        StartAccountResetActivity_ reset = next(StartAccountResetActivity_.class);
        assertEquals(email, ((TextView) reset.findViewById(R.id.resetStartEmailText)).getText().toString());
    }

    @Test
    public void aServerErrorShowsTheSignUpAlert() {
        // A blank email still reaches the server: " " trims to empty, and the server replies
        // "email missing". The test waits for the alert titled Sign Up and checks that this
        // message is shown.
        SignUpAccountActivity_ signUp = signUpFromLookup(" ");
        click(signUp, R.id.signUpCreateButton);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sign Up".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("email missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private SignUpAccountActivity_ signUpFromLookup(String email) {
        LookupActivity_ lookup = Robolectric.buildActivity(LookupActivity_.class).setup().get();
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignUpButton);
        return next(SignUpAccountActivity_.class);
    }
}
