package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.android.manager.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: sign up from Lookup to the Dashboard. */
public class SignUpTest extends AppTest {

    @Test
    public void signUpStoresTheUserAndOpensTheDashboard() {
        String email = newEmail();
        signUp(email);
        UserSettings settings = new UserSettings(app());
        assertTrue(settings.isCDEnabled());
        assertEquals(email, settings.getUname());
        assertTrue(settings.getUsers().has(settings.getUserGUID()));
        Robolectric.buildActivity(StartActivity_.class).setup();
        next(DashboardActivity_.class);
    }
}
