/*
 * Lets the user replace their numeric PIN using three masked fields: old PIN, new PIN and the new
 * PIN typed again. savePinButton checks the entries, then derives key pairs from the old and new
 * PIN with the stored salt. It builds a token that carries the new public key and signs it with
 * the old PIN's key. The token goes to the API manager asynchronously while a waiting indicator is
 * shown. An error shows an alert, and success hides the keyboard and closes the screen with
 * RESULT_PIN_CHANGED. Pressing return in the last field runs the same save path as the button.
 */
package com.elronor.android;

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
import com.elronor.android.crypto.JSONWebToken;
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

@EActivity(R.layout.pin_change)
public class ChangePINActivity extends OIDActivity {

    @ViewById(R.id.oldPinText)
    EditText enterOldPinEdit;

    @ViewById(R.id.newPinText)
    EditText enterNewPinEdit;

    @ViewById(R.id.newPinText2)
    EditText reenterNewPinEdit;

    @ViewById
    ImageButton savePinButton;

    private UserSettings userSettings = new UserSettings(this);
    private OIDAPIManager manager = new OIDAPIManager(this);
    private AlertManager alertManager = new AlertManager(this);
    private WaitingManager waitingManager = new WaitingManager(this);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @AfterViews
    public void render() {
        // Each of the three fields gets number-only input and password masking, so a PIN is typed
        // on a numeric keypad and never shown in clear.
        enterOldPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        enterOldPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        enterNewPinEdit.setFocusable(true);
        enterNewPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        enterNewPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        reenterNewPinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        reenterNewPinEdit.setFocusable(true);
        reenterNewPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Pressing return in the confirm field calls savePinButton directly, so it runs the same
        // checks and submission as tapping the button.
        reenterNewPinEdit.setOnKeyListener(new ReturnKeyAdapter() {

            @Override
            public void onReturnKey(View v, KeyEvent event) {
                savePinButton();
            }
        });

        alertManager.showKeyboard();
    }

    @Click
    public void savePinButton() {
        String pin = String.valueOf(enterNewPinEdit.getText());
        String pin2 = String.valueOf(reenterNewPinEdit.getText());
        String oldPin = String.valueOf(enterOldPinEdit.getText());

        // The checks run in order (empty field, mismatch, then the PIN rule) and only the first
        // failure is shown. An empty field and a mismatch both show the retype message, and only a
        // failed isValidPIN shows the invalid-PIN message.
        if (oldPin == null || oldPin.length() == 0 || pin == null || pin.length() == 0 || pin2 == null || pin2.length() == 0) {
            String msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            String msgText = getApplicationContext().getString(R.string.change_pin_retype_msg_text);

            alertManager.showAlert(msgTitle, msgText);
        } else if (!pin.equals(pin2)) {
            String msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            String msgText = getApplicationContext().getString(R.string.change_pin_retype_msg_text);

            alertManager.showAlert(msgTitle, msgText);
        } else if (!SecurityUtil.isValidPIN(pin)) {
            String msgTitle = getApplicationContext().getString(R.string.change_pin_invalid_title);
            String msgText = getApplicationContext().getString(R.string.change_pin_invalid_msg_text);

            alertManager.showAlert(msgTitle, msgText);
        } else {

            // One stored salt feeds both verifiers, so the old and new keys are derived from their
            // PINs in the same way.
            String SALT = userSettings.getSALT();

            //compute new PIN keys -------------------
            String newVerifier = SecurityUtil.generateVerifierForPIN(pin, SALT);
            // Only the public half of the new PIN's key pair leaves this method, as the
            // pin_public_key claim.
            ECKey newPinKey = SecurityUtil.generatePINKeypairWithVerifier(newVerifier);
            String newPinPublicKey = SecurityUtil.getPublicKey(newPinKey);

            //compute old PIN keys -------------------
            String oldVerifier = SecurityUtil.generateVerifierForPIN(oldPin, SALT);
            // The old PIN's key is used only to sign the token below and is not itself put in the
            // claims.
            ECKey oldPinKey = SecurityUtil.generatePINKeypairWithVerifier(oldVerifier);

            //create UPDATE_PIN jwt -------------------
            String DEVID = userSettings.getDeviceAgentGUID();
            // The sequence value that updateSequence returns for this device agent GUID becomes
            // the seq claim, and the current time in milliseconds becomes the timestamp.
            int seq = userSettings.updateSequence(DEVID);
            Long ts = new Long(System.currentTimeMillis());

            //create jwt claim payload  ------------
            SimpleJSON claims = new SimpleJSON();
            claims.put("pin_public_key", newPinPublicKey);
            claims.put("seq", seq);
            claims.put("timestamp", ts);

            //sign with the old PIN key
            JSONWebToken jwt = new JSONWebToken(oldPinKey);
            jwt.setClaims(claims);
            String UPDATEPINJ = jwt.createToken();

            // The indicator is shown before the asynchronous call, and each callback hides it
            // first, so it is not left over the error alert or the finishing activity.
            waitingManager.show();
            manager.updatePINWithToken(UPDATEPINJ, new OIDAPICallback() {

                @Override
                public void onError(APIException error) {
                    waitingManager.hide();

                    alertManager.showError("Change PIN", error);
                }

                @Override
                public void onSuccess(SimpleJSON result) {
                    waitingManager.hide();
                    afterUpdatePIN();
                }
            });
        }
    }

    /**
     * Runs only from the success callback. It hides the soft keyboard through the new-PIN field's
     * window token, then hands RESULT_PIN_CHANGED with an empty intent back to the caller and
     * closes.
     */
    public void afterUpdatePIN() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enterNewPinEdit.getWindowToken(), 0);

        setResult(RESULT_PIN_CHANGED, new Intent());
        finish();
    }

}
