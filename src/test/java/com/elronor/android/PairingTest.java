package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 5 and 6: a phone without the user pairs through the account's phone. Two phones in one JVM:
 * a phone is the contents of the app's preferences (ONEID and KEYCHAIN), which the test swaps.
 */
public class PairingTest extends AppTest {
    private final Map<String, Map<String, ?>> phoneA = new HashMap<>();
    private String email;

    private Map<String, Map<String, ?>> become(Map<String, Map<String, ?>> phone) {
        Map<String, Map<String, ?>> was = new HashMap<>();
        for (String name : new String[] { "ONEID", "KEYCHAIN" }) {
            SharedPreferences prefs = app().getSharedPreferences(name, 0);
            was.put(name, new HashMap<>(prefs.getAll()));
            SharedPreferences.Editor editor = prefs.edit().clear();
            phone.getOrDefault(name, new HashMap<>()).forEach((key, value) -> {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else {
                    editor.putString(key, (String) value);
                }
            });
            editor.commit();
        }
        return was;
    }

    /** Signs phone A up, then leaves a new phone (empty preferences) in its place. */
    private void accountWithPhoneA() {
        email = newEmail();
        signUp(email);
        phoneA.putAll(become(new HashMap<>()));
    }

    /** Phone A answers the pending pairing requests, a button each, on the screens its service opens. */
    private String answerOnPhoneA(int... buttons) throws Exception {
        Map<String, Map<String, ?>> phoneB = become(phoneA);
        startRequestService();
        String answers = "";
        ActivityController<OOBPairingAuthorizeActivity_> screen = null;
        for (int button : buttons) {
            if (screen != null) {
                screen.pause().stop(); // the service polls again
            }
            screen = awaitScreen(OOBPairingAuthorizeActivity_.class);
            assertEquals("My Android Remote", ((TextView) screen.get().findViewById(R.id.oobPairingDeviceNameText)).getText().toString());
            screen.get().findViewById(button).performClick(); // no idling: phone B's replies wait for its settings
            answers += awaitAnswer(screen.get().request.pollUID).getString("acknowledge");
        }
        become(phoneB);
        return answers;
    }

    private void assertPairedWithPhoneA() {
        UserSettings phoneB = new UserSettings(app());
        assertEquals(email, phoneB.getUname());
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
        Robolectric.buildActivity(StartActivity_.class).setup();
        click(next(LandingActivity_.class), R.id.landingStartButton);
        LookupActivity_ lookup = next(LookupActivity_.class);
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignInButton);
        OOBPairingActivity_ pairing = awaitScreen(OOBPairingActivity_.class).get();
        assertEquals(email + false, pairing.email + pairing.showADPairing);
        assertEquals(true, shown(pairing, R.id.oobPairingSpinnerLayout));
        idleUntil(() -> pairing.findViewById(R.id.oobPairingSpinnerPhoneImage).getAnimation() != null);

        assertEquals("YES", answerOnPhoneA(R.id.oobAcceptButton));
        awaitScreen(DashboardActivity_.class);
        assertPairedWithPhoneA();
    }

    @Test
    public void timedOutAndRefusedPairingShowTheirPanelsAndTryAgain() throws Exception {
        accountWithPhoneA();
        Intent intent = new Intent(app(), OOBPairingActivity_.class).putExtra("EMAIL", email).putExtra("RK_SUFFIX", "ABCD");
        server.pairingWaitMs = 300;
        OOBPairingActivity_ pairing;
        try {
            pairing = pairing(intent).get();
            idleUntil(() -> shown(pairing, R.id.oobPairingTryAgainLayout));
        } finally {
            server.pairingWaitMs = 60000;
        }
        click(pairing, R.id.oobPairingTryAgainButton);
        idleUntil(() -> shown(pairing, R.id.oobPairingSpinnerLayout));
        assertEquals("NO", answerOnPhoneA(R.id.oobRejectButton));
        idleUntil(() -> shown(pairing, R.id.oobPairingRejectLayout));

        click(pairing, R.id.oobPairingCantFindButton);
        Intent recovery = shadowOf(app()).getNextStartedActivity();
        assertEquals(RecoveryActivity_.class.getName(), recovery.getComponent().getClassName());
        assertEquals(email + "ABCD", recovery.getStringExtra("EMAIL") + recovery.getStringExtra("RK_SUFFIX"));
    }

    @Test
    public void afterLeavingAndSendingAgainTheEarlierAttemptsReplyIsDropped() throws Exception {
        accountWithPhoneA();
        ActivityController<OOBPairingActivity_> screen = pairing(new Intent(app(), OOBPairingActivity_.class).putExtra("EMAIL", email));
        screen.pause();
        idleUntil(() -> shown(screen.get(), R.id.oobPairingCanceledLayout));
        screen.resume();
        click(screen.get(), R.id.oobPairingCanceledButton);

        // Phone A accepts both attempts' requests, the first attempt's first: only the second pairs.
        assertEquals("YESYES", answerOnPhoneA(R.id.oobAcceptButton, R.id.oobAcceptButton));
        awaitScreen(DashboardActivity_.class);
        assertPairedWithPhoneA();
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }
}
