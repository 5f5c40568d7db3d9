/*
 * Checks that UserSettings saves users and reloads them by GUID, drops a saved user whose keychain
 * entries are incomplete, and keeps a separate sequence counter per key in shared preferences.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elronor.android.manager.KeychainManager;
import com.elronor.android.manager.UserSettings;

import org.junit.Test;

/** UserSettings' saved users and sequence numbers, on which sign-in and the signed calls rest. */
public class UserSettingsTest extends AppTest {

    @Test
    public void savedUserLoadsBackAndOneMissingItsKeysIsDropped() {
        UserSettings settings = new UserSettings(app());
        settings.setUserGUID("u1");
        settings.setUname("one@example.com");
        settings.setDeviceAgentGUID("agent1");
        settings.setCMK("cmk1");
        settings.setSDK("sdk1");
        settings.setSALT("salt1");
        settings.setDeviceAgentKey("key1");
        // The user is saved under its GUID, and resetUser then clears the in-memory values, as the
        // null CMK shows. loadUser must therefore read them back from storage.
        settings.saveCurrentUser();
        settings.resetUser();
        assertNull(settings.getCMK());
        assertFalse(settings.loadUser("u2"));

        assertTrue(settings.loadUser("u1"));
        assertEquals("one@example.com", settings.getUname());
        assertEquals("agent1", settings.getDeviceAgentGUID());
        assertEquals("sdk1", settings.getSDK());
        assertEquals("key1", settings.getDeviceAgentKey());

        settings.resetUser();
        settings.setCMK("cmk2");
        // Removing the SALT-u1 keychain entry leaves u1 incomplete. loadUser then fails and drops
        // u1 from the saved list, and it leaves the current values untouched, including the CMK
        // set just before.
        KeychainManager.setValue(app(), "SALT-u1", null);
        assertFalse(settings.loadUser("u1"));
        assertFalse(settings.getUsers().has("u1"));
        assertNull(settings.getUserGUID());
        assertEquals("cmk2", settings.getCMK());
    }

    @Test
    public void sequenceCountsPerKeyAndWrapsToZero() {
        UserSettings settings = new UserSettings(app());
        assertEquals(1, settings.updateSequence("a"));
        assertEquals(2, settings.updateSequence("a"));
        assertEquals(1, settings.updateSequence("b"));
        // Puts Integer.MAX_VALUE under SEQ::a, the key that holds the counter for "a". The next
        // update overflows and wraps to 0 instead of going negative, where otherwise 3 would have
        // followed the 2 above.
        app().getSharedPreferences("ONEID", Context.MODE_PRIVATE).edit().putInt("SEQ::a", Integer.MAX_VALUE).commit();
        assertEquals(0, settings.updateSequence("a"));
    }
}
