/*
 * Hosts two tabs, devices and activity, and each tab launches its own activity. If the screen is
 * started with a data URI, it first saves the browser device GUID found in that URI's payload.
 * render builds the tabs once the views exist. createTab pairs each tab name with a launch intent
 * and an indicator view from renderTab, and renderTab picks the tab's icon through getResourceFor.
 * Pressing back sends the user to the home screen instead of closing the dashboard.
 */
package com.elronor.android;

import android.app.TabActivity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

@EActivity(R.layout.navigation_tabs)
public class DashboardActivity extends TabActivity {
    private final Logger logger = Logger.getLogger(DashboardActivity.class);
    private static final String TAB_DEVICES = "devices";
    private static final String TAB_ACTIVITY = "activity";
    private UserSettings userSettings = new UserSettings(this);

    TabHost tabHost;

    @AfterViews
    void render() {
        //read intent data if requested so
        if (getIntent().getData() != null) {
            String payloadString = getIntent().getData().getQueryParameter("payload");
            payloadString = OIDUtil.decodeURL(payloadString);
            SimpleJSON payload = new SimpleJSON(payloadString);
            userSettings.setBrowserDeviceGUID(payload.getString("browser_device_guid"));
        }

        tabHost = getTabHost(); // The activity TabHost

        createTab(TAB_DEVICES, DevicesActivity_.class);
        createTab(TAB_ACTIVITY, ActivityActivity_.class);

        // Index 0 is the devices tab, because that tab is added first.
        tabHost.setCurrentTab(0);

    }

    /**
     * Creates the tab, simple :)
     */
    private void createTab(String name, Class<? extends OIDActivity> clazz) {

        Intent intent = new Intent().setClass(this, clazz);

        // The tab name serves both as the tab's tag and as the key for choosing its indicator
        // image.
        TabHost.TabSpec spec = tabHost.newTabSpec(name).setIndicator(renderTab(name)).setContent(intent);
        tabHost.addTab(spec);

    }

    /**
     * Builds the tab indicator view, showing the tab's image.
     */
    private View renderTab(String name) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.tabs_bg, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.tabImage);

        imageView.setImageDrawable(getResources().getDrawable(getResourceFor(name)));
        layout.setBackgroundResource(R.drawable.tab_bar_bg);

        return layout;
    }

    /**
     * Maps a tab name to its icon drawable, and any name other than the two tab constants gets -1.
     */
    private int getResourceFor(String name) {
        if (TAB_DEVICES.equals(name)) {
            return R.drawable.devices_tab;
        } else if (TAB_ACTIVITY.equals(name)) {
            return R.drawable.activity_tab;
        }

        return -1;

    }

    /**
     * Starting the home intent moves the app to the background instead of finishing this activity,
     * so back never leaves the dashboard for an earlier screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);

        this.startActivity(i);

    }

}
