/*
 * Asks the user for a PIN to approve an OOBRequest, or lets them reject it, and sends the answer
 * through OIDAPIManager. render binds OOBNotificationService, hides the "PIN required" label once
 * typing starts, makes the return key submit, loads the escaped message and raises the keyboard.
 * oobContinueButton signs the request with the CMK and then with the entered PIN, SALT and device
 * agent GUID before the background send; the result comes back on the UI thread through onError or
 * afterResponse. onStop hands polling back to the service, and onDestroy unbinds it.
 */
package com.elronor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPICallbackNoOpAdapter;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.ReturnKeyAdapter;
import com.elronor.android.util.SimpleJSON;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EActivity(R.layout.oob_pin_authorize)
@OptionsMenu(R.menu.info)
public class OOBPINAuthorizeActivity extends NotificationActivity {
	private final Logger logger = Logger
			.getLogger(OOBPINAuthorizeActivity.class);

	private OIDAPIManager manager = new OIDAPIManager(this);

	private UserSettings userSettings = new UserSettings(this);

	private AlertManager alertManager = new AlertManager(this);

	private WaitingManager waitingManager = new WaitingManager(this);

	@ViewById
	WebView oobNotificationWebView;

	@ViewById
	EditText oobPINText;

	@ViewById(R.id.oobPINRequiredText)
	TextView oobPINRequiredLabel;

	@Extra("OOBRequest")
	OOBRequest request;

	@Extra("TYPE")
	String type;

	/**
	 * Set only by oobServiceCallback, and null until the bind in render connects.
	 */
	OOBNotificationService oobNotificationService;

	/**
	 * When the server returns this code, onError closes the screen after the alert instead of
	 * allowing another PIN.
	 */
	public static final int ERROR_TOO_MANY_BAD_ATTEMPTS = -10;

	@AfterViews
	void render() {
		bindService(new Intent(this, OOBNotificationService.class),
				oobServiceCallback, Context.BIND_AUTO_CREATE);

		// The label starts visible and is hidden the first time the text is about to change,
		// including when onError clears the field; nothing in this class shows it again.
		oobPINRequiredLabel.setVisibility(View.VISIBLE);

		oobPINText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				oobPINRequiredLabel.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// The return key submits exactly as the continue button does, so an empty PIN is sent too.
		oobPINText.setOnKeyListener(new ReturnKeyAdapter() {
			@Override
			public void onReturnKey(View v, KeyEvent keyEvent) {
				oobContinueButton();
			}
		});

		// Percent-encode the characters that loadData would otherwise misread
		StringBuilder buf = new StringBuilder(request.message.length());
		// For example, "PIN for 50%?" is loaded as "PIN for 50%25%3f".
		for (char c : request.message.toCharArray()) {
			switch (c) {
			case '#':
				buf.append("%23");
				break;
			case '%':
				buf.append("%25");
				break;
			case '\'':
				buf.append("%27");
				break;
			case '?':
				buf.append("%3f");
				break;
			default:
				buf.append(c);
				break;
			}
		}

		oobNotificationWebView.setBackgroundColor(Color.TRANSPARENT);
		oobNotificationWebView.loadData(buf.toString(), "text/html", null);

		if (!getPowerManager().isScreenOn()) {
			powerOnDisplay();
		}

		// The screen is checked again because powerOnDisplay may have turned it on; alerts play
		// only if it is on after that.
		if (getPowerManager().isScreenOn()) {
			vibrateNotification();
			audioNotification();
		}

		showKeyboard();
	}

	public void showKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so if the keyboard is already up, this call
		// hides it.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Click
	public void oobContinueButton() {
		// The waiting indicator stays up until onError or afterResponse hides it.
		waitingManager.show();

		// Sign the request with the CMK, then with the PIN
		SecurityUtil.signAuthRequestForRPCN(request, userSettings.getCMK());
		// The PIN signature is added after the CMK signature on the same request object, so this
		// order must stay; an empty field gives an empty PIN string.
		SecurityUtil.signAuthRequestWithPIN(request,
				String.valueOf(oobPINText.getText()), userSettings.getSALT(),
				userSettings.getDeviceAgentGUID());

		sendOOBResponse(true);

		// type comes from the TYPE extra and must be non-null; the broadcast goes out without
		// waiting for the server's answer.
		if (type.equals("remove_device")) {
			Intent intent = new Intent("com.elronor.android.intent.ADD-DEVICE");
			sendBroadcast(intent);
		}
	}

	@Click
	public void oobRejectButton() {
		waitingManager.show();
		// Rejecting needs no PIN and no signature.
		sendOOBResponse(false);
	}

	@Background
	public void sendOOBResponse(boolean isAuthorized) {
		manager.sendOOBResponse(isAuthorized, request, new OIDAPICallback() {

			@Override
			public void onError(APIException error) {
				OOBPINAuthorizeActivity.this.onError(error);
			}

			@Override
			public void onSuccess(SimpleJSON result) {
				OOBPINAuthorizeActivity.this.afterResponse();
			}

		});
	}

	@UiThread
	public void onError(APIException error) {
		waitingManager.hide();
		// Too many bad attempts closes the screen once the alert is dismissed.
		if (ERROR_TOO_MANY_BAD_ATTEMPTS == error.errorcode) {
			alertManager.showError("Remote Authorization", error,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							OOBPINAuthorizeActivity.this.finish();
						}
					});
		} else {
			alertManager.showError("Remote Authorization", error);
			// Other errors clear the field so the user can enter the PIN again and resubmit.
			oobPINText.setText("");
		}
	}

	@UiThread
	public void afterResponse() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard was forced open in render, so it is hidden here before finishing.
		imm.hideSoftInputFromWindow(oobPINText.getWindowToken(), 0);
		waitingManager.hide();
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Going back counts as a rejection; the reply is sent from the UI thread and its outcome
		// is ignored.
		manager.sendOOBResponse(false, request,
				new OIDAPICallbackNoOpAdapter());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read the request from the launching intent
		request = getIntent().getParcelableExtra("OOBRequest");
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (oobNotificationService != null) {
			// No poll is pending while this screen is up, so this call restarts the service's poll
			// loop; if the bind has not connected yet, nothing restarts it from here.
			oobNotificationService.notifyOOBRequestDone();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the bindService call in render.
		unbindService(oobServiceCallback);
	}

	/**
	 * The same-process binder is cast to LocalBinder to reach the service instance.
	 */
	private ServiceConnection oobServiceCallback = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			oobNotificationService = ((OOBNotificationService.LocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			oobNotificationService = null;
		}
	};
}
