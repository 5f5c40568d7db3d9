/*
 * Lets a user who has no PIN create one. savePinButton checks the two entries, derives a verifier
 * from the PIN and the stored SALT, builds a keypair from it and sends only its public key through
 * setupPIN. On success, afterUpdatePIN hides the keyboard and finishes with RESULT_PIN_SETUP,
 * which SettingsActivity shows as a confirmation.
 */
package com.elronor.android;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.ReturnKeyAdapter;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

@EActivity(R.layout.pin_setup)
public class SetupPINActivity extends OIDActivity {

    private UserSettings userSettings = new UserSettings(this);
    private OIDAPIManager manager = new OIDAPIManager(this);
    private AlertManager alertManager = new AlertManager(this);
    private WaitingManager waitingManager = new WaitingManager(this);

    @ViewById(R.id.newPinText)
    EditText enterNewPinEdit;
    @ViewById(R.id.newPinText2)
    EditText reenterNewPinEdit;
    @ViewById(R.id.savePinButton)
    ImageButton savePinButton;

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @AfterViews
    public void render() {
        enterNewPinEdit.setFocusable(true);
        // Both fields take numbers only and mask what is typed.
        enterNewPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        enterNewPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        reenterNewPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        reenterNewPinEdit.setFocusable(true);
        reenterNewPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // the return key on the last field saves the PIN
        reenterNewPinEdit.setOnKeyListener(new ReturnKeyAdapter() {
            @Override
            public void onReturnKey(View v, KeyEvent event) {
                savePinButton();
            }
        });
        // The keyboard is shown as soon as the views are ready.
        alertManager.showKeyboard();
    }

    @Click(R.id.savePinButton)
    public void savePinButton() {
        String pin = String.valueOf(enterNewPinEdit.getText());
        String pin2 = String.valueOf(reenterNewPinEdit.getText());

        String msgTitle;
        String msgText;

        // An empty field gets the same retype message as a mismatch.
        if (pin == null || pin.length() == 0 || pin2 == null || pin2.length() == 0) {
            msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            msgText = getApplicationContext().getString(R.string.change_pin_retype_msg_text);
            alertManager.showAlert(msgTitle, msgText);
            return;
        }

        // The match check runs first, so two different PINs get the retype message even if one of
        // them is invalid. SecurityUtil.isValidPIN decides validity.
        if (!pin.equals(pin2)) {
            msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            msgText = getApplicationContext().getString(R.string.change_pin_retype_msg_text);
            alertManager.showAlert(msgTitle, msgText);
        } else if (!SecurityUtil.isValidPIN(pin)) {
            msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            msgText = getApplicationContext().getString(R.string.change_pin_invalid_msg_text);
            alertManager.showAlert(msgTitle, msgText);
        } else {
            // SALT is the value saved in userSettings, as RecoveryActivity does after a recovery.
            String SALT = userSettings.getSALT();
            String newVerifier = SecurityUtil.generateVerifierForPIN(pin, SALT);
            ECKey newPinKey = SecurityUtil.generatePINKeypairWithVerifier(newVerifier);
            String newPinPublicKey = SecurityUtil.getPublicKey(newPinKey);

            // The indicator is hidden in onError below, or in afterUpdatePIN on success.
            waitingManager.show();
            manager.setupPIN(newPinPublicKey, new OIDAPICallback() {
                @Override
                public void onError(APIException error) {
                    waitingManager.hide();
                    alertManager.showError("Change PIN", error);
                }
                @Override
                public void onSuccess(SimpleJSON result) {
                    afterUpdatePIN();
                }
            });
        }
    }

    /**
     * RESULT_PIN_SETUP tells SettingsActivity to show the "PIN is now enabled" alert. The keyboard is
     * hidden before finishing so it does not stay on screen.
     */
    public void afterUpdatePIN() {
        // hide the keyboard now
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enterNewPinEdit.getWindowToken(), 0);

        // On success, this is the only place the waiting indicator shown before setupPIN is
        // hidden.
        waitingManager.hide();
        setResult(RESULT_PIN_SETUP, new Intent());
        finish();
    }
}
