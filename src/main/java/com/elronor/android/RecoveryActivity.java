/*
 * Lets a user restore their account on this device by typing a recovery key. As the key is typed,
 * it is reformatted into dash-separated groups. On submit it becomes a symmetric key RK, and RK's
 * hash is sent with the email to startRecovery. The reply goes to startRecovery, which decrypts
 * the account secrets with RK and registers a fresh device agent keypair through verifyNewDevice
 * or verifyCDZeroDevice. RK, CMK, SDK, SALT, userGUID and the keypair are fields shared across
 * these steps, so VerifyNewDeviceCallback can only store a complete user after startRecovery has
 * filled them in.
 */
package com.elronor.android;

import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;
import com.urbanairship.push.PushManager;

import java.util.Date;

import org.apache.log4j.Logger;

@EActivity(R.layout.recovery)
public class RecoveryActivity extends OIDActivity {
    private final Logger logger = Logger.getLogger(RecoveryActivity.class);

    private OIDAPIManager manager = new OIDAPIManager(this);
    private AlertManager alertManager = new AlertManager(this);
    private UserSettings userSettings = new UserSettings(this);
    private WaitingManager waitingManager = new WaitingManager(this);

    @ViewById(R.id.recoveryScrollView)
    ScrollView scrollView;
    @ViewById(R.id.recoveryInstructions2)
    TextView instructionsText2;
    @ViewById(R.id.recoveryInstructions3)
    TextView instructionsText3;
    @ViewById(R.id.recoveryCodeText)
    EditText recoveryCodeText;

    @Extra("EMAIL")
    String email;
    @Extra("RK_SUFFIX")
    String rkSuffix;

    /**
     * RK is set by recoverySubmitButton and the rest by startRecovery. VerifyNewDeviceCallback
     * reads them all when it saves the recovered user.
     */
    private ECKey deviceAgentKeypair;
    private String RK;
    private String userGUID;
    private String CMK;
    private String SDK;
    private String SALT;

    /**
     * True while the last key event was a Delete press. afterTextChanged then skips reformatting,
     * so the user can backspace over a dash.
     */
    private boolean lastDelete = false;

    @AfterViews
    public void render() {
        instructionsText2.setText(Html.fromHtml("2) Search for <b>\"Welcome to OneID\"</b>"));

        // Without a suffix, the step 3 text from the layout is left as it is.
        if (rkSuffix != null && !"".equals(rkSuffix)) {
            instructionsText3.setText(Html.fromHtml("3) Copy and paste (or type) your\n    OneID Key ending in: <b>" + rkSuffix + "</b>"));
        }
        // Every touch is consumed (returns true), so the scroll view does not scroll by dragging.
        // A press clears the field's focus and scrolls back to the top.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recoveryCodeText.setSelected(false);
                    recoveryCodeText.clearFocus();

                    // Posted to the view's queue, so the scroll runs after the current touch
                    // handling finishes.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                }
                return true;
            }
        });

        recoveryCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on gaining and on losing focus alike, since hasFocus is not checked, and
                // scrolls to a fixed offset of 230.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, 230);
                    }
                });
            }
        });

        recoveryCodeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Skipped after a Delete: backspacing "ABCD-" gives "ABCD", which formatting would
                // turn straight back into "ABCD-".
                if (!lastDelete) {
                    String input = s.toString();
                    String newInput = formatRecoveryInput(input);
                    // setText fires this watcher again, but on that second pass formatting leaves
                    // the text unchanged, so it stops there. The cursor is then put after the new
                    // text.
                    if (!input.equals(newInput)) {
                        recoveryCodeText.setText(newInput);
                        recoveryCodeText.setSelection(newInput.length());
                    }
                }
            }
        });

        recoveryCodeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the flag is recorded; returning false leaves the key to normal handling.
                if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    lastDelete = true;
                } else {
                    lastDelete = false;
                }
                return false;
            }
        });
    }

    /**
     * Removes dashes and spaces, uppercases, and puts a dash after the 4th, 8th and 12th
     * characters, keeping at most 16 key characters. For example, "abcd efgh ijkl mnop qr" becomes
     * "ABCD-EFGH-IJKL-MNOP": after P the buffer is 19 long and the loop stops. Empty input gives
     * an empty string.
     */
    private String formatRecoveryInput(String input) {
        String s = input.replace("-", "").replace(" ", "").toUpperCase();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0 ; i < s.length() ; i++) {
            buffer.append(s.charAt(i));
            // The check i < 15 keeps a dash from being added after the 16th character.
            if ((i + 1) % 4 == 0 && i < 15) {
                buffer.append("-");
            }
            if (buffer.length() >= 19) {
                break;
            }
        }
        return buffer.toString();
    }

    @Click
    public void recoverySubmitButton() {
        // RK is kept in a field because startRecovery needs it to decrypt e_brk. Only its hash,
        // H_RK, is sent to the server.
        String recoveryCode = OIDUtil.stripRecoveryKey(String.valueOf(recoveryCodeText.getText()));
        RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(recoveryCode);
        String H_RK = SecurityUtil.singleHashBRK(RK);

        // StartRecoveryCallback hides the waiting indicator on both success and error.
        waitingManager.show();
        manager.startRecovery(email, H_RK, new StartRecoveryCallback());
    }

    @Click
    public void recoveryCantFindButton() {
        // Hands the same email on to the account reset screen.
        Intent intent = new Intent(this, StartAccountResetActivity_.class);
        intent.putExtra("EMAIL", email);
        startActivity(intent);
    }

    /**
     * Handles the startRecovery reply. BRK is decrypted with RK and then opens SDK and SALT. CMK
     * comes from the first source available. In every branch it is re-encrypted to brk_pub_key as
     * RECOVERY_E_CMK and sent with the new device agent public key, the push id and the server
     * nonce.
     */
    public void startRecovery(SimpleJSON result) {
        String eBRK = result.getString("e_brk");
        String BRK = SecurityUtil.decrypt(eBRK, RK);
        userGUID = result.getString("user_guid");
        String brkPublicKey = result.getString("brk_pub_key");

        String eSDK = result.getString("e_sdk");
        String eCMK = result.getString("e_cmk");
        String eCMKBackup = result.getString("e_cmk_backup");
        String eSALT = result.getString("e_salt");

        // A new keypair is made for each recovery. Its secret key is stored later by
        // VerifyNewDeviceCallback.
        deviceAgentKeypair = SecurityUtil.generateRandomKeypair();
        String deviceAgentPublicKey = SecurityUtil.getPublicKey(deviceAgentKeypair);

        SDK = SecurityUtil.decryptAsymm(eSDK, BRK);
        SALT = SecurityUtil.decryptAsymm(eSALT, BRK);
        String nonce = result.getString("nonce");
        String pushToken = PushManager.shared().getPreferences().getPushId();

        // e_cmk is opened with BRK. If it is absent, e_cmk_backup is tried next and opened with
        // SDK.
        if (eCMK != null) {
            CMK = SecurityUtil.decryptAsymm(eCMK, BRK);
            String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, brkPublicKey);
            manager.verifyNewDevice(CMK, userGUID, deviceAgentPublicKey, pushToken, nonce, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
        } else if (eCMKBackup != null) {
            CMK = SecurityUtil.decrypt(eCMKBackup, SDK);
            String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, brkPublicKey);
            manager.verifyNewDevice(CMK, userGUID, deviceAgentPublicKey, pushToken, nonce, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
        } else {
            // With neither copy on the server, a new 128-bit CMK is made. Its derived public key
            // for the "asymm-CDS" label and a backup encrypted under SDK are uploaded through
            // verifyCDZeroDevice.
            CMK = SecurityUtil.generateRandom128SymKey();
            String CDS_PUB_KEY = SecurityUtil.generateDerivedPublicKeyForLabel("asymm-CDS", CMK);

            String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, brkPublicKey);
            String E_CMK_BACKUP = SecurityUtil.encrypt(CMK, SDK);

            manager.verifyCDZeroDevice(CMK, userGUID, deviceAgentPublicKey, pushToken, nonce, CDS_PUB_KEY, E_CMK_BACKUP, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
        }
    }

    public class StartRecoveryCallback extends OIDAPICallback {
        @Override
        public void onError(APIException error) {
            waitingManager.hide();
            alertManager.showError("Sign In", error);
        }
        @Override
        public void onSuccess(SimpleJSON result) {
            // The waiting indicator is hidden here, so startRecovery's follow-up request runs
            // without it.
            waitingManager.hide();
            startRecovery(result);
        }
    }

    public class VerifyNewDeviceCallback extends OIDAPICallback {
        @Override
        public void onError(APIException error) {
            waitingManager.hide();
            alertManager.showError("Sign In", error);
        }
        @Override
        public void onSuccess(SimpleJSON result) {
            waitingManager.hide();
            String deviceGUID = result.getString("device_guid");
            String deviceAgentGUID = result.getString("device_agent_guid");
            String eUsername = result.getString("user_name");
            String repoURL = result.getString("repo_host");
            String rtURL = result.getString("rt_host");

            // The username arrives encrypted and is opened with the SDK decrypted in
            // startRecovery.
            String username = OIDUtil.formatEncryptedUsername(eUsername, SDK);

            userSettings.setDeviceAgentGUID(deviceAgentGUID);
            userSettings.setDeviceGUID(deviceGUID);
            userSettings.setUserGUID(userGUID);
            userSettings.setUname(username);
            userSettings.setCMK(CMK);
            userSettings.setSDK(SDK);
            userSettings.setSALT(SALT);
            userSettings.setRepoHost(repoURL);
            userSettings.setRtHost(rtURL);
            userSettings.setDeviceAgentKey(SecurityUtil.getSecretKey(deviceAgentKeypair));
            // The server's has_pin value decides whether the user is marked as having no PIN.
            userSettings.setNoPIN(!result.getBoolean("has_pin"));
            userSettings.setCDEnabled(true);

            // The last-used time is stored as a millisecond timestamp string. The remembered email
            // is cleared only after the current user is saved.
            userSettings.setLastUsed(""+new Date().getTime());
            userSettings.saveCurrentUser();
            userSettings.setLastEmail("");

            Intent intent = new Intent(RecoveryActivity.this, DashboardActivity_.class);
            // If a dashboard is already on the task's stack, CLEAR_TOP removes the screens above
            // it, this one included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
