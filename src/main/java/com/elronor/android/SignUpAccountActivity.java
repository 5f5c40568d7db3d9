/*
 * Registers a new account from the email typed on this screen. A tap on the create button first
 * asks the server whether the email is taken. If it is, the duplicate-email screen opens;
 * otherwise afterCheckEmail derives every key and encrypted value locally and sends them in a
 * single createAccount call. The fields username, CMK, SDK, SALT and deviceAgentKeypair are filled
 * by afterCheckEmail and read later by CreateAccountCallback, which saves them with the server's
 * GUIDs and hosts into UserSettings and opens the dashboard. The waiting indicator is shown before
 * each server call and hidden in both branches of its callback.
 */
package com.elronor.android;

import android.content.Intent;
import android.widget.EditText;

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
import com.elronor.android.util.SimpleJSONArray;
import com.elronor.openssl.ECKey;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Sign up screen: checks the entered email, creates the account with its keys
 * and proceeds to the dashboard.
 */
@EActivity(R.layout.signup)
public class SignUpAccountActivity extends OIDActivity {

	@SuppressWarnings("unused")
	private final Logger logger = Logger.getLogger(SignUpAccountActivity.class);
	private OIDAPIManager manager = new OIDAPIManager(this);
	private AlertManager alertManager = new AlertManager(this);
	private UserSettings userSettings = new UserSettings(this);
	private WaitingManager waitingManager = new WaitingManager(this);
	/**
	 * Set in afterCheckEmail and kept on the activity so CreateAccountCallback can persist them
	 * after the server responds; they stay null until a create attempt starts.
	 */
	private String username, CMK, SDK, SALT;
	/**
	 * Only the public half is sent with createAccount; the secret half is stored by
	 * CreateAccountCallback.
	 */
	private ECKey deviceAgentKeypair;

	@ViewById(R.id.signUpEmailText)
	EditText emailText;

	/**
	 * Used only to prefill the field in render; every later read takes the current text of
	 * emailText, so user edits win.
	 */
	@Extra("EMAIL")
	String email;

	@AfterViews
	public void render() {
		emailText.setText(email);
	}
	
	@Click
	public void signUpCreateButton(){
		//check whether the email is already registered
        waitingManager.show();
        // The text is read at click time, so the check covers what is currently typed rather than
        // the EMAIL extra.
        manager.checkEmail(String.valueOf(emailText.getText()), new OIDAPICallback(){
			
			@Override
			public void onSuccess(SimpleJSON result) {
				waitingManager.hide();
				boolean exists = result.getBoolean("exists");
				if(!exists)
				{
					//ENROLLMENT PROCESS
					afterCheckEmail();
				}
				else
				{
					Intent intent = new Intent(SignUpAccountActivity.this, DuplicateEmailActivity_.class);
					// Forwards the entered email under the same EMAIL key this screen reads its
					// own extra from.
					intent.putExtra("EMAIL", String.valueOf(emailText.getText()));
					startActivity(intent);
				}
			}
			
			@Override
			public void onError(APIException error) {
				waitingManager.hide();
				alertManager.showError("Sign Up", error);
			}
		});
        
	}
	
	@Click
	public void signUpAlreadyHaveButton(){
		// Closes this screen and returns to whichever activity started it.
		finish();
	}
	
	public void afterCheckEmail() {
		
		// Shadows the EMAIL extra field; this local value becomes the username and feeds the
		// attribute cards and the email payload.
		String email = String.valueOf(emailText.getText());

		// Uses oneid.com unless the debug settings override the endpoint
		String ONEID_RPDN = "elronor.com";

		// In debug mode the relying-party domain comes from the override URL, so AISPKEY, UID and
		// E_RPDN below are all computed for that domain instead.
		if (userSettings.isDebug()) {
			ONEID_RPDN = OIDUtil.rpdnFromURL(userSettings.getOverrideURL());
		}

		username = email;

		// AMK and CMK are fresh random keys on each sign-up; ADK, userGUID, SALT, UID, SDK and the
		// encrypted username and domain all derive from AMK, so a new AMK changes every one of
		// them.
		String AMK = SecurityUtil.generateRandom128SymKey();
		CMK = SecurityUtil.generateRandom128SymKey();
		// The label-derived secret is passed through sliceKey with 16, the same treatment SDK gets
		// below.
		String ADK = SecurityUtil.sliceKey(SecurityUtil.generateDerivedSecretKeyForLabel("symm-adk", AMK), 16);
		String userGUID = SecurityUtil.generateDerivedSymmetricKeyForLabel("guid", AMK);
		SALT = SecurityUtil.generateDerivedSecretKeyForLabel("salt", AMK);

		// generate the RP keys for the ONEID endpoint
		String AISPKEY = SecurityUtil.generateDerivedPublicKeyForRP(ONEID_RPDN, "ais", ADK);
		String ADSPKEY = SecurityUtil.generateDerivedPublicKeyForRP("null", "ecdsa-sign", ADK);
		String UID = SecurityUtil.generateDerivedSymmetricKeyForRP(ONEID_RPDN, "uid", AMK);

		SDK = SecurityUtil.sliceKey(SecurityUtil.generateDerivedSecretKeyForLabel("symm-sdk", AMK), 16);

		// get AMK-encrypted form of ONEID RP and username
		String E_RPDN = SecurityUtil.encryptDeterm(ONEID_RPDN, AMK);
		// Both values use the Determ variants, unlike eAMK and eCMK below, which use plain
		// encrypt.
		String E_USERNAME = SecurityUtil.encryptAttributeDeterm(username, AMK);

		// get SDKencrypted form of AMK, and CMK
		String eAMK = SecurityUtil.encrypt(AMK, SDK);
		// AMK and CMK leave the device only in SDK-encrypted form; SDK itself is kept locally by
		// CreateAccountCallback.
		String eCMK = SecurityUtil.encrypt(CMK, SDK);

		// derive CDS public key from CMK
		String CDSPKEY = SecurityUtil.generateDerivedPublicKeyForLabel("asymm-CDS", CMK);

		// generate device agent keypair and get its public key
		deviceAgentKeypair = SecurityUtil.generateRandomKeypair();
		String deviceAgentPublicKey = SecurityUtil.getPublicKey(deviceAgentKeypair);

		// generate the attribute cards
		SimpleJSONArray attributeCards = OIDUtil.createAttributeCards(email, userSettings.getOneIDEndpointURL(), UID, SDK, AMK);
		
		SimpleJSON emailPayload = new SimpleJSON();
		emailPayload.put("email", email);
		// Index 1 requires createAttributeCards to return at least two cards; the second card's id
		// is tied to the email payload.
		emailPayload.put("card_id", attributeCards.getJSONObject(1).getString("id"));

		// generate recovery key items
		ECKey recoveryKeypair = SecurityUtil.generateRandomKeypair();
		String BRK_PUB_KEY = SecurityUtil.getPublicKey(recoveryKeypair);
		// BRK is never sent in plain form: it goes out only as E_BRK, encrypted with RK, while
		// CMK, SALT and SDK are encrypted to its public key.
		String BRK = SecurityUtil.getSecretKey(recoveryKeypair);
		String E_CMK_RECOVERY = SecurityUtil.encryptAsymm(CMK, BRK_PUB_KEY);
		String E_SALT_RECOVERY = SecurityUtil.encryptAsymm(SALT, BRK_PUB_KEY);
		String E_SDK_RECOVERY = SecurityUtil.encryptAsymm(SDK, BRK_PUB_KEY);
		
		
		// generate rkContrib
		String RK_CONTRIB = SecurityUtil.generateRandom256SymKey();
		
		// generate recovery key using SDK and rkContrib
		String recoveryCode = SecurityUtil.generateRecoveryKey(RK_CONTRIB, SDK);
		// RK is derived from recoveryCode, which comes from RK_CONTRIB and SDK; the server
		// receives RK_CONTRIB and H_RK, but not recoveryCode or RK.
		String RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(recoveryCode);

		// hash RK
		String H_RK = SecurityUtil.singleHashBRK(RK);

		// encrypt BRK with RK
		String E_BRK = SecurityUtil.encrypt(BRK, RK);
		
		SimpleJSON recoveryKeys = new SimpleJSON();
		recoveryKeys.put("rk_contrib", RK_CONTRIB);
		recoveryKeys.put("h_rk", H_RK);
		// Only the last four characters of recoveryCode are sent; substring throws if recoveryCode
		// is shorter than four characters.
		recoveryKeys.put("rk_suffix", recoveryCode.substring(recoveryCode.length() - 4));
		recoveryKeys.put("e_brk", E_BRK);
		recoveryKeys.put("brk_pub_key", BRK_PUB_KEY);
		recoveryKeys.put("e_sdk", E_SDK_RECOVERY);
		recoveryKeys.put("e_salt", E_SALT_RECOVERY);
		recoveryKeys.put("e_cmk", E_CMK_RECOVERY);
      
		// create the account
        waitingManager.show();
        // CreateAccountCallback reads username, CMK, SDK, SALT and deviceAgentKeypair when the
        // response arrives, so they must not change before then.
        manager.createAccount(emailPayload, E_USERNAME, eAMK, ADSPKEY, AISPKEY, userGUID, eCMK, CDSPKEY, E_RPDN, UID, deviceAgentPublicKey, attributeCards, recoveryKeys, new CreateAccountCallback());
	}

	/**
	 * An inner class, so it can read the activity's fields and start activities on the activity's
	 * behalf.
	 */
	public class CreateAccountCallback extends OIDAPICallback {
		@Override
		public void onSuccess(SimpleJSON result) {
			waitingManager.hide();
			
			String deviceGUID = result.getString("device_guid");
			String deviceAgentGUID = result.getString("device_agent_guid");
			String repoURL = result.getString("repo_host");
			String rtURL = result.getString("rt_host");
			String userGUID = result.getString("user_guid");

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
			
			// The no-PIN flag is stored as the inverse of the server's has_pin.
			userSettings.setNoPIN(!result.getBoolean("has_pin"));
			userSettings.setCDEnabled(true);
			// Stored as epoch milliseconds converted to a string.
			userSettings.setLastUsed("" + (new Date()).getTime());
			// All per-user values are set before this call; the last email is set after it.
			userSettings.saveCurrentUser();
			
			userSettings.setLastEmail(String.valueOf(emailText.getText()));

			Intent intent = new Intent(SignUpAccountActivity.this, DashboardActivity_.class);
			// CLEAR_TOP removes activities stacked above an existing dashboard instance, if one is
			// in the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		@Override
		public void onError(APIException error) {
			waitingManager.hide();
			alertManager.showError("Sign Up", error);
		}
	}
	
	
}
