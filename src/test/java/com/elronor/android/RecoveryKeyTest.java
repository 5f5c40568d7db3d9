/*
 * Tests the recovery key screen: the sign-up key is shown and copied, then replaced by a new one
 * that alone recovers the account, and a key is made for an account with no recovery data.
 * recovers checks a key against the server's start_recovery by whether the reply holds a
 * user_guid.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.manager.UserSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** View, copy and regenerate the recovery key, and the migration of an account without one. */
public class RecoveryKeyTest extends AppTest {

    private static String shownKey(ViewRecoveryKeyActivity_ screen, String before) {
        TextView text = (TextView) screen.findViewById(R.id.viewRecoveryKeyText);
        idleUntil(() -> text.length() > 0 && !text.getText().toString().equals(before));
        String key = text.getText().toString();
        // The key must be four dash-joined groups of four characters from A to Z and 2 to 9, such
        // as ABCD-EFGH-JKMN-PQRS.
        assertTrue(key, key.matches("[A-Z2-9]{4}(-[A-Z2-9]{4}){3}"));
        return key;
    }

    /** Whether start_recovery takes the key, hashed as RecoveryActivity hashes it. */
    private static boolean recovers(String email, String key) {
        return startRecovery(email, key).has("user_guid");
    }

    @Test
    public void keyOfTheSignUpIsShownCopiedAndRegenerated() {
        String email = newEmail();
        signUp(email);
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        click(settings, R.id.settingsViewKeyButton);
        ViewRecoveryKeyActivity_ screen = next(ViewRecoveryKeyActivity_.class);
        String key = shownKey(screen, "");
        assertTrue(recovers(email, key));
        // The server's rk_suffix is the key's last four characters.
        assertEquals(key.substring(key.length() - 4), post("repo/check_email", "email", email).optString("rk_suffix"));

        click(screen, R.id.viewRecoveryClipboard);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Regenerating asks first; after yes the shown key changes and the old one stops
        // recovering.
        click(screen, R.id.viewRecoveryRegenerate);
        yes(alert("Warning!"));
        String newKey = shownKey(screen, key);
        assertTrue(recovers(email, newKey));
        assertFalse(recovers(email, key));
    }

    @Test
    public void accountWithoutRecoveryDataGetsAKey() {
        // an account made on a phone before recovery keys: no recovery data on the server
        String email = newEmail();
        // mobile_create without recovery_keys leaves the server with no recovery data for this
        // account.
        JSONObject account = post("repo/create_account", "email", email, "user_name", email, "mobile_create", true);
        UserSettings settings = new UserSettings(app());
        settings.setDeviceAgentGUID(account.optString("device_agent_guid"));
        settings.setCMK(SecurityUtil.generateRandom128SymKey());
        settings.setSDK(SecurityUtil.generateRandom128SymKey());
        settings.setSALT(SecurityUtil.generateRandom256SymKey());
        settings.setCDEnabled(true);
        // Opening the screen with these settings makes the app create recovery data, and the key
        // it shows then recovers the account.
        String key = shownKey(Robolectric.buildActivity(ViewRecoveryKeyActivity_.class).setup().get(), "");
        assertTrue(recovers(email, key));
    }
}
