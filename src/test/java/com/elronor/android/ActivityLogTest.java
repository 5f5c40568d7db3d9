package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.model.ActivityItem;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.SimpleJSON;

import org.json.JSONObject;
import org.junit.Test;

/** The Activity tab, its All/Critical filter and its "no history" row. */
public class ActivityLogTest extends AppTest {

    @Test
    public void activityLogShowsCriticalEntriesFirstAndAllOnTouch() throws Exception {
        String email = newEmail();
        ActivityActivity_ activity = tab(signUp(email), "activity", ActivityActivity_.class);
        ListView list = activity.findViewById(R.id.activityList);
        View all = activity.findViewById(R.id.activityFilterAllImage);
        // The list has two children and row 1 carries the no-history text, so the entries are read
        // from index 1 onward.
        idleUntil(() -> list.getChildCount() == 2);
        assertTrue(activity.findViewById(R.id.activityFilterCriticalImage).isSelected());
        assertEquals(activity.getString(R.string.activity_no_history), text(list.getChildAt(1), R.id.activityCellTitleText));

        post("stub/add_browser", new JSONObject().put("email", email).put("friendly_name", "Work"));
        // Encrypted with the user's SDK, so the later check that the row shows shop.example proves
        // that the app decrypted it.
        String site = SecurityUtil.encrypt("shop.example", new UserSettings(app()).getSDK());
        OOBRequest request = new OOBRequest();
        request.pollUID = post("stub/request", new JSONObject().put("email", email).put("text", "Sign in?").put("e_rpdn", site))
                .getString("poll_uid");
        boolean[] answered = new boolean[1];
        // Answering the request with false adds an oob_response entry, which is not critical, so
        // the Critical list still shows only the device.
        new OIDAPIManager(app()).sendOOBResponse(false, request, new OIDAPICallback() {
            @Override
            public void onSuccess(SimpleJSON result) {
                answered[0] = true;
            }

            @Override
            public void onError(APIException error) {
                throw new AssertionError(error.getMessage());
            }
        });
        // The callback runs on the main looper, so the test waits by idling the looper.
        idleUntil(() -> answered[0]);
        pull(list);
        // Waits because the refresh answer arrives asynchronously.
        idleUntil(() -> text(list.getChildAt(1), R.id.activityCellTitleText).equals(activity.getString(R.string.activity_device_added)));
        assertEquals(2, list.getChildCount());
        assertEquals("Work", text(list.getChildAt(1), R.id.activityCellDeviceText));

        // The filter reacts to the touch-down itself, so no ACTION_UP is sent.
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // getCount counts adapter items, not only the children laid out on screen.
        idleUntil(() -> list.getCount() == 4);
        assertTrue(all.isSelected());
        View response = list.getChildAt(1);
        assertEquals(activity.getString(R.string.activity_oob_response), text(response, R.id.activityCellTitleText));
        assertEquals("shop.example", text(response, R.id.activityCellRPCNText));
        // A relative time such as 3s ago, since the response was made only moments before.
        assertTrue(text(response, R.id.activityCellSinceNowText).matches("\\d+s ago"));
        assertEquals("create_account", ((ActivityItem) list.getItemAtPosition(3)).activityType);
    }

    @Test
    public void onlyDeviceAndSecretChangesAreCritical() {
        for (String type : new String[] { "add_device", "add_cd_device", "change_pin", "change_password",
                "remove_device", "change_panel_settings" }) {
            assertTrue(type, ActivityItem.criticalActivityType(type));
        }
        // null is included so that a missing type is checked to give false rather than throw.
        for (String type : new String[] { "create_account", "mode_change", "oob_response", "device_login", null }) {
            assertFalse(type, ActivityItem.criticalActivityType(type));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
