/*
 * Tests recovering an account with its recovery key on a phone that no longer has its keys.
 * account builds recovery data on the server for a fresh key, with the CMK in the recovery data,
 * as a backup under SDK, or neither. submit types a key on RecoveryActivity and presses submit,
 * and recover also waits for the dashboard. The tests then check which CMK the phone ends with.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.OIDUtil;
import com.elronor.openssl.ECKey;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Recovery with the recovery key on a phone that the account no longer has. */
public class RecoveryTest extends AppTest {

    @Test
    public void aSignedUpAccountIsRecoveredOnAFreshPhoneWithItsKey() {
        String email = newEmail();
        signUp(email);
        String guid = new UserSettings(app()).getUserGUID();
        post("stub/add_browser", "email", email, "friendly_name", "Work Laptop");
        // The key is read while the phone still holds the account.
        String key = recoveryKey();
        RecoveryActivity_ recovery = removePhoneAndSignIn(email, RecoveryActivity_.class);
        String instructions = ((TextView) recovery.findViewById(R.id.recoveryInstructions3)).getText().toString();
        // The instructions end with the key's last four characters, which start at index 15 of the
        // 19-character dashed key.
        assertTrue(instructions, instructions.endsWith(key.substring(15)));
        ((EditText) recovery.findViewById(R.id.recoveryCodeText)).setText(key);
        click(recovery, R.id.recoverySubmitButton);
        awaitNext(DashboardActivity_.class);
        UserSettings settings = new UserSettings(app());
        // The recovered phone has the original user GUID and name, and the browser added before
        // recovery as its only device.
        assertEquals(guid, settings.getUserGUID());
        assertEquals(email, settings.getUname());
        DevicesActivity_ devices = Robolectric.buildActivity(DevicesActivity_.class).setup().get();
        idleUntil(() -> devices.deviceState.normalDeviceList.size() == 1);
        assertEquals("Work Laptop", devices.deviceState.normalDeviceList.get(0).deviceName);
    }

    @Test
    public void aWrongKeyIsRefusedWithTheSignInAlert() {
        String email = newEmail();
        account(email, true, true);
        // A well-formed key that was not made for this account.
        submit(email, "AAAA-BBBB-CCCC-DDDD");
        assertEquals("wrong recovery key", shadowOf(awaitAlert("Sign In")).getMessage().toString());
        // Nothing is started after the refusal.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void withoutARecoveryCopyTheCmkComesFromItsBackup() {
        String email = newEmail();
        String[] keys = account(email, false, true);
        recover(email, keys[0]);
        // The CMK comes from the e_cmk backup that account encrypted under SDK.
        assertEquals(keys[2], new UserSettings(app()).getCMK());
    }

    @Test
    public void withoutAnyCmkANewOneIsMadeAndItsBackupRegistered() {
        String email = newEmail();
        String[] keys = account(email, false, false);
        recover(email, keys[0]);
        String cmk = new UserSettings(app()).getCMK();
        assertNotNull(cmk);
        // The new CMK is backed up under the recovered SDK: start_recovery's e_cmk_backup decrypts
        // to it with keys[1].
        assertEquals(cmk, SecurityUtil.decrypt(startRecovery(email, keys[0]).optString("e_cmk_backup"), keys[1]));
    }

    @Test
    public void theKeyIsGroupedInCapitalsAsItIsTyped() {
        EditText code = Robolectric.buildActivity(RecoveryActivity_.class).setup().get().findViewById(R.id.recoveryCodeText);
        // Letters are upper-cased, spaces and dashes dropped, groups of four joined by dashes, and
        // text past sixteen characters dropped: abcd efgh-ijklmnopqrstu becomes
        // ABCD-EFGH-IJKL-MNOP.
        code.setText("abcd efgh-ijklmnopqrstu");
        assertEquals("ABCD-EFGH-IJKL-MNOP", code.getText().toString());
        // A full group gets its trailing dash at once, and one delete removes only the dash.
        code.setText("abcd");
        assertEquals("ABCD-", code.getText().toString());
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("ABCD", code.getText().toString());
        assertEquals("ABCD-EFGH-IJKL-MNOP", OIDUtil.formatRecoveryKey("ABCDEFGHIJKLMNOP"));
        assertEquals("ABCDEFGHIJKLMNOP", OIDUtil.stripRecoveryKey("abcd-efgh ijkl-mnop"));
    }

    /**
     * Makes an account on the stand-in whose recovery data fit a new key, with its CMK in the
     * recovery data and as a backup under SDK, as asked; returns the key, SDK and CMK.
     */
    private static String[] account(String email, boolean recoveryCmk, boolean backupCmk) {
        // brk is the keypair the recovery data are encrypted to; its secret key is stored
        // encrypted under rk, the symmetric key formatted from the recovery key.
        ECKey brk = SecurityUtil.generateRandomKeypair();
        String pub = SecurityUtil.getPublicKey(brk);
        String sdk = SecurityUtil.generateRandom128SymKey();
        String cmk = SecurityUtil.generateRandom128SymKey();
        // The recovery key is generated from a random 256-bit key and SDK, and rk is formatted
        // from its text.
        String key = SecurityUtil.generateRecoveryKey(SecurityUtil.generateRandom256SymKey(), sdk);
        String rk = OIDUtil.formatSymmetricKeyFromRecoveryKey(key);
        // e_cmk is the CMK under SDK when backupCmk is set, and the recovery data's e_cmk is the
        // CMK encrypted to brk when recoveryCmk is set; a false flag sends null.
        post("repo/create_account", "email", email, "e_cmk", backupCmk ? SecurityUtil.encrypt(cmk, sdk) : null,
                "recovery_keys", json("h_rk", SecurityUtil.singleHashBRK(rk), "brk_pub_key", pub,
                        "e_brk", SecurityUtil.encrypt(SecurityUtil.getSecretKey(brk), rk),
                        "e_sdk", SecurityUtil.encryptAsymm(sdk, pub),
                        "e_salt", SecurityUtil.encryptAsymm(SecurityUtil.generateRandom128SymKey(), pub),
                        "e_cmk", recoveryCmk ? SecurityUtil.encryptAsymm(cmk, pub) : null));
        // Index 0 is the key, 1 is SDK and 2 is CMK.
        return new String[] { key, sdk, cmk };
    }

    private RecoveryActivity_ submit(String email, String key) {
        RecoveryActivity_ recovery = Robolectric.buildActivity(RecoveryActivity_.class,
                new Intent(app(), RecoveryActivity_.class).putExtra("EMAIL", email)).setup().get();
        ((EditText) recovery.findViewById(R.id.recoveryCodeText)).setText(key);
        click(recovery, R.id.recoverySubmitButton);
        return recovery;
    }

    private void recover(String email, String key) {
        submit(email, key);
        awaitNext(DashboardActivity_.class);
    }
}
