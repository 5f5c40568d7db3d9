/*
 * Signs in by email: checkEmail asks the server whether the user exists and what pairing state the
 * account has. If a user with that GUID can be loaded locally, it signs in through the control
 * device, first asking for a PIN when the account has one; otherwise it routes to pairing or
 * recovery. The entered PIN comes back through onAlertResponse under the PIN_CONFIRM tag. A
 * successful sign-in records last use and opens the dashboard, and any failure resets the loaded
 * user.
 */
package com.elronor.android;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.AlertManagerCallback;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

import java.util.Date;

@EActivity(R.layout.lookup)
public class LookupActivity extends OIDActivity implements AlertManagerCallback { 

    private OIDAPIManager manager = new OIDAPIManager(this);
    private UserSettings userSettings = new UserSettings(this);
    private AlertManager alertManager = new AlertManager(this);
    private WaitingManager waitingManager = new WaitingManager(this);
    @ViewById(R.id.lookupEmailText)
    EditText emailText;

    /**
     * Error code that gets an "OK" button on the error dialog instead of "Try Again".
     */
    private static final int ERROR_TOO_MANY_BAD_ATTEMPTS = -10;
    /**
     * Tag passed to showPINConfirm and matched in onAlertResponse to know which dialog answered.
     */
    public static final int PIN_CONFIRM = 1;	

    @AfterViews
    public void render(){
        // Prefills the email saved by the last successful sign-in.
        emailText.setText(userSettings.getLastEmail());
    }
		
    @Click
    public void lookupSignInButton(){
        waitingManager.show();
        // The email is sent exactly as typed; nothing is trimmed or checked here.
        manager.checkEmail(emailText.getText().toString(), new OIDAPICallback() {

            @Override
            public void onError(APIException error) {
                waitingManager.hide();
                alertManager.showError("Sign In", error);
            }

            @Override
            public void onSuccess(SimpleJSON result) {
                waitingManager.hide();	
                if (!result.getBoolean("exists")) {
                    alertManager.showAlert("Sign In", "No user was found with that email address.");

                } else {

                    final String userGUID = result.getString("user_guid");
                    boolean hasPIN = result.getBoolean("has_pin");

                    // A true result means this device holds a stored user for the GUID, so sign-in
                    // can go straight to the control device.
                    if(userSettings.loadUser(userGUID)){
                        if(hasPIN) {
                            alertManager.showPINConfirm(PIN_CONFIRM);
                        } else {
                            // No PIN means the sign-in is sent without a token.
                            manager.controlDeviceSignIn(null, new ControlDeviceSignIn());
                        }		
                    } else {
                        // Routing: no has_cd0 opens pairing with the extra pairing flag set;
                        // has_cd0 without has_cd opens recovery; both present opens pairing
                        // without that flag. Each route passes the email and rk_suffix.
                        if(!result.getBoolean("has_cd0")){
                            // OOB pairing
                            Intent intent = new Intent(LookupActivity.this, OOBPairingActivity_.class);
                            intent.putExtra("EMAIL", String.valueOf(emailText.getText()));
                            intent.putExtra("RK_SUFFIX", result.getString("rk_suffix"));
                            intent.putExtra("SHOW_AD_PAIRING", true);
                            startActivity(intent);
                        } else if(!result.getBoolean("has_cd")) {
                            // recovery
                            Intent intent = new Intent(LookupActivity.this, RecoveryActivity_.class);
                            intent.putExtra("EMAIL", String.valueOf(emailText.getText()));
                            intent.putExtra("RK_SUFFIX", result.getString("rk_suffix"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LookupActivity.this, OOBPairingActivity_.class);
                            intent.putExtra("EMAIL", String.valueOf(emailText.getText()));
                            intent.putExtra("RK_SUFFIX", result.getString("rk_suffix"));
                            startActivity(intent);
                        }
                    }

                }
            }
        });

    }

    @Click
    public void lookupSignUpButton(){
        Intent intent = new Intent(LookupActivity.this, SignUpAccountActivity_.class);
        intent.putExtra("EMAIL", String.valueOf(emailText.getText()));
        startActivity(intent);
    }

    @Override
    public void onAlertResponse(int tag, View alert) {
        if(PIN_CONFIRM == tag){
            EditText editText = (EditText)alert.findViewById(R.id.pinConfirmText);
            String PIN = String.valueOf(editText.getText());

            // verify PIN
            String salt = userSettings.getSALT();
            String verifier = SecurityUtil.generateVerifierForPIN(PIN, salt);
            ECKey ecKey = SecurityUtil.generatePINKeypairWithVerifier(verifier);
            SimpleJSON claims = new SimpleJSON();
            // The nonce is the updated sequence for the device agent GUID, and the timestamp is in
            // milliseconds.
            claims.put("nonce", userSettings.updateSequence(userSettings.getDeviceAgentGUID()));
            claims.put("timestamp", System.currentTimeMillis());
            String secretKey = SecurityUtil.getSecretKey(ecKey);
            String token = SecurityUtil.createTokenForClaims(claims, secretKey);

            manager.controlDeviceSignIn(token, new ControlDeviceSignIn());
        }
    }

    public class ControlDeviceSignIn extends OIDAPICallback {
        @Override
        public void onError(APIException error) {
            // Any error clears the user loaded in lookupSignInButton, so a retry starts again from
            // the email check.
            userSettings.resetUser();
            if(ERROR_TOO_MANY_BAD_ATTEMPTS ==  error.errorcode) {
                alertManager.showError("Sign In", error, "OK");
            } else {
                alertManager.showError("Sign In", error, "Try Again");
            }
        }
        @Override
        public void onSuccess(SimpleJSON result) {
            // push state into userSettings last used
            userSettings.setLastUsed(String.valueOf(new Date().getTime()));
            userSettings.setCDEnabled(true);
            // The saved email is the current field text, which render uses to prefill the next
            // visit.
            userSettings.setLastEmail(String.valueOf(emailText.getText()));
            Intent intent = new Intent(LookupActivity.this, DashboardActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
