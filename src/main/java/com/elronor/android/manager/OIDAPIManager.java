/*
 * Builds the request bodies for a remote service's pairing, sign-in, PIN, device-state,
 * out-of-band approval, recovery and account calls, and sends each one as an asynchronous POST.
 * Many methods start from getBaseClaims, which adds the device agent GUID, a sequence value from
 * UserSettings and the current time. They then sign those claims into a token through
 * createDeviceCert before doPost sends it. The two new-device verifications sign with a key
 * derived from a CMK argument, and the other calls post plain JSON or, for the nonce, an empty
 * body. Two HTTP clients are shared by all calls, one with a 10-second timeout and one with a
 * 70-second timeout for the slow calls. Several methods send nothing while UserSettings reports
 * the control device as disabled, so their callback is never handed to a request.
 */
package com.elronor.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.model.Device;
import com.elronor.android.model.DeviceState;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;
import com.elronor.android.util.SimpleJSONArray;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OIDAPIManager {

	private final Logger logger = Logger.getLogger(OIDAPIManager.class);
	/**
	 * Last path segment of each endpoint. Each is passed to OIDUtil together with a service name
	 * such as repo, rt, pairing or keychain to form the request URL.
	 */
	private static final String API_CHECK_EMAIL = "check_email";
	private static final String API_CHECK_HAS_PIN = "check_has_pin";
	private static final String API_SEND_PAIRING_OOB = "send_pairing_oob";
	private static final String API_VERIFY_NEW_DEV = "verify_new_device";
	private static final String API_START_RECOVERY = "start_recovery";

	private static final String API_GET_RECOVERY_STATE = "get_recovery_state";
	private static final String API_STASH_RECOVERY_KEYS = "stash_recovery_keys";

	private static final String API_CREATE_ACCOUNT = "create_account";
	private static final String API_START_ACCOUNT_RESET = "start_account_reset";
	private static final String API_CHECK_ACCOUNT_RESET = "check_account_reset";

	private static final String API_SET_DEVICE_STATE = "set_device_state";
	private static final String API_DEACTIVATE = "deactivate_cd";
	private static final String API_OOB_POLL = "poll_oob_request";
	private static final String API_OOB_RESPONSE = "oob_response";
	private static final String API_AUDIT_LOG = "audit_log";
	private static final String API_GET_USERNAME_MAP = "get_username_map";
	private static final String API_API_LEVEL = "api_level";
	private static final String API_UPDATE_PUSH_TOKEN = "update_push_token";
	private static final String API_CD_SIGNIN = "cd_signin";
	private static final String API_CD_SIGNOUT = "cd_signout";
	private static final String API_GET_DEVICE_STATE = "get_device_state";
	private static final String API_MAKE_NONCE = "public_make_nonce_json";
	private static final String API_CHANGE_PIN = "change_pin";

	/**
	 * Client for ordinary request and response calls; the constructor sets its timeout to 10
	 * seconds.
	 */
	AsyncHttpClient client;
	/**
	 * Long-timeout client used only by startOOBPairing and pollOOBRequest, so those calls are not
	 * cut off at the 10-second limit of client.
	 */
	AsyncHttpClient clientLongPoller;
	/**
	 * Used for system services and the ANDROID_ID lookup. It is also the owner key for requests
	 * that cancelAll cancels, and doPost copies it into each callback.
	 */
	Context context;

	/**
	 * get the ONEID preferences for the app
	 */
	private UserSettings userSettings = null;

	public OIDAPIManager(Context context) {
		super();
		this.context = context;

		userSettings = new UserSettings(context);
		client = new AsyncHttpClient();
		clientLongPoller = new AsyncHttpClient();
		// AsyncHttpClient timeouts are in milliseconds: 70000 gives the long poller 70 seconds and
		// 10000 gives ordinary calls 10 seconds.
		clientLongPoller.setTimeout(70000);
		client.setTimeout(10000);
	}

	/**
	 * Returns true only when an active network exists and is both available and connected. A null
	 * active network counts as unreachable. No request is made to the server.
	 */
	public boolean isConnectionReachable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isAvailable()
				&& activeNetInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Sent unsigned as plain JSON, with the device's ANDROID_ID alongside the email.
	 */
	public void checkEmail(String email, OIDAPICallback callback) {
		SimpleJSON claims = new SimpleJSON();
		claims.put("email", email);
		claims.put("android_id", Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		String payload = claims.toString();

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CHECK_EMAIL),
				payload, callback);
	}

	/**
	 * Signed with the stored device agent key when there is one, otherwise with the CMK-derived
	 * key (see createDeviceCert).
	 */
	public void checkHasPIN(OIDAPICallback callback) {
		SimpleJSON claims = this.getBaseClaims();
		String payload = this.createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CHECK_HAS_PIN),
				payload, callback);
	}

	/**
	 * The caller supplies the seq value here instead of taking it from getBaseClaims, so this
	 * request does not go through updateSequence. It is posted on the long-timeout client.
	 */
	public void startOOBPairing(String email, String publicKey,
			String sequence, OIDAPICallback callback) {

		SimpleJSON claims = new SimpleJSON();
		claims.put("email", email);
		claims.put("new_pub_key", publicKey);
		claims.put("device_type", "cd");
		claims.put("device_name", "My Android Remote");
		claims.put("seq", sequence);
		String payload = claims.toString();

		doPost(clientLongPoller,
				OIDUtil.getURLForResource(userSettings, "repo", API_SEND_PAIRING_OOB),
				payload, callback);
	}

	/**
	 * Signs with a key derived under the asymm-CDS label from the CMK argument, not from the CMK
	 * stored in UserSettings. The recovery e_cmk is nested as its own object under recovery_keys.
	 */
	public void verifyNewDevice(String CMK, String userGUID,
			String deviceAgentPublicKey, String pushToken, String nonce,
			String RECOVERY_E_CMK, OIDAPICallback callback) {
		SimpleJSON recoveryKeys = new SimpleJSON();
		recoveryKeys.put("e_cmk", RECOVERY_E_CMK);

		SimpleJSON claims = new SimpleJSON();
		claims.put("device_type", "cd");
		claims.put("device_name", "My Android Remote");
		claims.put("push_token", pushToken);
		claims.put("push_type", "c2dm");
		claims.put("user_guid", userGUID);
		claims.put("nonce", nonce);
		claims.put("device_agent_public_key", deviceAgentPublicKey);
		claims.put("android_id", Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		claims.put("recovery_keys", recoveryKeys);

		// The same derivation as the asymm-CDS branch of createTokenForClaims, but fed with the
		// caller's CMK.
		String CDSSKEY = SecurityUtil.generateDerivedSecretKeyForLabel(
				"asymm-CDS", CMK);
		String payload = SecurityUtil.createTokenForClaims(claims, CDSSKEY,
				"verify_device_cert");

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_VERIFY_NEW_DEV),
				payload, callback);
	}

	

	/**
	 * Same signing, certificate name and endpoint as verifyNewDevice. The claims also carry the
	 * CDS public key and the encrypted CMK.
	 */
	public void verifyCDZeroDevice(String CMK, String userGUID,
			String deviceAgentPublicKey, String pushToken, final String nonce,
			final String CDSPKEY, String eCMK, String RECOVERY_E_CMK,
			OIDAPICallback callback) {
		SimpleJSON recoveryKeys = new SimpleJSON();
		recoveryKeys.put("e_cmk", RECOVERY_E_CMK);

		SimpleJSON claims = new SimpleJSON();

		claims.put("device_type", "cd");
		claims.put("device_name", "My Android Remote");
		claims.put("push_token", pushToken);
		claims.put("push_type", "c2dm");
		claims.put("user_guid", userGUID);
		claims.put("nonce", nonce);
		claims.put("device_agent_public_key", deviceAgentPublicKey);
		claims.put("cds_public_key", CDSPKEY);
		claims.put("e_cmk", eCMK);
		claims.put("android_id", Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		claims.put("recovery_keys", recoveryKeys);

		// asymm-CDS/[CMK]
		String CDSSKEY = SecurityUtil.generateDerivedSecretKeyForLabel(
				"asymm-CDS", CMK);
		String payload = SecurityUtil.createTokenForClaims(claims, CDSSKEY,
				"verify_device_cert");

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_VERIFY_NEW_DEV),
				payload, callback);
	}

	/**
	 * Sends only the global lock flag; per-device states go to the same set_device_state endpoint
	 * through updateDeviceState.
	 */
	public void updateMasterLock(final DeviceState deviceState,
			OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON DEVICESTATES = new SimpleJSON();
			DEVICESTATES.put("global_device_lock",
					deviceState.masterLock.getState());

			SimpleJSON claims = getBaseClaims();
			claims.put("device_state", DEVICESTATES);

			String payload = createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_SET_DEVICE_STATE),
					payload, callback);
		}
	}

	/**
	 * Wraps the single device in a one-element devices array, the same shape removeDevice uses.
	 * Because getBaseClaims runs inside the try, the sequence is fetched before the body is
	 * signed.
	 */
	public void updateDeviceState(final Device device, OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			try {
				JSONObject DEVICE = new JSONObject();
				DEVICE.put("device_guid", device.deviceGUID);
				DEVICE.put("device_state", device.deviceState.getState());

				JSONArray DEVICES = new JSONArray();
				DEVICES.put(DEVICE);

				SimpleJSON DEVICESTATES = new SimpleJSON();
				DEVICESTATES.put("devices", DEVICES);

				SimpleJSON claims = getBaseClaims();
				claims.put("device_state", DEVICESTATES);

				String payload = createDeviceCert(claims);

				doPost(client,
						OIDUtil.getURLForResource(userSettings, "repo", API_SET_DEVICE_STATE),
						payload, callback);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Unlike updateDeviceState, this call is not gated on isCDEnabled. The device entry carries
	 * remove YES instead of a device_state value.
	 */
	public void removeDevice(String deviceGUID, OIDAPICallback callback) {

		try {
			JSONObject DEVICE = new JSONObject();
			DEVICE.put("device_guid", deviceGUID);
			DEVICE.put("remove", "YES");

			JSONArray DEVICES = new JSONArray();
			DEVICES.put(DEVICE);

			SimpleJSON DEVICESTATES = new SimpleJSON();
			DEVICESTATES.put("devices", DEVICES);

			SimpleJSON claims = getBaseClaims();
			claims.put("device_state", DEVICESTATES);

			String payload = createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_SET_DEVICE_STATE),
					payload, callback);
		} catch (JSONException e) {
		}
	}

	/**
	 * Signed under the poll_cert name instead of device_cert. It is sent to the rt service on the
	 * 70-second client.
	 */
	public void pollOOBRequest(OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = getBaseClaims();
			claims.put("user_guid", userSettings.getUserGUID());

			String payload = createDeviceCert(claims, "poll_cert");

			doPost(clientLongPoller,
					OIDUtil.getURLForResource(userSettings, "rt", API_OOB_POLL), payload,
					callback);
		}
	}

	/**
	 * A refusal carries only acknowledge NO, poll_uid and user_guid. An approval also adds the
	 * rpcert signature, the PIN token for PIN requests and, for pairing requests, a
	 * pairing_payload encrypted to the requester's public key.
	 */
	public void sendOOBResponse(boolean isAuthorized,
			OOBRequest authRequest, OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = getBaseClaims();
			claims.put("acknowledge", isAuthorized ? "YES" : "NO");
			claims.put("poll_uid", authRequest.pollUID);
			claims.put("user_guid", userSettings.getUserGUID());

			if (isAuthorized) {
				claims.put("rpcert", authRequest.signatureRPCN);

				if (authRequest.isPIN()) {
					claims.put("pinj", authRequest.pinToken);
				}

				if (authRequest.isPairing()) {
					SimpleJSON pairingPayload = new SimpleJSON();
					pairingPayload.put("e_sdk", SecurityUtil.encryptAsymm(
							userSettings.getSDK(),
							authRequest.requestPublicKey));

					// The SDK is encrypted for any pairing requester, but the SALT and CMK are
					// added only when deviceType is exactly cd. So a cd requester receives three
					// encrypted fields and any other type receives e_sdk alone.
					if ("cd".equals(authRequest.deviceType)) {
						pairingPayload.put("e_salt", SecurityUtil
								.encryptAsymm(userSettings.getSALT(),
										authRequest.requestPublicKey));
						pairingPayload.put("e_cmk", SecurityUtil.encryptAsymm(
								userSettings.getCMK(),
								authRequest.requestPublicKey));
					}

					claims.put("pairing_payload", pairingPayload);
				}
			}

			// Uses the same poll_cert name as pollOOBRequest, but is posted to the repo service on
			// the short-timeout client.
			String payload = createDeviceCert(claims, "poll_cert");

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_OOB_RESPONSE),
					payload, callback);
		}
	}

	/**
	 * Names both the user and this device agent, so the server can tell which control device to
	 * deactivate.
	 */
	public void deactivateControlDevice(OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {

			SimpleJSON claims = getBaseClaims();
			claims.put("user_guid", userSettings.getUserGUID());
			claims.put("device_agent_guid",
					userSettings.getDeviceAgentGUID());

			String payload = createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_DEACTIVATE),
					payload, callback);
		}
	}

	/**
	 * Both PIN calls hit change_pin. This one sends a new PIN public key and is not gated on
	 * isCDEnabled.
	 */
	public void setupPIN(String PINPKEY, OIDAPICallback callback) {
		SimpleJSON claims = getBaseClaims();
		claims.put("pin_public_key", PINPKEY);

		String payload = createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CHANGE_PIN),
				payload, callback);
	}

	/**
	 * Sends a PIN update token plus the user GUID to the same change_pin endpoint as setupPIN.
	 */
	public void updatePINWithToken(String UPDATEPINJ,
			OIDAPICallback callback) {
		SimpleJSON claims = getBaseClaims();
		claims.put("updatepinj", UPDATEPINJ);
		claims.put("user_guid", userSettings.getUserGUID());

		String payload = createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CHANGE_PIN),
				payload, callback);
	}

	public void getAuditLog(OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = getBaseClaims();
			claims.put("user_guid", userSettings.getUserGUID());

			String payload = createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_AUDIT_LOG),
					payload, callback);
		}
	}

	/**
	 * Copies the GUIDs into a JSON array in list order, so an empty list sends an empty
	 * user_guid_list. The body is unsigned, and the URL comes from getURLForBaseURL with the
	 * caller's repo argument, unlike the other calls.
	 */
	public void getUsernameMap(List<String> userGUIDList, String repo,
			OIDAPICallback callback) {
		SimpleJSON payload = new SimpleJSON();
		JSONArray userGUIDJSONList = new JSONArray();
		Iterator<String> iter = userGUIDList.iterator();
		while (iter.hasNext()) {
			userGUIDJSONList.put(iter.next());
		}
		payload.put("user_guid_list", new SimpleJSONArray(userGUIDJSONList));

		doPost(client,
				OIDUtil.getURLForBaseURL(userSettings, repo, "repo",
						API_GET_USERNAME_MAP), payload.toString(), callback);
	}

	/**
	 * Unsigned query to the pairing service that names android as the platform.
	 */
	public void checkAPIVersion(OIDAPICallback callback) {
		SimpleJSON payload = new SimpleJSON();
		payload.put("platform", "android");
		doPost(client,
				OIDUtil.getURLForResource(userSettings, "pairing", API_API_LEVEL),
				payload.toString(), callback);
	}

	/**
	 * Signed, but built without getBaseClaims, so it carries no device agent GUID, seq or
	 * timestamp and does not call updateSequence.
	 */
	public void updatePushToken(String oldToken, String pushToken,
			OIDAPICallback callback) {
		SimpleJSON claims = new SimpleJSON();
		claims.put("push_token", pushToken);
		claims.put("old_push_token", oldToken);
		claims.put("push_type", "c2dm");

		String payload = createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_UPDATE_PUSH_TOKEN),
				payload, callback);
	}

	/**
	 * The pinj claim is added only when PINJ is non-null; a null PINJ signs in without it.
	 */
	public void controlDeviceSignIn(String PINJ, OIDAPICallback callback) {
		SimpleJSON claims = getBaseClaims();
		claims.put("user_guid", userSettings.getUserGUID());
		if (PINJ != null) {
			claims.put("pinj", PINJ);
		}
		String payload = createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CD_SIGNIN),
				payload, callback);
	}

	public void controlDeviceSignOut(OIDAPICallback callback) {
		SimpleJSON claims = getBaseClaims();
		claims.put("user_guid", userSettings.getUserGUID());

		String payload = createDeviceCert(claims);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CD_SIGNOUT),
				payload, callback);
	}

	/**
	 * Sends only the base claims; the server's reply carries the state.
	 */
	public void getDeviceState(OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = getBaseClaims();

			String payload = createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo", API_GET_DEVICE_STATE),
					payload, callback);
		}
	}

	/**
	 * Posts an empty body to the keychain service, with no claims and no signature.
	 */
	public void createNonce(OIDAPICallback callback) {
		doPost(client,
				OIDUtil.getURLForResource(userSettings, "keychain", API_MAKE_NONCE),
				"", callback);
	}

	/**
	 * 
	 * @param email
	 *            user email key
	 * @param H_RK
	 *            SHA256(RK), RRK SHA256 hashed
	 * @param callback
	 */
	public void startRecovery(String email, String H_RK,
			OIDAPICallback callback) {
		// Plain JSON with no signature, carrying the email, the hashed recovery key and the cd
		// device type.
		SimpleJSON data = new SimpleJSON();
		data.put("email", email);
		data.put("h_rk", H_RK);
		data.put("device_type", "cd");
		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_START_RECOVERY),
				data.toString(), callback);
	}

	/**
	 * Check current recovery state
	 * 
	 * @param callback
	 *            OIDCallback callback result of recovery state
	 * 
	 */
	public void getRecoveryState(final OIDAPICallback callback) {
		// Sends only the signed base claims and does nothing while the control device is disabled.
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = this.getBaseClaims();
			String payload = this.createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo",
							API_GET_RECOVERY_STATE), payload, callback);
		}
	}

	/**
	 * 
	 * @param H_RK
	 *            SHA256(RK), RRK SHA256 hashed
	 * @param E_BRK
	 * @param BRK_PUB_KEY
	 * @param rkContrib
	 * @param rkSuffix
	 * @param callback
	 */
	public void revokeRecoveryKeys(String H_RK, String E_BRK,
			String BRK_PUB_KEY, String rkContrib, String rkSuffix,
			final OIDAPICallback callback) {
		// Posts new recovery key material to stash_recovery_keys. migrateRecoveryKeys uses the
		// same endpoint and differs only by also sending the encrypted CMK, SDK and SALT.
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = this.getBaseClaims();
			claims.put("e_brk", E_BRK);
			claims.put("brk_pub_key", BRK_PUB_KEY);
			claims.put("h_rk", H_RK);
			claims.put("rk_contrib", rkContrib);
			claims.put("rk_suffix", rkSuffix);

			String payload = this.createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo",
							API_STASH_RECOVERY_KEYS), payload, callback);
		}
	}

	/**
	 * 
	 * @param H_RK
	 * @param BRK_PUB_KEY
	 * @param E_BRK
	 * @param rkContrib
	 * @param rkSuffix
	 * @param E_CMK
	 * @param E_SDK
	 * @param E_SALT
	 * @param callback
	 */
	public void migrateRecoveryKeys(String H_RK, String BRK_PUB_KEY,
			String E_BRK, String rkContrib, String rkSuffix, String E_CMK,
			String E_SDK, String E_SALT, final OIDAPICallback callback) {
		if (userSettings.isCDEnabled()) {
			SimpleJSON claims = this.getBaseClaims();
			claims.put("e_brk", E_BRK);
			claims.put("brk_pub_key", BRK_PUB_KEY);
			claims.put("h_rk", H_RK);
			claims.put("rk_contrib", rkContrib);
			claims.put("rk_suffix", rkSuffix);
			claims.put("e_cmk", E_CMK);
			claims.put("e_sdk", E_SDK);
			claims.put("e_salt", E_SALT);

			String payload = this.createDeviceCert(claims);

			doPost(client,
					OIDUtil.getURLForResource(userSettings, "repo",
							API_STASH_RECOVERY_KEYS), payload, callback);
		}
	}

	/**
	 * Unsigned; the email alone is the whole body.
	 */
	public void startAccountReset(String email, OIDAPICallback callback) {
		SimpleJSON data = new SimpleJSON();
		data.put("email", email);
		doPost(client, OIDUtil.getURLForResource(userSettings, "repo",
				API_START_ACCOUNT_RESET), data.toString(), callback);
	}

	/**
	 * Unsigned; sends the email together with the reset ident and token.
	 */
	public void checkAccountReset(String email, String accountResetIdent,
			String accountResetToken, OIDAPICallback callback) {
		SimpleJSON data = new SimpleJSON();
		data.put("email", email);
		data.put("account_reset_ident", accountResetIdent);
		data.put("account_reset_token", accountResetToken);
		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo",
						API_CHECK_ACCOUNT_RESET), data.toString(), callback);

	}

	/**
	 * This creates an account together with its control device.
	 * 
	 * @param email
	 * @param username
	 * @param ADSPKEY
	 * @param eAMK
	 * @param callback
	 */
	public void createAccount(final SimpleJSON email, final String username,
			final String eAMK, final String ADSPKEY, final String AISPKEY,
			final String userGUID, final String eCMK, final String CDSPKEY,
			final String E_REPO_RPDN, final String REPO_UID, final String deviceAgentPublicKey,
			final SimpleJSONArray attributeCards,
			final SimpleJSON recoveryKeys, OIDAPICallback callback) {
		// Unsigned body. Both host and rp_origin take the stored endpoint URL, and the E_REPO_RPDN
		// argument fills both e_rpdn and e_repo_rpdn.
		SimpleJSON data = new SimpleJSON();
		data.put("email", email);
		data.put("user_name", username);
		data.put("mobile_create", true);
		data.put("ads_public_key", ADSPKEY);
		data.put("e_amk", eAMK);
		data.put("host", userSettings.getOneIDEndpointURL());
		data.put("ais_public_key", AISPKEY);
		data.put("e_rpdn", E_REPO_RPDN);
		data.put("e_repo_rpdn", E_REPO_RPDN);
		data.put("uid", REPO_UID);
		data.put("user_guid", userGUID);
		data.put("rp_origin", userSettings.getOneIDEndpointURL());
		data.put("deferred", false);
		data.put("device_agent_public_key", deviceAgentPublicKey);
		data.put("recovery_keys", recoveryKeys);
		data.put("show_first_use", false);
		data.put("attribute_cards", attributeCards);
		data.put("e_cmk", eCMK);
		data.put("cds_public_key", CDSPKEY);
		data.put("ignore_dupe_email", true);
		data.put("device_name", "My Android Remote");

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CREATE_ACCOUNT),
				data.toString(), callback);
	}

	public void resetAccount(final SimpleJSON email, final String username,
			final String eAMK, final String ADSPKEY, final String AISPKEY,
			final String userGUID, final String eCMK, final String CDSPKEY,
			final String E_REPO_RPDN, final String REPO_UID,
			final String deviceAgentPublicKey,
			final SimpleJSONArray attributeCards,
			final SimpleJSON recoveryKeys, final SimpleJSON accountReset,
			OIDAPICallback callback) {
		// Builds the same body as createAccount plus the account_reset object, and posts it to the
		// same create_account endpoint.
		SimpleJSON data = new SimpleJSON();
		data.put("email", email);
		data.put("user_name", username);
		data.put("mobile_create", true);
		data.put("ads_public_key", ADSPKEY);
		data.put("e_amk", eAMK);
		data.put("host", userSettings.getOneIDEndpointURL());
		data.put("ais_public_key", AISPKEY);
		data.put("e_rpdn", E_REPO_RPDN);
		data.put("e_repo_rpdn", E_REPO_RPDN);
		data.put("uid", REPO_UID);
		data.put("user_guid", userGUID);
		data.put("rp_origin", userSettings.getOneIDEndpointURL());
		data.put("deferred", false);
		data.put("device_agent_public_key", deviceAgentPublicKey);
		data.put("recovery_keys", recoveryKeys);
		data.put("show_first_use", false);
		data.put("attribute_cards", attributeCards);
		data.put("e_cmk", eCMK);
		data.put("cds_public_key", CDSPKEY);
		data.put("ignore_dupe_email", true);
		data.put("device_name", "My Android Remote");
		data.put("account_reset", accountReset);

		doPost(client,
				OIDUtil.getURLForResource(userSettings, "repo", API_CREATE_ACCOUNT),
				data.toString(), callback);
	}

	/**
	 * Cancels requests on both clients that were started with this context, interrupting running
	 * ones because of the true flag. It then calls OIDAPICallback.releaseAll for the same context.
	 */
	public void cancelAll() {
		this.client.cancelRequests(context, true);
		this.clientLongPoller.cancelRequests(context, true);
		OIDAPICallback.releaseAll(context);
	}

	/**
	 * Returns what UserSettings.updateSequence gives for the device. Since getBaseClaims calls it,
	 * every request built from base claims calls it once.
	 */
	private int getSequenceForDevice(String DEVID) {
		return userSettings.updateSequence(DEVID);
	}

	/**
	 * Wall-clock milliseconds since the epoch, boxed as a Long for the timestamp claim.
	 */
	private Long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Claims shared by the signed calls; each caller adds its own fields before signing. The
	 * device agent GUID is read twice, once as a claim and once as the key for the sequence.
	 */
	private SimpleJSON getBaseClaims() {
		SimpleJSON claims = new SimpleJSON();
		claims.put("device_agent_guid", userSettings.getDeviceAgentGUID());
		claims.put("seq", getSequenceForDevice(userSettings.getDeviceAgentGUID()));
		claims.put("timestamp", getTimestamp());
		return claims;
	}

	/**
	 * Posts the body as a StringEntity with a null content-type header. The context is passed as
	 * the request owner, which lets cancelAll reach the request.
	 */
	private void doPost(AsyncHttpClient asyncClient, String url, String data,
			OIDAPICallback handler) {
		try {
			// the request body carries tokens and key material, so only the target is logged
			logger.debug("HTTP Request: " + url);
			HttpEntity stringEntity = new StringEntity(data);
			// Set before posting, so the callback already holds the context when the response
			// arrives.
			handler.context = context;
			asyncClient.post(context, url, stringEntity, null, handler);
		} catch (UnsupportedEncodingException e) {
			// StringEntity declares UnsupportedEncodingException; it is rethrown unchecked so
			// callers need no handler.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Uses the default certificate name device_cert.
	 */
	private String createDeviceCert(SimpleJSON claims) {
		return createDeviceCert(claims, "device_cert");
	}

	/**
	 * With a stored device agent key, the claims are signed with that key directly. If
	 * getDeviceAgentKey returns null, they go through createTokenForClaims below with keychainKey
	 * set to asymm-CDS, which signs with a key derived from the stored CMK.
	 */
	private String createDeviceCert(SimpleJSON claims, String certName) {
		return userSettings.getDeviceAgentKey() != null ? SecurityUtil
				.createTokenForClaims(claims,
						userSettings.getDeviceAgentKey(), certName)
				: createTokenForClaims(claims, "asymm-CDS", certName);
	}

	/**
	 * When keychainKey is the asymm-CDS label, it is replaced by a key derived from the stored
	 * CMK; any other string is used as the secret itself. In this class it is only called with
	 * asymm-CDS.
	 */
	private String createTokenForClaims(SimpleJSON claims, String keychainKey,
			String certName) {
		String secretKey = keychainKey;

		if (keychainKey.equals("asymm-CDS")) {
			secretKey = SecurityUtil.generateDerivedSecretKeyForLabel(
					keychainKey, userSettings.getCMK());
		}

		return SecurityUtil.createTokenForClaims(claims, secretKey, certName);
	}

}
