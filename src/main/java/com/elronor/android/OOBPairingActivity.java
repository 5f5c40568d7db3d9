/*
 * Runs out-of-band pairing of this device with an existing account. It generates a random keypair
 * and a random sequence number, asks the server to start pairing, and shakes a phone image every
 * five seconds while it waits. A server answer whose sequence matches goes through
 * OOBPairingCallback to startVerifyNewDevice. That method decrypts the pairing payload with the
 * keypair's secret key and calls a verify endpoint, and VerifyNewDeviceCallback then stores the
 * results in UserSettings and opens the dashboard. The fields seq, keypair, SDK, CMK, SALT,
 * userGUID and deviceAgentKeypair carry state between these steps, while the panel methods swap
 * the visible result view and track it in currentView.
 */
package com.elronor.android;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.AnimationChain;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;
import com.urbanairship.push.PushManager;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

@EActivity(R.layout.oob_pairing)
public class OOBPairingActivity extends OIDActivity {
	private final Logger logger = Logger.getLogger(OOBPairingActivity.class);
	
	/**
	 * Server error codes that choose the try-again and reject panels; any other code in
	 * OOBPairingCallback.onError shows the generic error panel.
	 */
	private static final int ERROR_OOB_TIMEOUT = -14;
	private static final int ERROR_NOT_APPROVED_BY_OOB = -98;

	@ViewById(R.id.oobPairingSpinnerPhoneImage)
	ImageView phoneImage;

	@ViewById(R.id.oobPairingContentTitle)
	TextView titleText;

	@ViewById(R.id.oobPairingSpinnerText)
	TextView spinnerText;
	
	@ViewById(R.id.oobPairingSpinnerLayout)
	View spinnerView;
	
	@ViewById(R.id.oobPairingTryAgainLayout)
	View tryAgainView;
	
	@ViewById(R.id.oobPairingRejectLayout)
	View rejectView;
	
	@ViewById(R.id.oobPairingErrorLayout)
	View errorView;

	@ViewById(R.id.oobPairingCanceledLayout)
	View canceledView;

	/**
	 * Panel shown now; null until the first showSpinner, which therefore shows the spinner without
	 * a fade.
	 */
	private View currentView;

	@Extra("SHOW_AD_PAIRING")
	boolean showADPairing = false;

	@Extra("EMAIL")
	String email;

	@Extra("RK_SUFFIX")
	String rkSuffix;

	private Timer vibrateTimer;

	/**
	 * Sequence of the current attempt, sent as a decimal string with each start request and
	 * compared in the callbacks; it starts random and restart adds one, wrapping on int overflow.
	 */
	private int seq;
	private String SDK;
	private String CMK;
	private String userGUID;
	/**
	 * Keypair of the current attempt; its public key goes to the server and its secret key
	 * decrypts e_sdk, e_salt and e_cmk, so it must stay unchanged until that attempt's success
	 * arrives.
	 */
	private ECKey keypair;
	private String SALT;

	private OIDAPIManager manager = new OIDAPIManager(this);
	private UserSettings userSettings = new UserSettings(this);

	/**
	 * Makes render send the start request and show the spinner only on its first call.
	 */
	private boolean firstLoad = true;

	private ECKey deviceAgentKeypair;

	private Random random = new Random();
	/**
	 * Set by onPause; while true, OOBPairingCallback drops both errors and successes. Only the
	 * canceled panel's button clears it.
	 */
	private boolean canceled = false;

	@AfterViews
	public void render() {
		// All result panels start hidden; showSpinner makes the spinner visible.
		rejectView.setVisibility(View.GONE);
		tryAgainView.setVisibility(View.GONE);
		canceledView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		
		if (firstLoad) {
			firstLoad = false;
			
			keypair = SecurityUtil.generateRandomKeypair();
			// The start value may be negative, for example -42 is sent as "-42".
			seq = random.nextInt();
			manager.startOOBPairing(email, SecurityUtil.getPublicKey(keypair), String.valueOf(seq),
					new OOBPairingCallback());

			showSpinner();
		}
		
		// When the SHOW_AD_PAIRING extra is true, the spinner panel shows a browser image and
		// instructions to finish in a browser instead; this runs on every render call, not only
		// the first.
		if (showADPairing) {
			phoneImage.setImageDrawable(getResources().getDrawable(R.drawable.browser));
			titleText.setText("You're Almost Done");
			spinnerText.setText(Html
					.fromHtml("Keep this App open.<br/><br/>Go to your account at:<br/><b>http://my.account.example</b><br/>to finish setup."));
		}
	}

	public RotateAnimation rotate(float src, float dest) {
		return rotate(src, dest, false);
	}

	/**
	 * Rotates about the view's centre (0.5 of its width and height) for 100 ms, and fillAfter
	 * keeps the end angle so the next chained step starts where this one stopped. vibrate chains
	 * 18 steps (0 to 6, sixteen swings between 6 and -6, then 6 to 0), so one shake lasts about
	 * 1.8 s, well inside the 5 s timer period.
	 */
	public RotateAnimation rotate(float src, float dest, boolean decel) {
		RotateAnimation rotate = new RotateAnimation(src, dest, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		if (decel) {
			rotate.setInterpolator(new AccelerateDecelerateInterpolator());
		} else {
			rotate.setInterpolator(new LinearInterpolator());
		}
		rotate.setDuration(100);
		rotate.setFillBefore(true);
		rotate.setFillAfter(true);
		return rotate;
	}

	@UiThread
	public void vibrate() {
		AnimationChain.start(phoneImage).chain(rotate(0, 6, true)).chain(rotate(6, -6)).chain(rotate(-6, 6))
				.chain(rotate(6, -6)).chain(rotate(-6, 6)).chain(rotate(6, -6)).chain(rotate(-6, 6))
				.chain(rotate(6, -6)).chain(rotate(-6, 6)).chain(rotate(6, -6)).chain(rotate(-6, 6))
				.chain(rotate(6, -6)).chain(rotate(-6, 6)).chain(rotate(6, -6)).chain(rotate(-6, 6))
				.chain(rotate(6, -6)).chain(rotate(-6, 6)).chain(rotate(6, 0, true)).finish();
	}

	/**
	 * Accepts null because currentView is null before the first panel. The view stays visible
	 * during the 1 s fade and is set GONE at the end, so the hidden panel takes no layout space.
	 */
	public void fadeOut(final View view) {
		if (view != null) {
			AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
			fadeAnimation.setDuration(1000);
			fadeAnimation.setFillBefore(true);
			fadeAnimation.setFillAfter(true);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			view.startAnimation(fadeAnimation);
		}
	}

	/**
	 * The view is made visible before the animation starts so the fade is drawn, and it stays
	 * visible afterwards.
	 */
	public void fadeIn(final View view) {
		if (view != null) {
			AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
			fadeAnimation.setDuration(1000);
			fadeAnimation.setFillBefore(true);
			fadeAnimation.setFillAfter(true);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.setVisibility(View.VISIBLE);
			view.startAnimation(fadeAnimation);
		}
	}

	/**
	 * Cancels any earlier timer first so repeated showSpinner calls, one per restart, leave a
	 * single timer. The first shake runs at once (delay 0) and then every 5000 ms.
	 */
	public void startAnimation() {
		if (vibrateTimer!=null) vibrateTimer.cancel();
		vibrateTimer = new Timer();
		vibrateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				logger.debug("Vibrate!");
				vibrate();
			}
		}, 0, 5000);
	}

	public void stopAnimation() {
		if (vibrateTimer!=null) {
			vibrateTimer.cancel();
			vibrateTimer = null;
		}
		// Stops a shake that is midway through its chain and resets the image.
		phoneImage.clearAnimation();
	}

	
	public void showSpinner() {
		if (currentView!=null) {
			fadeOut(currentView);
			fadeIn(spinnerView);
		} else {
			spinnerView.setVisibility(View.VISIBLE);
		}
		
		startAnimation();
		
		currentView = spinnerView;
	}

	/**
	 * Each result panel follows the same steps: fade out the previous panel, fade in the new one,
	 * stop the shake, and record the new panel as current.
	 */
	public void showReject() {
		fadeOut(currentView);
		fadeIn(rejectView);
		stopAnimation();
		currentView = rejectView;
	}

	public void showTryAgain() {
		fadeOut(currentView);
		fadeIn(tryAgainView);
		stopAnimation();
		currentView = tryAgainView;
	}
	
	public void showCanceled() {
		fadeOut(currentView);
		fadeIn(canceledView);
		stopAnimation();
		currentView = canceledView;
	}

	public void showError() {
		fadeOut(currentView);
		fadeIn(errorView);
		stopAnimation();
		currentView = errorView;
	}

	
	/**
	 * The try-again, reject and error buttons all start a new attempt.
	 */
	@Click
	public void oobPairingTryAgainButton() {
		restart();
	}

	@Click
	public void oobPairingRejectButton() {
		restart();
	}
	
	@Click
	public void oobPairingErrorButton() {
		restart();
	}

	@Click
	public void oobPairingCanceledButton() {
		// Must be cleared before restart, or every response to the new attempt would be dropped.
		canceled = false;
		restart();
	}

	@Click
	public void oobPairingCantFindButton() {
		// Hands the same EMAIL and RK_SUFFIX extras this activity received to the recovery screen.
		Intent recoveryIntent = new Intent(this, RecoveryActivity_.class);
		recoveryIntent.putExtra("EMAIL", email);
		recoveryIntent.putExtra("RK_SUFFIX", rkSuffix);
		startActivity(recoveryIntent);
	}
	
	/**
	 * Replaces the keypair and advances seq before sending, so the callback created here captures
	 * the new value. For example, seq 7 becomes 8, and a late success still carrying seq 7 is
	 * ignored.
	 */
	public void restart() {
		keypair = SecurityUtil.generateRandomKeypair();
		seq++;
		manager.startOOBPairing(email, SecurityUtil.getPublicKey(keypair), String.valueOf(seq),
				new OOBPairingCallback());

		showSpinner();
	}

	/**
	 * One instance is created per start request, and it captures seq at construction.
	 */
	public class OOBPairingCallback extends OIDAPICallback {
		// The attempt this callback answers; an error of an earlier attempt is ignored too.
		private final int attempt = seq;

		@Override
		public void onError(APIException e) {
			if (!canceled && attempt == seq) {
				if (ERROR_NOT_APPROVED_BY_OOB == e.errorcode) {
					showReject();
				} else if (ERROR_OOB_TIMEOUT == e.errorcode) {
					showTryAgain();
				} else {
					showError();
				}
			}
		}

		@Override
		public void onSuccess(SimpleJSON result) {
			// Compares the live seq with the "seq" echoed in the response, not with the captured
			// attempt.
			if (!canceled) {
				// Ignore responses that belong to an earlier pairing attempt
				if (Integer.valueOf(seq).equals(result.getInt("seq"))) {
					startVerifyNewDevice(result);
				}				
			}
		}
	}

	/**
	 * SDK and SALT are always decrypted with the attempt's secret key. After that, one of three
	 * branches runs: e_cmk decrypted with the same key, e_cmk_backup decrypted symmetrically with
	 * SDK, or a newly generated CMK. In each branch CMK is also encrypted to brk_pub_key as a
	 * recovery copy.
	 */
	public void startVerifyNewDevice(SimpleJSON result) {
		userGUID = result.getString("user_guid");
		String RK_PUB_KEY = result.getString("brk_pub_key");

		SimpleJSON pairing_payload = result.getJSONObject("pairing_payload");
		String E_SDK = pairing_payload.getString("e_sdk");
		String E_CMK = pairing_payload.getString("e_cmk");
		String E_SALT = pairing_payload.getString("e_salt");
		String E_CMK_BACKUP = result.getString("e_cmk_backup"); 

		// A fresh device agent keypair: its public key goes to the server now, and its secret key
		// is stored on success.
		deviceAgentKeypair = SecurityUtil.generateRandomKeypair();
		String deviceAgentPublicKey = SecurityUtil.getPublicKey(deviceAgentKeypair);
				
		SDK = SecurityUtil.decryptAsymm(E_SDK, SecurityUtil.getSecretKey(keypair));
		SALT = SecurityUtil.decryptAsymm(E_SALT, SecurityUtil.getSecretKey(keypair));

		String nonce = result.getString("nonce");
		// The push id is passed to the verify call along with the nonce from the start response.
		String pushToken  = PushManager.shared().getPreferences().getPushId();

		
		// An e_cmk in the payload takes priority over e_cmk_backup.
		if (E_CMK!=null) {
		// E_CMK is provided: decrypt it with the pairing keypair
			CMK = SecurityUtil.decryptAsymm(E_CMK, SecurityUtil.getSecretKey(keypair));
			
			// Encrypt the CMK for recovery
			String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, RK_PUB_KEY);
			
			manager.verifyNewDevice(CMK, userGUID, deviceAgentPublicKey, pushToken, 
					nonce, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
		} else if (E_CMK_BACKUP!=null) {
		// Only E_CMK_BACKUP is provided
				
			// Decrypt CMK from E_CMK_BACKUP
			CMK = SecurityUtil.decrypt(E_CMK_BACKUP, SDK);
			
			String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, RK_PUB_KEY);
			
			manager.verifyNewDevice(CMK, userGUID, deviceAgentPublicKey, pushToken,
					nonce, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
		} else {
		// No CMK available: generate a new one
			CMK = SecurityUtil.generateRandom128SymKey();
			// With a new CMK there is nothing on the server yet, so this branch also sends a
			// public key derived from CMK for the label "asymm-CDS" and a backup of CMK encrypted
			// with SDK, through verifyCDZeroDevice.
			String CDS_PUB_KEY = SecurityUtil.generateDerivedPublicKeyForLabel("asymm-CDS", CMK);
			String RECOVERY_E_CMK = SecurityUtil.encryptAsymm(CMK, RK_PUB_KEY);
			String E_CMK_BACKUPIV = SecurityUtil.encrypt(CMK, SDK);
			
			manager.verifyCDZeroDevice(CMK, userGUID, deviceAgentPublicKey, pushToken, 
					nonce, CDS_PUB_KEY, E_CMK_BACKUPIV, RECOVERY_E_CMK, new VerifyNewDeviceCallback());
		}
	}

	/**
	 * Handles the verify step; it has no canceled or sequence check, and any error shows the error
	 * panel.
	 */
	public class VerifyNewDeviceCallback extends OIDAPICallback {

		@Override
		public void onError(APIException e) {
			showError();
		}

		@Override
		public void onSuccess(SimpleJSON result) {
			String deviceGUID = result.getString("device_guid");
			String deviceAgentGUID = result.getString("device_agent_guid");
			String eUsername = result.getString("user_name");
			String repoURL = result.getString("repo_host");
			String rtURL = result.getString("rt_host");

			// The user name arrives encrypted and is turned into its stored form with SDK.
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
			// A false has_pin sets the no-PIN flag.
			userSettings.setNoPIN(!result.getBoolean("has_pin"));
			userSettings.setCDEnabled(true);
			// Last-used time is stored as epoch milliseconds in a string.
			userSettings.setLastUsed(""+new Date().getTime());

			// saveCurrentUser runs after all per-user setters above; the last email is set
			// afterwards.
			userSettings.saveCurrentUser();
		    userSettings.setLastEmail(email);

			Intent intent = new Intent(OOBPairingActivity.this, DashboardActivity_.class);
			// CLEAR_TOP removes the activities above an existing dashboard on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Any pause, such as switching apps, ends the attempt: late answers are dropped, the canceled
	 * panel is shown and the shake stops until the user taps that panel's button.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		canceled = true;

		showCanceled();
	}
	
}
