/*
 * Shows the signed-in user's name and the app version. It offers switching user, changing or
 * setting up a PIN, viewing the recovery key, opening support and removing this device. Which PIN
 * button shows depends on the noPIN flag: render forces it to true, so onResume asks the server
 * through checkHasPIN, and CheckHasPINCallback stores the answer and toggles the two buttons. Both
 * switching and removal stop OOBNotificationService, cancel pending requests, reset the stored
 * user and return to LookupActivity_ with CLEAR_TOP.
 */
package com.elronor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPICallbackNoOpAdapter;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.User;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

@EActivity(R.layout.settings)
public class SettingsActivity extends OIDActivity {
    private final Logger logger = Logger.getLogger(SettingsActivity.class);

    private OIDAPIManager manager = new OIDAPIManager(this);
    private UserSettings userSettings = new UserSettings(this);
    private AlertManager alertManager = new AlertManager(this);
    private WaitingManager waitingManager = new WaitingManager(this);

    @ViewById(R.id.settingsUsernameText)
    TextView usernameText;
    @ViewById(R.id.settingsChangePINButton)
    Button changePINButton;
    @ViewById(R.id.buildVersionText)
    TextView buildVersion;
    @ViewById(R.id.settingsSetUpPINButton)
    Button setupPINButton;

    @AfterViews
    void render() {
        // A User is built from the stored name and last-used time only to get its display name.
        User user = new User();
        user.UNAME = userSettings.getUname();
        user.lastUsed = userSettings.getLastUsed();

        usernameText.setText(user.getName());
        // render runs before onResume, so this makes the first resume ask the server for the PIN
        // state.
        userSettings.setNoPIN(true);
        buildVersion.setText(OneIDApplication.APP_VERSION);
        // The build number is appended only when it parses as an integer. For example, "2.1" and
        // "57" give "2.1.57"; otherwise only the app version is shown.
        if (OIDUtil.isInteger(OneIDApplication.BUILD_VERSION)) {
            buildVersion.setText(OneIDApplication.APP_VERSION + "." + OneIDApplication.BUILD_VERSION);
        }
    }

    @Click
    public void settingsSwitchUsersButton() {
        // The notification service is stopped and pending requests cancelled before the stored
        // user is reset.
        stopService(new Intent(this, OOBNotificationService.class));
        manager.cancelAll();
        userSettings.resetUser();
        Intent intent = new Intent(this, LookupActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Click
    public void settingsChangePINButton() {
        Intent intent = new Intent(this, ChangePINActivity_.class);
        startActivityForResult(intent, 0);
    }

    @Click
    public void settingsSetUpPINButton() {
        Intent intent = new Intent(this, SetupPINActivity_.class);
        startActivityForResult(intent, 0);
    }

    @Click
    public void settingsViewKeyButton() {
        Intent intent = new Intent(this, ViewRecoveryKeyActivity_.class);
        startActivity(intent);
    }

    @Click
    public void settingsSupportButton() {
        // Opens the support page in a browser, kept out of the recent-apps list.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/"));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(browserIntent);
    }

    @Click
    public void settingsDeactivateButton() {
        alertManager.showYesNoDialog(getString(R.string.remove_remote_title), getString(R.string.remove_remote_text), "Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pending requests are cancelled before the deactivation request is sent. The
                // no-op adapter ignores its result, success or error, and the screen moves on at
                // once.
                manager.cancelAll();
                manager.deactivateControlDevice(new OIDAPICallbackNoOpAdapter());
                stopService(new Intent(SettingsActivity.this, OOBNotificationService.class));

                // The user GUID is read for removeUser before resetUser runs.
                userSettings.removeUser(userSettings.getUserGUID());
                userSettings.resetUser();

                Intent intent = new Intent(SettingsActivity.this, LookupActivity_.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If noPIN is true, the waiting indicator covers the server query and the callback picks
        // the button. Otherwise the change button is shown without a request.
        if (userSettings.isNoPIN()) {
            waitingManager.show();
            manager.checkHasPIN(new CheckHasPINCallback());
        } else {
            setupPINButton.setVisibility(View.GONE);
            changePINButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // RESULT_PIN_SETUP comes from SetupPINActivity, and RESULT_PIN_CHANGED from
        // ChangePINActivity. Any other code, including a cancel, shows nothing. The request code
        // is not checked.
        if (RESULT_PIN_CHANGED == resultCode) {
            alertManager.showAlert("Change PIN", "Your PIN was changed.");
        } else if (RESULT_PIN_SETUP == resultCode) {
            alertManager.showAlert("Set Up PIN", "Your PIN is now enabled for this account.");
        }
    }


    public class CheckHasPINCallback extends OIDAPICallback {
        @Override
        public void onError(APIException error) {
            waitingManager.hide();
            alertManager.showError("Settings", error);
        }
        @Override
        public void onSuccess(SimpleJSON result) {
            waitingManager.hide();
            // The server's answer replaces the true forced in render.
            userSettings.setNoPIN(!result.getBoolean("has_pin"));

            // Exactly one of the two PIN buttons is left visible.
            if (userSettings.isNoPIN()) {
                setupPINButton.setVisibility(View.VISIBLE);
                changePINButton.setVisibility(View.GONE);
            } else {
                setupPINButton.setVisibility(View.GONE);
                changePINButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
