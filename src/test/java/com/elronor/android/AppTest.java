package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.elronor.android.manager.UserSettings;
import com.elronor.standin.ServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    /** Calls one of the stand-in's /stub/ hooks (the browser's, the web site's or the mail's part). */
    protected static JSONObject stub(String call, JSONObject in) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/stub/" + call).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(in.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Starts the Dashboard tab's activity from the intent of its tab spec, as a TabHost does; the
     * host's part, since Robolectric's TabHost starts no tab content.
     */
    protected <T extends Activity> T tab(DashboardActivity_ dashboard, String tag, Class<T> expected) {
        ShadowTabHost tabs = shadowOf(dashboard.getTabHost());
        Intent intent = shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Pulls a PullToRefreshListView down from its top. */
    protected static void pull(ListView list) {
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 200, 0));
    }
}
