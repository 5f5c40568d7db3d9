package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.OIDUtil;
import com.elronor.standin.ServerStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: one Robolectric sandbox for all, helpers to follow the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The server stand-in on the port of the app's settings, one for the whole run. */
    protected static ServerStandIn server;

    /**
     * Started lazily because JUnit makes a new instance for each test while the static server
     * persists. The API version is reset every time so that a test which changed it cannot affect
     * the next one.
     */
    @Before
    public void startServer() throws IOException {
        if (server == null) {
            int port = new URL(UserSettings.environment.getProperty("ONEID_ENDPOINT")).getPort();
            // Starts with API version 3, the same value that every test is reset to below.
            server = ServerStandIn.start(port, 3);
        }
        server.apiVersion = 3;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idle runs everything already queued on the main looper. HTTP answers arrive from
            // other threads, so the loop sleeps and tries again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // AlertManager shows server errors as alerts, so the latest alert's message, if
                // any, is added to the failure.
                throw new AssertionError("timed out waiting" + (alert == null ? "" : ", alert: " + shadowOf(alert).getMessage()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started; it must be of the given class. It is created and resumed. */
    protected <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity consumes the intent, so each started activity is taken once and
        // in order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's creation work has run by the time
        // this returns.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static final AtomicInteger emails = new AtomicInteger();

    /** An email address that no account of this run has. */
    protected static String newEmail() {
        return "user" + emails.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    /** Signs a new account up through the app, from the start to the Dashboard. */
    protected DashboardActivity_ signUp(String email) {
        // StartActivity is built only so that it starts Landing, which next then builds.
        Robolectric.buildActivity(StartActivity_.class).setup();
        click(next(LandingActivity_.class), R.id.landingStartButton);
        LookupActivity_ lookup = next(LookupActivity_.class);
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignUpButton);
        SignUpAccountActivity_ signUp = next(SignUpAccountActivity_.class);
        click(signUp, R.id.signUpCreateButton);
        // Uses awaitNext rather than next, since sign-up reaches the Dashboard only after the
        // server answers.
        return awaitNext(DashboardActivity_.class);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        // Idling after the click runs whatever the click posted, but not answers that are still on
        // the network.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JSON object of key/value pairs (a null value leaves its key out). */
    protected static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                // Keys sit at even indexes and values at odd ones; a list of odd length throws
                // ArrayIndexOutOfBoundsException.
                o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts {k: v, ...} to the stand-in (a call of the app or a /stub/ hook) and returns its answer. */
    protected static JSONObject post(String path, Object... kv) {
        return post(path, json(kv));
    }

    protected static JSONObject post(String path, JSONObject body) {
        try {
            // baseUrl plus the path, e.g. stub/answer; setDoOutput turns the request into a POST.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the input stream throws IOException on an HTTP error status, and that
            // becomes an assertion failure.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's answer to start_recovery for a recovery key, hashed as Recovery's Submit hashes it. */
    protected static JSONObject startRecovery(String email, String key) {
        // Strips the key, reformats it into a symmetric key, then single-hashes it; a wrong key
        // gets an answer without a nonce, as the tests check.
        String rk = OIDUtil.formatSymmetricKeyFromRecoveryKey(OIDUtil.stripRecoveryKey(key));
        return post("repo/start_recovery", "email", email, "h_rk", SecurityUtil.singleHashBRK(rk));
    }

    /** The signed-in user's recovery key as View OneID Key shows it. */
    protected String recoveryKey() {
        TextView key = Robolectric.buildActivity(ViewRecoveryKeyActivity_.class).setup().get()
                .findViewById(R.id.viewRecoveryKeyText);
        // The text is filled after setup returns, so the helper waits until it is not empty.
        idleUntil(() -> key.length() > 0);
        return key.getText().toString();
    }

    /** Removes this phone from the signed-in account with Settings' Remove, then signs in again from Lookup. */
    protected <T extends Activity> T removePhoneAndSignIn(String email, Class<T> expected) {
        click(Robolectric.buildActivity(SettingsActivity_.class).setup().get(), R.id.settingsDeactivateButton);
        // Confirms the yes/no prompt that Remove opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !post("repo/check_email", "email", email).optBoolean("has_cd"));
        // After the removal the app starts Lookup, which is taken here.
        LookupActivity_ lookup = next(LookupActivity_.class);
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignInButton);
        return awaitNext(expected);
    }

    /** Like next, once the app has started an activity. */
    protected <T extends Activity> T awaitNext(Class<T> expected) {
        return awaitScreen(expected).get();
    }

    /** The alert with this title, once it shows. */
    protected static AlertDialog awaitAlert(String title) {
        // String.valueOf guards against a null title, and the latest dialog may still be an older
        // one until the new one shows.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest alert, once it shows a message that starts with the given text. */
    protected static AlertDialog alert(String message) {
        idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing rules out a dismissed older alert that carries the same message.
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the alert's positive button. */
    protected static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that whatever the button's listener posted runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in from Lookup with the email; with a PIN, answers the PIN prompt. */
    protected void signIn(String email, String pin) {
        LookupActivity_ lookup = Robolectric.buildActivity(LookupActivity_.class).setup().get();
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignInButton);
        if (pin != null) {
            // Waits for the dialog that holds pinConfirmText, the PIN prompt's field, rather than
            // for any alert.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinConfirmText) != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.pinConfirmText)).setText(pin);
            yes(prompt);
        }
    }

    /** Sets the signed-in user's PIN up on SetupPIN. */
    protected void setUpPin(String pin) {
        SetupPINActivity_ setup = Robolectric.buildActivity(SetupPINActivity_.class).setup().get();
        ((EditText) setup.findViewById(R.id.newPinText)).setText(pin);
        ((EditText) setup.findViewById(R.id.newPinText2)).setText(pin);
        click(setup, R.id.savePinButton);
        // SetupPIN finishes itself once the PIN is saved, so isFinishing marks success.
        idleUntil(setup::isFinishing);
    }

    /** Waits for the next started activity, which must be of the given class, and builds and resumes it. */
    protected <T extends Activity> ActivityController<T> awaitScreen(Class<T> expected) {
        // peek leaves the intent queued, so it is consumed only once it exists.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The stand-in's record of a request once it is no longer pending (the main looper is not run meanwhile). */
    protected static JSONObject awaitAnswer(String pollUid) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms. After 20 s it returns the last record even if that is still pending,
        // so callers must check the status.
        for (JSONObject a; ; Thread.sleep(20)) {
            a = post("stub/answer", "poll_uid", pollUid);
            if (!"pending".equals(a.getString("status")) || System.currentTimeMillis() > end) {
                return a;
            }
        }
    }

    private ServiceController<OOBNotificationService> requestService;

    /** Creates the request service (it starts polling) and lets the request screens bind to it. */
    protected void startRequestService() {
        requestService = Robolectric.buildService(OOBNotificationService.class).create();
        // Robolectric runs no real binding, so bind requests for this component receive the
        // created service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), OOBNotificationService.class), requestService.get().onBind(null));
    }

    @After
    public void stopRequestService() {
        if (requestService != null) {
            // destroy runs the service's onDestroy, so the service ends with the test.
            requestService.destroy();
        }
    }

    /**
     * Starts the Dashboard tab's activity from the intent of its tab spec, as a TabHost does; the
     * host's part, since Robolectric's TabHost starts no tab content.
     */
    protected <T extends Activity> T tab(DashboardActivity_ dashboard, String tag, Class<T> expected) {
        ShadowTabHost tabs = shadowOf(dashboard.getTabHost());
        // The spec's intent names the tab's activity, and the class check catches a tag bound to
        // another screen.
        Intent intent = shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Pulls a PullToRefreshListView down from its top. */
    protected static void pull(ListView list) {
        // Down at y 10, then up at y 200 after 100 ms: a 190 px drag downward.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 200, 0));
    }
}
