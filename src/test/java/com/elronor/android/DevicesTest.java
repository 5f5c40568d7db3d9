/*
 * Drives the dashboard, the Devices tab and the Edit device screen, and checks both the screens
 * and the server's device state. Devices are added to the account on the server with addBrowser,
 * and pull makes the list reload them. row, name and label then read the list's rows by the
 * displayed device name. serverState reads the account's state back through the app's own
 * OIDAPIManager, so lock and edit actions are confirmed on the server and not only on screen. The
 * last test checks DeviceState alone, without any screen.
 */
package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.model.Device;
import com.elronor.android.model.DeviceState;
import com.elronor.android.util.SimpleJSON;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.net.URLEncoder;

/** The Dashboard's tabs, the Devices tab and Edit device. */
public class DevicesTest extends AppTest {

    @Test
    public void dashboardHoldsBothTabsAndMarksTheBrowserOfItsLink() throws Exception {
        String email = newEmail();
        signUp(email);
        String browser = addBrowser(email, "Laptop");
        addBrowser(email, "Desktop");
        // The payload is the URL-encoded JSON object carrying the Laptop browser's GUID, put in
        // the dashboard link's query so the dashboard can learn which browser opened it.
        String payload = URLEncoder.encode(new JSONObject().put("browser_device_guid", browser).toString(), "UTF-8");
        Intent link = new Intent(app(), DashboardActivity_.class).setData(Uri.parse("elronor://dashboard?payload=" + payload));
        DashboardActivity_ dashboard = Robolectric.buildActivity(DashboardActivity_.class, link).setup().get();
        // Setting the dashboard up is enough to store the link's browser GUID in UserSettings; no
        // tab has been opened yet.
        assertEquals(browser, new UserSettings(app()).getBrowserDeviceGUID());
        ShadowTabHost tabs = shadowOf(dashboard.getTabHost());
        // tabImage compares the resource id each indicator's drawable was created from, so a wrong
        // icon fails even when the tags are right.
        assertEquals(R.drawable.devices_tab, tabImage(tabs, "devices"));
        assertEquals(R.drawable.activity_tab, tabImage(tabs, "activity"));
        // Both tags are opened in turn; the devices one is kept because its list is read next.
        tab(dashboard, "activity", ActivityActivity_.class);
        DevicesActivity_ devices = tab(dashboard, "devices", DevicesActivity_.class);
        ListView list = devices.findViewById(R.id.deviceList);
        // The list fills from the server after the screen is shown, so the test waits for the
        // Laptop row before reading the current-device markers.
        idleUntil(() -> row(list, "Laptop") != null);
        // Only the browser named in the link's payload shows the deviceCurrent marker; the other
        // row has it INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(list, "Laptop").findViewById(R.id.deviceCurrent).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "Desktop").findViewById(R.id.deviceCurrent).getVisibility());
    }

    @Test
    public void devicesListLocksByButtonAndFlingRefreshesAndOffersTheBrowserSetup() throws Exception {
        String email = newEmail();
        // A new account has no devices, so the no-devices layout with its browser setup button is
        // what the tab shows first.
        DevicesActivity_ devices = tab(signUp(email), "devices", DevicesActivity_.class);
        ListView list = devices.findViewById(R.id.deviceList);
        View none = devices.findViewById(R.id.devicesNoDevicesLayout);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        // The setup button opens the OneID endpoint URL from UserSettings with ACTION_VIEW.
        click(devices, R.id.devicesSetupMobileBrowserButton);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(new UserSettings(app()).getOneIDEndpointURL(), browser.getDataString());

        // Browsers added after the first load stay off the list until pull triggers a refresh.
        addBrowser(email, "Zed");
        addBrowser(email, "Alpha");
        pull(list);
        // Three children: child 0 is never a device row (row starts at 1), and Alpha comes before
        // Zed although Zed was added first, so the list is ordered by name.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("Alpha", name(list.getChildAt(1)));
        assertEquals("Zed", name(list.getChildAt(2)));
        // A newly added device starts Unlocked.
        assertEquals("Unlocked", label(row(list, "Zed")));

        View lock = devices.findViewById(R.id.masterLockButton);
        // The master lock button sets global_device_lock to OFF on the server, and OFF is shown as
        // the selected button and every row labelled Locked.
        click(devices, R.id.masterLockButton);
        idleUntil(() -> "OFF".equals(serverState().getString("global_device_lock")));
        assertTrue(lock.isSelected());
        assertEquals("Locked", label(row(list, "Alpha")));
        assertEquals("Locked", label(row(list, "Zed")));

        // A leftward fling of 300 pixels on the lock turns it back to ON and unlocks the rows; the
        // rightward fling after it turns it OFF again, so either direction toggles.
        fling(lock, -300);
        idleUntil(() -> "ON".equals(serverState().getString("global_device_lock")));
        assertFalse(lock.isSelected());
        assertEquals("Unlocked", label(row(list, "Zed")));
        fling(lock, 300);
        idleUntil(() -> "OFF".equals(serverState().getString("global_device_lock")));
    }

    @Test
    public void editDeviceResultsChangeAndRemoveTheDeviceOnTheServer() throws Exception {
        String email = newEmail();
        DevicesActivity_ devices = tab(signUp(email), "devices", DevicesActivity_.class);
        // Waiting for the empty layout makes sure the first load is over before Tablet is added,
        // so its row can only appear through pull.
        idleUntil(() -> devices.findViewById(R.id.devicesNoDevicesLayout).getVisibility() == View.VISIBLE);
        String guid = addBrowser(email, "Tablet");
        ListView list = devices.findViewById(R.id.deviceList);
        pull(list);
        idleUntil(() -> row(list, "Tablet") != null);

        // Clicking the row starts Edit device for a result; peekNextStartedActivity keeps that
        // intent, which receiveResult needs later to route the result back to the Devices screen.
        list.performItemClick(row(list, "Tablet"), 1, 1);
        Intent request = shadowOf(app()).peekNextStartedActivity();
        EditDeviceActivity_ edit = next(EditDeviceActivity_.class);
        edit.onWindowFocusChanged(true);
        // The device reaches Edit device by its GUID in the DEVID extra.
        assertEquals(guid, request.getStringExtra("DEVID"));
        assertEquals("Tablet", ((TextView) edit.findViewById(R.id.deviceNameText)).getText().toString());
        View locked = edit.findViewById(R.id.editDeviceStateLocked);
        // An unlocked device opens with the On state selected.
        assertTrue(edit.findViewById(R.id.editDeviceStateOn).isSelected());
        // A DOWN then UP touch on the Locked state, not a click, sets the result at once:
        // RESULT_DEVICE_STATE_CHANGE with newDeviceState OFF.
        touch(locked, MotionEvent.ACTION_DOWN);
        touch(locked, MotionEvent.ACTION_UP);
        assertEquals(EditDeviceActivity.RESULT_DEVICE_STATE_CHANGE, shadowOf(edit).getResultCode());
        assertEquals("OFF", shadowOf(edit).getResultIntent().getStringExtra("newDeviceState"));
        // Handing the result back makes the Devices screen send the new state, after which the
        // server's device_state is OFF and the row reads Locked.
        shadowOf(devices).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idleUntil(() -> serverState().toString().contains("\"device_state\":\"OFF\""));
        assertEquals("Locked", label(row(list, "Tablet")));

        list.performItemClick(row(list, "Tablet"), 1, 1);
        request = shadowOf(app()).peekNextStartedActivity();
        edit = next(EditDeviceActivity_.class);
        // The second visit opens with Locked selected, matching the state now on the server.
        assertTrue(edit.findViewById(R.id.editDeviceStateLocked).isSelected());
        // Removing asks for confirmation; the dialog's positive button sets RESULT_REMOVE_DEVICE
        // with the device's GUID in DEVID.
        click(edit, R.id.editDeviceRemoveButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the dialog's click is handled before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditDeviceActivity.RESULT_REMOVE_DEVICE, shadowOf(edit).getResultCode());
        assertEquals(guid, shadowOf(edit).getResultIntent().getStringExtra("DEVID"));
        shadowOf(devices).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The device counts as removed once its GUID appears nowhere in the server's state, and
        // its row is then gone from the list.
        idleUntil(() -> !serverState().toString().contains(guid));
        assertNull(row(list, "Tablet"));
    }

    @Test
    public void lockTogglesBetweenOnAndOffAndDevicesSortByName() {
        // A new DeviceState is not globally locked, and each triggerStateTransition flips that
        // flag.
        DeviceState state = new DeviceState();
        assertFalse(state.isGlobalLocked());
        state.triggerStateTransition();
        assertTrue(state.isGlobalLocked());
        state.triggerStateTransition();
        assertFalse(state.isGlobalLocked());
        for (String name : new String[] { "b", "c", "a" }) {
            Device device = new Device();
            device.deviceName = name;
            state.normalDeviceList.add(device);
        }
        // sortAll turns b, c, a into a, b, c; the expected string relies on each Device printing
        // as its deviceName.
        state.sortAll();
        assertEquals("[a, b, c]", state.normalDeviceList.toString());
    }

    /**
     * Adds a browser device to the account directly on the server and returns its device_guid; an
     * open list shows it only after its next load.
     */
    private static String addBrowser(String email, String name) throws Exception {
        return post("stub/add_browser", new JSONObject().put("email", email).put("friendly_name", name)).getString("device_guid");
    }

    /**
     * Returns the resource id of the drawable in the tabImage view of the indicator for the given
     * tag.
     */
    private static int tabImage(ShadowTabHost tabs, String tag) {
        View indicator = shadowOf(tabs.getSpecByTag(tag)).getIndicatorAsView();
        return shadowOf(((ImageView) indicator.findViewById(R.id.tabImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the first row from child 1 on whose name text equals name, or null when none does;
     * the waits above treat null as not loaded yet.
     */
    private static View row(ListView list, String name) {
        for (int i = 1; i < list.getChildCount(); i++) {
            if (name.equals(name(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.deviceListItemName)).getText().toString();
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.deviceStateLabel)).getText().toString();
    }

    /**
     * Sends one touch event at (5, 5) with down and event times of 0.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    /** A horizontal fling across the view, dx pixels in 30 ms. */
    private static void fling(View view, int dx) {
        // Sends DOWN, two MOVEs and UP at 0, 10, 20 and 30 ms, at y 10 and x 200, 200 + dx/3, 200
        // + 2dx/3 and 200 + dx; for dx = -300 the x values are 200, 100, 0 and -100.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, action, 200 + dx * i / 3f, 10, 0));
        }
    }

    /** The account's device state on the stand-in, read through the app's own API manager. */
    private SimpleJSON serverState() {
        // A one-element array lets the anonymous callback hand its result back to this method.
        SimpleJSON[] state = new SimpleJSON[1];
        new OIDAPIManager(app()).getDeviceState(new OIDAPICallback() {
            @Override
            public void onSuccess(SimpleJSON result) {
                // Only the reply's device_state object is kept; an error leaves state[0] null, so
                // the wait below is not met.
                state[0] = result.getJSONObject("device_state");
            }

            @Override
            public void onError(APIException error) {
            }
        });
        idleUntil(() -> state[0] != null);
        return state[0];
    }
}
