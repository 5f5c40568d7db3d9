/*
 * Tests pairing a phone that lacks the account's keys, either by an account phone that answers its
 * request or by a browser on a web account. One JVM holds both phones: become swaps the app's
 * ONEID and KEYCHAIN preferences and returns the ones it replaced. phoneA keeps phone A's settings
 * while the screens run as phone B. answerOnPhoneA switches to phone A, answers each pending
 * request on the screen its request service opens, and switches back; assertPairedWithPhoneA
 * compares what phone B ends with. The web account tests call the server as the browser through
 * fromBrowser.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.SimpleJSON;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * A phone without the user pairs through the account's phone. Two phones in one JVM:
 * a phone is the contents of the app's preferences (ONEID and KEYCHAIN), which the test swaps.
 */
public class PairingTest extends AppTest {
    /**
     * Phone A's preferences by file name, filled once by accountWithPhoneA and reused by each
     * answerOnPhoneA call.
     */
    private final Map<String, Map<String, ?>> phoneA = new HashMap<>();
    private String email;

    /**
     * Replaces both preference files with the given phone's values and returns what they held
     * before, so become(become(x)) restores the first phone; a file missing from the map is left
     * empty.
     */
    private Map<String, Map<String, ?>> become(Map<String, Map<String, ?>> phone) {
        Map<String, Map<String, ?>> was = new HashMap<>();
        for (String name : new String[] { "ONEID", "KEYCHAIN" }) {
            SharedPreferences prefs = app().getSharedPreferences(name, 0);
            was.put(name, new HashMap<>(prefs.getAll()));
            SharedPreferences.Editor editor = prefs.edit().clear();
            // Values are written back by type; anything that is neither a Boolean nor an Integer
            // is written as a String.
            phone.getOrDefault(name, new HashMap<>()).forEach((key, value) -> {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else {
                    editor.putString(key, (String) value);
                }
            });
            // commit writes at once, so the next read of the preferences sees the swapped phone.
            editor.commit();
        }
        return was;
    }

    /** Signs phone A up, then leaves a new phone (empty preferences) in its place. */
    private void accountWithPhoneA() {
        email = newEmail();
        signUp(email);
        // After sign-up, phone A's preferences are saved into phoneA and the app is left with
        // empty ones, the phone that is to be paired.
        phoneA.putAll(become(new HashMap<>()));
    }

    /** Phone A answers the pending pairing requests, a button each, on the screens its service opens. */
    private String answerOnPhoneA(int... buttons) throws Exception {
        // Phone B's current preferences are kept here until every answer is given.
        Map<String, Map<String, ?>> phoneB = become(phoneA);
        startRequestService();
        String answers = "";
        ActivityController<OOBPairingAuthorizeActivity_> screen = null;
        for (int button : buttons) {
            // From the second request on, the previous screen is paused and stopped before the
            // next one is awaited.
            if (screen != null) {
                screen.pause().stop(); // the service polls again
            }
            screen = awaitScreen(OOBPairingAuthorizeActivity_.class);
            // Each screen names the requesting device, which for phone B is My Android Remote.
            assertEquals("My Android Remote", ((TextView) screen.get().findViewById(R.id.oobPairingDeviceNameText)).getText().toString());
            screen.get().findViewById(button).performClick(); // no idling: phone B's replies wait for its settings
            // The answer is read back from the server by the screen's pollUID, and the acknowledge
            // values are joined in order, so two accepts give YESYES.
            answers += awaitAnswer(screen.get().request.pollUID).getString("acknowledge");
        }
        // Switching back restores phone B, whose screens then take in the answers.
        become(phoneB);
        return answers;
    }

    private void assertPairedWithPhoneA() {
        UserSettings phoneB = new UserSettings(app());
        assertEquals(email, phoneB.getUname());
        // Phone B must end with phone A's CMK and SALT, compared as one string, and phone A's user
        // GUID among its users.
        assertEquals(phoneA.get("KEYCHAIN").get("CMK") + "" + phoneA.get("KEYCHAIN").get("SALT"), phoneB.getCMK() + phoneB.getSALT());
        assertEquals(true, phoneB.getUsers().has((String) phoneA.get("ONEID").get("USER_GUID")));
    }

    private static boolean shown(OOBPairingActivity_ pairing, int panel) {
        return pairing.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    private static ActivityController<OOBPairingActivity_> pairing(Intent intent) {
        return Robolectric.buildActivity(OOBPairingActivity_.class, intent).setup();
    }

    @Test
    public void secondPhoneIsPairedByTheFirstOnesAccept() throws Exception {
        accountWithPhoneA();
        // With no account on this phone, the app goes from StartActivity to Landing, whose start
        // button leads to Lookup.
        Robolectric.buildActivity(StartActivity_.class).setup();
        click(next(LandingActivity_.class), R.id.landingStartButton);
        LookupActivity_ lookup = next(LookupActivity_.class);
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignInButton);
        // Signing in to an account that has a phone leads to the pairing screen with showADPairing
        // false.
        OOBPairingActivity_ pairing = awaitScreen(OOBPairingActivity_.class).get();
        assertEquals(email + false, pairing.email + pairing.showADPairing);
        assertEquals(true, shown(pairing, R.id.oobPairingSpinnerLayout));
        // The phone image on the spinner is animated while the request waits.
        idleUntil(() -> pairing.findViewById(R.id.oobPairingSpinnerPhoneImage).getAnimation() != null);

        // Phone A accepts, and phone B moves on to the dashboard with phone A's keys.
        assertEquals("YES", answerOnPhoneA(R.id.oobAcceptButton));
        awaitScreen(DashboardActivity_.class);
        assertPairedWithPhoneA();
    }

    @Test
    public void timedOutAndRefusedPairingShowTheirPanelsAndTryAgain() throws Exception {
        accountWithPhoneA();
        Intent intent = new Intent(app(), OOBPairingActivity_.class).putExtra("EMAIL", email).putExtra("RK_SUFFIX", "ABCD");
        // pairingWaitMs cuts the server's wait for an answer to 300 ms so the request times out
        // and the try-again panel shows; the finally puts back 60000 before phone A is asked to
        // answer.
        server.pairingWaitMs = 300;
        OOBPairingActivity_ pairing;
        try {
            pairing = pairing(intent).get();
            idleUntil(() -> shown(pairing, R.id.oobPairingTryAgainLayout));
        } finally {
            server.pairingWaitMs = 60000;
        }
        // Trying again sends a new request, which phone A then refuses.
        pairing.findViewById(R.id.oobPairingTryAgainButton).performClick();
        assertEquals(true, shown(pairing, R.id.oobPairingSpinnerLayout)); // shown while it fades in
        assertEquals("NO", answerOnPhoneA(R.id.oobRejectButton));
        idleUntil(() -> shown(pairing, R.id.oobPairingRejectLayout));

        // From the refused panel, the cant-find button opens recovery, passing the email and the
        // RK_SUFFIX extra on.
        click(pairing, R.id.oobPairingCantFindButton);
        Intent recovery = shadowOf(app()).getNextStartedActivity();
        assertEquals(RecoveryActivity_.class.getName(), recovery.getComponent().getClassName());
        assertEquals(email + "ABCD", recovery.getStringExtra("EMAIL") + recovery.getStringExtra("RK_SUFFIX"));
    }

    @Test
    public void afterLeavingAndSendingAgainTheEarlierAttemptsReplyIsDropped() throws Exception {
        accountWithPhoneA();
        ActivityController<OOBPairingActivity_> screen = pairing(new Intent(app(), OOBPairingActivity_.class).putExtra("EMAIL", email));
        // Pausing the screen cancels the pending attempt and shows the canceled panel; resuming
        // and pressing its button sends a new request.
        screen.pause();
        idleUntil(() -> shown(screen.get(), R.id.oobPairingCanceledLayout));
        screen.resume();
        click(screen.get(), R.id.oobPairingCanceledButton);

        // Phone A accepts both attempts' requests, the first attempt's first: only the second pairs.
        assertEquals("YESYES", answerOnPhoneA(R.id.oobAcceptButton, R.id.oobAcceptButton));
        awaitScreen(DashboardActivity_.class);
        assertPairedWithPhoneA();
        // Nothing is started after the dashboard, so the first attempt's accepted reply led
        // nowhere.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    /** A browser's call, signed with a key of its own (the stand-in reads the claims only). */
    private static JSONObject fromBrowser(String path, String browser, Object... kv) throws Exception {
        // The claims are the given key-value pairs plus device_agent_guid naming the browser,
        // signed with a key made for this call and poll_cert as the third argument.
        SimpleJSON claims = new SimpleJSON(json(kv));
        claims.put("device_agent_guid", browser);
        String key = SecurityUtil.getSecretKey(SecurityUtil.generateRandomKeypair());
        return post(path, new JSONObject(SecurityUtil.createTokenForClaims(claims, key, "poll_cert")));
    }

    /**
     * For an account made on the web site (no phone ever): the phone signs in from Lookup,
     * shows the browser text, and the browser approves the pairing with SDK and SALT. Returns the
     * phone's settings and the account's backup of its CMK under SDK.
     */
    private String[] pairWithWebAccount(String cmk) throws Exception {
        // The account is made on the server without any phone: the user name is encrypted under
        // AMK, the user GUID is derived from AMK, and SDK and SALT are derived from AMK by label,
        // SDK cut by sliceKey to 16.
        email = newEmail();
        String amk = SecurityUtil.generateRandom128SymKey();
        String sdk = SecurityUtil.sliceKey(SecurityUtil.generateDerivedSecretKeyForLabel("symm-sdk", amk), 16);
        String salt = SecurityUtil.generateDerivedSecretKeyForLabel("salt", amk);
        String rk = SecurityUtil.generateRandom128SymKey();
        // With cmk null the account has neither e_cmk nor a CDS public key, a web account with no
        // CMK at all.
        post("repo/create_account", json("email", email, "user_name", SecurityUtil.encryptAttributeDeterm(email, amk),
                "user_guid", SecurityUtil.generateDerivedSymmetricKeyForLabel("guid", amk),
                "e_cmk", cmk == null ? null : SecurityUtil.encrypt(cmk, sdk),
                "cds_public_key", cmk == null ? null : SecurityUtil.generateDerivedPublicKeyForLabel("asymm-CDS", cmk),
                "recovery_keys", json("h_rk", SecurityUtil.singleHashBRK(rk),
                        "brk_pub_key", SecurityUtil.getPublicKey(SecurityUtil.generateRandomKeypair()))));
        // Adds a browser to the account; its device_agent_guid is the identity fromBrowser signs
        // as.
        String browser = post("stub/add_browser", "email", email).getString("device_agent_guid");

        // Signing in on a phone without the account's keys opens pairing, whose text points the
        // user to the web account.
        signIn(email, null);
        OOBPairingActivity_ pairing = awaitScreen(OOBPairingActivity_.class).get();
        assertEquals(true, pairing.spinnerText.getText().toString().contains("Go to your account at"));
        // The browser polls for the phone's request, a Pairing request carrying the public key the
        // phone made for it.
        JSONObject request = fromBrowser("rt/poll_oob_request", browser);
        assertEquals("Pairing", request.getString("type"));
        String newPubKey = request.getString("new_pub_key");
        // The browser accepts and sends SDK and SALT encrypted to that key.
        fromBrowser("repo/oob_response", browser, "poll_uid", request.getString("poll_uid"), "acknowledge", "YES",
                "pairing_payload", json("e_sdk", SecurityUtil.encryptAsymm(sdk, newPubKey),
                        "e_salt", SecurityUtil.encryptAsymm(salt, newPubKey)));
        awaitScreen(DashboardActivity_.class);

        UserSettings phone = new UserSettings(app());
        assertEquals(email + sdk + salt, phone.getUname() + phone.getSDK() + phone.getSALT());
        // The account's CMK backup is read through start_recovery with the hashed recovery key and
        // decrypted with SDK.
        String backup = post("repo/start_recovery", "email", email, "h_rk", SecurityUtil.singleHashBRK(rk)).getString("e_cmk_backup");
        // Returns the phone's CMK first and the backup's CMK second.
        return new String[] { phone.getCMK(), SecurityUtil.decrypt(backup, sdk) };
    }

    @Test
    public void webAccountPairsFromTheBrowserWithTheCmkOfItsBackup() throws Exception {
        String cmk = SecurityUtil.generateRandom128SymKey();
        String[] phoneAndBackup = pairWithWebAccount(cmk);
        // With a CMK on the account, the phone takes that CMK and the backup still holds it.
        assertEquals(cmk + cmk, phoneAndBackup[0] + phoneAndBackup[1]);
    }

    @Test
    public void webAccountWithoutCmkGetsTheNewOneOfThePhoneBackedUp() throws Exception {
        // Without one, the phone makes a CMK and the backup under SDK holds that same one.
        String[] phoneAndBackup = pairWithWebAccount(null);
        assertNotNull(phoneAndBackup[0]);
        assertEquals(phoneAndBackup[0], phoneAndBackup[1]);
    }
}
