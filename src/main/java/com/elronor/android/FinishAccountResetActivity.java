/*
 * Finishes an account reset once the user taps Done: it builds a new key hierarchy from a random
 * account master key, a device agent keypair, attribute cards and recovery material, then sends
 * everything with the reset token and ident in one resetAccount call. On success the callback
 * stores the keys, the server-assigned GUIDs and hosts in UserSettings and opens the dashboard.
 * CMK, SDK, SALT, username and deviceAgentKeypair are set in the click handler and read by the
 * callback, so the callback depends on that handler having run first. Start Over returns to the
 * email lookup.
 */
package com.elronor.android;

import android.content.Intent;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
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

@EActivity(R.layout.reset_finish)
public class FinishAccountResetActivity extends OIDActivity {

    private final Logger logger = Logger.getLogger(FinishAccountResetActivity.class);

	private OIDAPIManager manager = new OIDAPIManager(this);
	private AlertManager alertManager = new AlertManager(this);
    private UserSettings userSettings = new UserSettings(this);
    private WaitingManager waitingManager = new WaitingManager(this);
	
	@Extra("EMAIL")
	String email;
	@Extra("ACCOUNT_RESET_TOKEN")
	String accountResetToken;
	@Extra("ACCOUNT_RESET_IDENT")
	String accountResetIdent;
	/**
	 * Only these values outlive the click handler; the other derived keys stay local and reach the
	 * server only as arguments to resetAccount.
	 */
	private String username;
	private String CMK;
	private String SDK;
	private String SALT;

	private ECKey deviceAgentKeypair;

	@Click
	public void resetFinishDoneButton(){

		// In debug mode the name comes from the override URL, otherwise it is fixed; it feeds the
		// AIS key, UID and E_RPDN below.
		String ONEID_RPDN;
		if (userSettings.isDebug()) {
			ONEID_RPDN = OIDUtil.rpdnFromURL(userSettings.getOverrideURL());
		} else {
			ONEID_RPDN = "service.example";
		}
		// keychain init
		this.username = this.email;

		// AMK is the root key: ADK, the user GUID, SALT, UID, SDK and the encrypted name and
		// username are derived from it, and resetAccount receives AMK only in the form eAMK.
		String AMK = SecurityUtil.generateRandom128SymKey(); // account master key
		this.CMK = SecurityUtil.generateRandom128SymKey(); // CD master key
		String ADK = SecurityUtil.sliceKey(SecurityUtil.generateDerivedSecretKeyForLabel("symm-adk", AMK), 16); // account decryption key
		String userGUID = SecurityUtil.generateDerivedSymmetricKeyForLabel("guid", AMK); // user account guid
		this.SALT = SecurityUtil.generateDerivedSecretKeyForLabel("salt", AMK);
		String AISPKEY = SecurityUtil.generateDerivedPublicKeyForRP(ONEID_RPDN, "ais", ADK);
		String ADSPKEY = SecurityUtil.generateDerivedPublicKeyForRP("null", "ecdsa-sign", ADK);
		String UID = SecurityUtil.generateDerivedSymmetricKeyForRP(ONEID_RPDN, "uid", AMK); // account identifier
		this.SDK = SecurityUtil.sliceKey(SecurityUtil.generateDerivedSecretKeyForLabel("symm-sdk", AMK), 16); // service decryption key
		String E_RPDN = SecurityUtil.encryptDeterm(ONEID_RPDN, AMK); // encrypted rpdn
		String E_USERNAME = SecurityUtil.encryptAttributeDeterm(this.username, AMK);
		// SDK must be derived before this line because AMK and CMK are both encrypted under it.
		String eAMK = SecurityUtil.encrypt(AMK, this.SDK);
		String eCMK = SecurityUtil.encrypt(this.CMK, this.SDK);
		String CDSPKEY = SecurityUtil.generateDerivedPublicKeyForLabel("asymm-CDS", this.CMK);

		// device agent keys
		this.deviceAgentKeypair = SecurityUtil.generateRandomKeypair();
		String deviceAgentPublicKey = SecurityUtil.getPublicKey(this.deviceAgentKeypair);

    	// create attribute cards
		SimpleJSONArray attributeCards = OIDUtil.createAttributeCards(
				this.email, userSettings.getOneIDEndpointURL(), UID, this.SDK, AMK);

		SimpleJSON emailPayload = new SimpleJSON();
		emailPayload.put("email", this.email);
		// Takes the id of the card at index 1, so this depends on the order in which
		// createAttributeCards returns its cards.
		emailPayload.put("card_id", attributeCards.getJSONObject(1).getString("id"));

		// recovery keys
		ECKey recoveryKeypair = SecurityUtil.generateRandomKeypair();
		String BRK_PUB_KEY = SecurityUtil.getPublicKey(recoveryKeypair);
		String BRK = SecurityUtil.getSecretKey(recoveryKeypair);
		String E_CMK_RECOVERY = SecurityUtil.encryptAsymm(this.CMK, BRK_PUB_KEY);
		String E_SALT_RECOVERY = SecurityUtil.encryptAsymm(this.SALT, BRK_PUB_KEY);
		String E_SDK_RECOVERY = SecurityUtil.encryptAsymm(this.SDK, BRK_PUB_KEY);

		String RK_CONTRIB = SecurityUtil.generateRandom256SymKey();
		String recoveryCode = SecurityUtil.generateRecoveryKey(RK_CONTRIB, this.SDK);
		String RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(recoveryCode);
		// Only a hash of RK goes into the request, next to E_BRK.
		String H_RK = SecurityUtil.singleHashBRK(RK);
		String E_BRK = SecurityUtil.encrypt(BRK,RK);

		SimpleJSON recoveryKeys = new SimpleJSON();
		recoveryKeys.put("rk_contrib", RK_CONTRIB);
		recoveryKeys.put("h_rk", H_RK);
		// Keeps the last four characters of the recovery code; a code shorter than four would
		// throw here.
		recoveryKeys.put("rk_suffix", recoveryCode.substring(recoveryCode.length() - 4));
		recoveryKeys.put("e_brk", E_BRK);
		recoveryKeys.put("brk_pub_key", BRK_PUB_KEY);
		recoveryKeys.put("e_sdk", E_SDK_RECOVERY);
		recoveryKeys.put("e_salt", E_SALT_RECOVERY);
		recoveryKeys.put("e_cmk", E_CMK_RECOVERY);

		SimpleJSON accountReset = new SimpleJSON();
		accountReset.put("account_reset_token", this.accountResetToken);
		accountReset.put("account_reset_ident", this.accountResetIdent);

		// Both callback paths hide the waiting indicator again.
		this.waitingManager.show();
		manager.resetAccount(emailPayload, E_USERNAME, eAMK, ADSPKEY, AISPKEY, userGUID, 
				eCMK, CDSPKEY, E_RPDN, UID, deviceAgentPublicKey, attributeCards, recoveryKeys,
				accountReset, new ResetAccountCallback());
	}	

	public class ResetAccountCallback extends OIDAPICallback {
		@Override
		public void onError(APIException error) {
			waitingManager.hide();
			alertManager.showError("Reset Account", error);
		}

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
			// has_pin from the server is stored inverted as the no-PIN flag.
			userSettings.setNoPIN(!result.getBoolean("has_pin"));
			userSettings.setCDEnabled(true);

			// Last use is kept as a millisecond timestamp string; saveCurrentUser runs after every
			// setter above, while the last email is set after it.
			userSettings.setLastUsed(""+new Date().getTime());
			userSettings.saveCurrentUser();
			userSettings.setLastEmail(email);

			Intent intent = new Intent(FinishAccountResetActivity.this, DashboardActivity_.class);
			// CLEAR_TOP drops the activities above an existing dashboard instead of stacking a new
			// one over the reset screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}	

	@Click
	public void resetFinishStartOverButton(){
		// Start over goes back to the lookup screen, clearing the activities above it.
		Intent intent = new Intent(this, LookupActivity_.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
	}
	

}
