package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Account reset from Recovery's Can't Find through the three reset screens. */
public class AccountResetTest extends AppTest {

    @Test
    public void anAccountIsResetThroughTheThreeScreens() {
        String email = newEmail();
        signUp(email);
        // Captured before the reset so that the new GUID and the new key can be compared with
        // these.
        String oldGuid = new UserSettings(app()).getUserGUID();
        String oldKey = recoveryKey();
        click(removePhoneAndSignIn(email, RecoveryActivity_.class), R.id.recoveryCantFindButton);
        AccounResetCodeActivity_ code = emailMeACode(next(StartAccountResetActivity_.class), email);
        ((EditText) code.findViewById(R.id.resetCodeTokenText))
                .setText(post("stub/reset_code", "email", email).optString("account_reset_token"));
        // The token typed in came from stub/reset_code, which returns the server's copy of the
        // emailed code, the one a user would read in the mail.
        click(code, R.id.resetCodeDoneButton);
        click(awaitNext(FinishAccountResetActivity_.class), R.id.resetFinishDoneButton);
        awaitNext(DashboardActivity_.class);
        UserSettings settings = new UserSettings(app());
        assertEquals(email, settings.getUname());
        assertNotEquals(oldGuid, settings.getUserGUID());
        // The old key no longer starts recovery (the answer has no nonce) and the new one does.
        // The server's stored suffix must match the new key's last four characters.
        assertFalse(startRecovery(email, oldKey).has("nonce"));
        String newKey = recoveryKey();
        assertTrue(startRecovery(email, newKey).has("nonce"));
        assertEquals(newKey.substring(newKey.length() - 4), post("repo/check_email", "email", email).optString("rk_suffix"));
    }

    @Test
    public void aWrongCodeIsRefusedWithTheResetAccountAlert() {
        String email = newEmail();
        post("repo/create_account", "email", email);
        AccounResetCodeActivity_ code = emailMeACode(Robolectric.buildActivity(StartAccountResetActivity_.class,
                new Intent(app(), StartAccountResetActivity_.class).putExtra("EMAIL", email)).setup().get(), email);
        ((EditText) code.findViewById(R.id.resetCodeTokenText)).setText("wrong");
        click(code, R.id.resetCodeDoneButton);
        awaitAlert("Reset Account");
        // A refused code starts no further screen.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    /** Checks that the start screen shows the email, then asks for a code: the code screen. */
    private AccounResetCodeActivity_ emailMeACode(StartAccountResetActivity_ start, String email) {
        assertEquals(email, ((TextView) start.findViewById(R.id.resetStartEmailText)).getText().toString());
        click(start, R.id.resetStartEmailButton);
        return awaitNext(AccounResetCodeActivity_.class);
    }
}
