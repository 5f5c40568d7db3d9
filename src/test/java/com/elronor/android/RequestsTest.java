/*
 * Drives the phone's handling of requests raised on the server, end to end. Each test signs up an
 * account, posts a request to the server's /stub/request hook, waits for the matching screen to
 * open, acts on it, and then reads the recorded answer by its poll_uid. The helpers chain as
 * phone() and then raise() or request(), and the email field ties every raise to the account
 * signed up last. Tests that raise a second request first pause and stop the previous screen. The
 * last two tests exercise the screens and OOBRequest without any server.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.SimpleJSON;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The requests that the server sends to the phone, each answered on its screen. */
public class RequestsTest extends AppTest {
    /**
     * The account of the current test, set by phone() or directly by the test; raise() reads it so
     * that every posted request targets this account.
     */
    private String email;

    /** A signed-up phone whose request service polls. */
    private void phone() {
        email = newEmail();
        signUp(email);
        startRequestService();
    }

    /**
     * Builds the hook's JSON body from alternating key/value arguments on top of the email. For
     * example, raise("type", "NOTIFICATION", "text", "Later") posts {email, type: NOTIFICATION,
     * text: Later}. A key given twice keeps its later value, and passing "email" overrides the
     * field. An odd argument count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void raise(String... kv) throws Exception {
        JSONObject in = new JSONObject().put("email", email);
        for (int i = 0; i < kv.length; i += 2) {
            in.put(kv[i], kv[i + 1]);
        }
        post("stub/request", in);
    }

    /** The stand-in raises a request for the phone's account; the service opens its screen. */
    private <T extends Activity> ActivityController<T> request(Class<T> screen, String... kv) throws Exception {
        raise(kv);
        return awaitScreen(screen);
    }

    /**
     * Reads the HTML last passed to loadData on the request's web view through the Robolectric
     * shadow, so assertions see the text exactly as it was loaded, with any escaping.
     */
    private static String shownText(Activity screen) {
        return shadowOf((android.webkit.WebView) screen.findViewById(R.id.oobNotificationWebView)).getLastLoadData().data;
    }

    /**
     * The poll_uid comes from the OOBRequest extra in the screen's intent, which ties this screen
     * to the server's record of its answer.
     */
    private static String pollUid(ActivityController<?> screen) {
        return ((OOBRequest) screen.getIntent().getParcelableExtra("OOBRequest")).pollUID;
    }

    @Test
    public void notificationContinuesAndASignInRequestIsAcceptedWithItsSiteShown() throws Exception {
        phone();
        // A NOTIFICATION request opens the notification screen with TYPE taken from the request
        // type; Continue alone finishes it, with no answer involved.
        ActivityController<OOBNotificationActivity_> note = request(OOBNotificationActivity_.class,
                "type", "NOTIFICATION", "text", "<b>Welcome</b>");
        assertEquals("NOTIFICATION", note.getIntent().getStringExtra("TYPE"));
        assertEquals("<b>Welcome</b>", shownText(note.get()));
        click(note.get(), R.id.oobContinueButton);
        assertTrue(note.get().isFinishing());
        note.pause().stop(); // the service polls again

        // The site name is encrypted under the stored SDK value and placed both in e_rpdn and
        // inside the text. The assertion below therefore passes only if the screen puts the plain
        // name in place of the ciphertext.
        String eRpdn = SecurityUtil.encrypt("example.org", new UserSettings(app()).getSDK());
        ActivityController<OOBAuthorizeActivity_> signIn = request(OOBAuthorizeActivity_.class,
                "text", "Sign in to " + eRpdn + "?", "e_rpdn", eRpdn);
        // The shown text has the decrypted site name, and its question mark appears
        // percent-encoded as %3f.
        assertEquals("Sign in to example.org%3f", shownText(signIn.get()));
        click(signIn.get(), R.id.oobAcceptButton);
        // Accept sends YES with an rpcert. The answer is checked first, and the finish is waited
        // for afterwards because the screen closes asynchronously.
        JSONObject answer = awaitAnswer(pollUid(signIn));
        assertEquals("YES", answer.getString("acknowledge"));
        assertTrue(answer.has("rpcert"));
        idleUntil(() -> signIn.get().isFinishing());
    }

    @Test
    public void pinRequestRefusesAWrongPinTakesTheRightOneAndEndsAfterTooMany() throws Exception {
        phone();
        // A PIN must exist before an OOBPIN request can be checked, so 2580 is set up through the
        // setup screen, which finishes once it has saved.
        SetupPINActivity_ setup = Robolectric.buildActivity(SetupPINActivity_.class).setup().get();
        ((EditText) setup.findViewById(R.id.newPinText)).setText("2580");
        ((EditText) setup.findViewById(R.id.newPinText2)).setText("2580");
        click(setup, R.id.savePinButton);
        idleUntil(setup::isFinishing);

        ActivityController<OOBPINAuthorizeActivity_> pin = request(OOBPINAuthorizeActivity_.class,
                "text", "Sign in?", "auth_mode", "OOBPIN");
        EditText field = pin.get().findViewById(R.id.oobPINText);
        // A wrong PIN clears the field and shows a Remote Authorization alert instead of
        // answering. The request stays open, so the right PIN can still be tried on the same
        // screen.
        field.setText("1234");
        click(pin.get(), R.id.oobContinueButton);
        idleUntil(() -> field.length() == 0);
        assertEquals("Remote Authorization", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        field.setText("2580");
        click(pin.get(), R.id.oobContinueButton);
        // The right PIN gets YES recorded, and on the server it also resets the bad-PIN count to
        // 0, so the next round starts fresh.
        assertEquals("YES", awaitAnswer(pollUid(pin)).getString("acknowledge"));
        idleUntil(() -> pin.get().isFinishing());
        pin.pause().stop(); // the service polls again

        // The third wrong PIN ends the request refused; a newer request still opens its screen.
        ActivityController<OOBPINAuthorizeActivity_> locked = request(OOBPINAuthorizeActivity_.class,
                "text", "Sign in?", "auth_mode", "OOBPIN");
        EditText lockedField = locked.get().findViewById(R.id.oobPINText);
        // With the count back at 0 and a limit of 3, attempts 1 and 2 each give wrong PIN and
        // clear the field. Attempt 3 reaches 3 and ends in the too-many alert, so there is no
        // field to wait on that time.
        for (int i = 0; i < 3; i++) {
            lockedField.setText("1234");
            click(locked.get(), R.id.oobContinueButton);
            if (i < 2) {
                idleUntil(() -> lockedField.length() == 0);
            }
        }
        // By the time this alert shows, the server has already closed the request as NO;
        // confirming the alert only finishes the screen.
        yes(alert("too many bad PIN attempts"));
        assertTrue(locked.get().isFinishing());
        assertEquals("NO", awaitAnswer(pollUid(locked)).getString("acknowledge"));
        locked.pause().stop();
        request(OOBNotificationActivity_.class, "type", "NOTIFICATION", "text", "Later");
    }

    @Test
    public void removeDeviceApprovalMakesTheDevicesTabPollAndBackRefuses() throws Exception {
        phone();
        // Adds a browser device through the test hook; its device_guid becomes the target of the
        // remove_device request below.
        String browser = post("stub/add_browser", "email", email).getString("device_guid");
        DevicesActivity_ devices = Robolectric.buildActivity(DevicesActivity_.class).setup().get();
        // Opening the Devices tab starts OOBNotificationService; the assertion takes the next
        // started service from the application shadow.
        assertEquals(OOBNotificationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Waiting for one entry proves the tab has loaded before the removal, so the empty list
        // afterwards can only come from a reload.
        idleUntil(() -> devices.deviceState.normalDeviceList.size() == 1);
        ActivityController<OOBAuthorizeActivity_> remove = request(OOBAuthorizeActivity_.class,
                "type", "remove_device", "text", "Remove the browser?", "device_guid", browser);
        // Approving a remove_device request makes the server drop the target device, and the open
        // tab must then show that.
        click(remove.get(), R.id.oobAcceptButton);
        assertEquals("YES", awaitAnswer(pollUid(remove)).getString("acknowledge"));
        // ADD-DEVICE makes the tab poll each second (its own timer polls every 30 s).
        idleUntil(() -> devices.deviceState.normalDeviceList.isEmpty());
        idleUntil(() -> remove.get().isFinishing());
        remove.pause().stop();

        // Back on an approval screen counts as a refusal, and NO is recorded.
        ActivityController<OOBAuthorizeActivity_> other = request(OOBAuthorizeActivity_.class, "text", "Sign in?");
        other.get().onBackPressed();
        assertEquals("NO", awaitAnswer(pollUid(other)).getString("acknowledge"));
    }

    @Test
    public void aRequestAlreadyHandledIsNotOpenedAgain() throws Exception {
        // The service is started only after both requests are queued, so the first poll already
        // sees both.
        email = newEmail();
        signUp(email);
        // The first request lives only 4 s. The finally block restores the 60 s default even if
        // raising throws, so later raises are not cut short.
        server.requestLifeMs = 4000;
        try {
            raise("text", "Sign in?");
        } finally {
            server.requestLifeMs = 60000;
        }
        raise("type", "NOTIFICATION", "text", "Later");
        startRequestService();
        // Left unanswered, the first request comes back on each poll until it expires.
        awaitScreen(OOBAuthorizeActivity_.class).pause().stop();
        // The server hands out the same pending request on every poll until its 4 s are up. The
        // notification screen appears here only if the app never reopens a request it has already
        // opened.
        awaitScreen(OOBNotificationActivity_.class);
    }

    @Test
    public void aCancelledPollAnswersNothing() throws Exception {
        email = newEmail();
        signUp(email);
        // Calls the manager directly, without the service, so no other poll is waiting for this
        // account.
        OIDAPIManager manager = new OIDAPIManager(app());
        // A one-element array lets the anonymous callback record any answer, success or error.
        boolean[] answered = new boolean[1];
        manager.pollOOBRequest(new OIDAPICallback() {
            @Override
            public void onSuccess(SimpleJSON result) {
                answered[0] = true;
            }

            @Override
            public void onError(APIException error) {
                answered[0] = true;
            }
        });
        Thread.sleep(300); // the poll waits at the stand-in
        // The request raised after the cancel would be handed to the poll still waiting at the
        // server, so any callback here means the cancel did not take.
        manager.cancelAll();
        raise("text", "Sign in?");
        // One second gives the server time to answer the waiting poll. Idling the main looper then
        // runs anything posted to it, so the flag stays false only if the cancelled call drops the
        // answer.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answered[0]);
    }

    @Test
    public void screensLeftBeforeTheirServiceConnectsStopCleanly() {
        // A bare OOBRequest with only a message is enough for each screen to be created.
        OOBRequest request = new OOBRequest();
        request.message = "Sign in?";
        for (Class<? extends Activity> screen : Arrays.asList(OOBNotificationActivity_.class, OOBAuthorizeActivity_.class,
                OOBPINAuthorizeActivity_.class)) {
            // Each screen runs through its whole lifecycle at once; the test passes if none throws
            // while tearing down before its service binding connects.
            Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("OOBRequest", request).putExtra("TYPE", "login"))
                    .create().start().resume().pause().stop(); // the binding has not connected yet
        }
    }

    @Test
    public void requestSurvivesTheParcelTrip() throws Exception {
        OOBRequest request = new OOBRequest();
        // Every public String field gets its own name as its value, so any field that
        // writeToParcel and createFromParcel swap or drop shows up as a mismatch that names it.
        for (Field field : OOBRequest.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(request, field.getName());
            }
        }
        request.signatureRPCN.put("nonce", "signed");
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        OOBRequest back = OOBRequest.CREATOR.createFromParcel(parcel);
        for (Field field : OOBRequest.class.getFields()) {
            if (field.getType() == String.class && !field.getName().equals("eRPCN")) { // eRPCN stays behind
                assertEquals(field.getName(), field.get(back));
            }
        }
        // signatureRPCN is not a String, so the loops skip it; it is compared here through its
        // text form.
        assertEquals(request.signatureRPCN.toString(), back.signatureRPCN.toString());
        assertTrue(back.isValidTimestamp());
    }
}
