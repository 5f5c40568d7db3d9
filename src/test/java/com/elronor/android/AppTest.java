package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.elronor.android.manager.UserSettings;
import com.elronor.standin.ServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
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

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            int port = new URL(UserSettings.environment.getProperty("ONEID_ENDPOINT")).getPort();
            server = ServerStandIn.start(port, 3);
        }
        server.apiVersion = 3;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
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
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static final AtomicInteger emails = new AtomicInteger();

    /** An email address that no account of this run has. */
    protected static String newEmail() {
        return "user" + emails.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    /** Signs a new account up through the app, from the start to the Dashboard. */
    protected DashboardActivity_ signUp(String email) {
        Robolectric.buildActivity(StartActivity_.class).setup();
        click(next(LandingActivity_.class), R.id.landingStartButton);
        LookupActivity_ lookup = next(LookupActivity_.class);
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignUpButton);
        SignUpAccountActivity_ signUp = next(SignUpAccountActivity_.class);
        click(signUp, R.id.signUpCreateButton);
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(DashboardActivity_.class);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert, once it shows a message that starts with the given text. */
    protected static AlertDialog alert(String message) {
        idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the alert's positive button. */
    protected static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in from Lookup with the email; with a PIN, answers the PIN prompt. */
    protected void signIn(String email, String pin) {
        LookupActivity_ lookup = Robolectric.buildActivity(LookupActivity_.class).setup().get();
        ((EditText) lookup.findViewById(R.id.lookupEmailText)).setText(email);
        click(lookup, R.id.lookupSignInButton);
        if (pin != null) {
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
        idleUntil(setup::isFinishing);
    }

    /** Posts plain JSON to the stand-in (as a browser or web site would) and returns its answer. */
    protected static JSONObject post(String call, Object... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + call).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
