/*
 * Shows an OOBRequest's HTML message in a WebView and sends the user's accept or reject answer
 * through OIDAPIManager. render binds OOBNotificationService, loads the escaped message, and wakes
 * and alerts the device. The button handlers sign the request when accepting and then call
 * sendOOBResponse, which runs off the UI thread and routes its callback to onError or
 * afterResponse on the UI thread. The bound service reference is shared state: onStop tells the
 * service the request is handled so it starts polling again, and onDestroy unbinds it.
 */
package com.elronor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.webkit.WebView;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPICallbackNoOpAdapter;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.OOBRequest;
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

@EActivity(R.layout.oob_authorize)
@OptionsMenu(R.menu.info)
public class OOBAuthorizeActivity extends NotificationActivity {
	private final Logger logger = Logger.getLogger(OOBAuthorizeActivity.class);

	private UserSettings userSettings = new UserSettings(this);

	private OIDAPIManager manager = new OIDAPIManager(this);

	private AlertManager alertManager = new AlertManager(this);

	private WaitingManager waitingManager = new WaitingManager(this);

	@ViewById
	WebView oobNotificationWebView;

	@Extra("OOBRequest")
	OOBRequest request;

	@Extra("TYPE")
	String type;
	
	/**
	 * Server error code that makes onError close the activity once the alert is dismissed, instead
	 * of leaving it open for another try.
	 */
	public static final int ERROR_TOO_MANY_BAD_ATTEMPTS = -10;
	
	/**
	 * Set and cleared only by oobServiceCallback, and null until the bind started in render
	 * connects, so onStop checks it before use.
	 */
	OOBNotificationService oobNotificationService;

	@AfterViews
	void render() {
		// BIND_AUTO_CREATE creates the polling service if it is not already running; the service
		// reference arrives later through oobServiceCallback.
		bindService(new Intent(this, OOBNotificationService.class),
				oobServiceCallback, Context.BIND_AUTO_CREATE);

		// Percent-encode the characters that loadData would otherwise misread
		StringBuilder buf = new StringBuilder(request.message.length());
		// Only these four characters are escaped, so a message such as "Pay 5% now?" becomes "Pay
		// 5%25 now%3f"; markup and every other character pass through unchanged.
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

		// The screen is checked again because powerOnDisplay may just have turned it on; vibration
		// and sound play only when the screen is on after that attempt.
		if (getPowerManager().isScreenOn()) {
			vibrateNotification();
			audioNotification();
		}

	}

	@Click
	public void oobAcceptButton() {
		// The waiting indicator stays up until onError or afterResponse hides it on the UI thread.
		waitingManager.show();

		// Sign the request with the CMK
		SecurityUtil.signAuthRequestForRPCN(request,
				userSettings.getCMK());

		// Signing runs on the UI thread before the background send starts, so the request already
		// carries the signature when sendOOBResponse passes it to the manager.
		sendOOBResponse(true);

		// type comes from the TYPE extra and must be non-null here; for remove_device, the
		// ADD-DEVICE broadcast goes out as soon as the send is queued, without waiting for the
		// server's answer.
		if (type.equals("remove_device")) {
			Intent intent = new Intent("com.elronor.android.intent.ADD-DEVICE");
			sendBroadcast(intent);
		}
	}

	@Click
	public void oobRejectButton() {
		waitingManager.show();
		// A rejection is sent without signing the request.
		sendOOBResponse(false);
	}
	
	@Click
	public void oobContinueButton() {
		waitingManager.show();

		// Sign the request with the CMK
		SecurityUtil.signAuthRequestForRPCN(request,
				userSettings.getCMK());

		// Same path as the accept button, but without the remove_device broadcast.
		sendOOBResponse(true);
	}

	@Background
	public void sendOOBResponse(boolean isAuthorized) {
		manager.sendOOBResponse(isAuthorized, request, new OIDAPICallback() {

			@Override
			public void onError(APIException error) {
				OOBAuthorizeActivity.this.onError(error);
			}

			@Override
			public void onSuccess(SimpleJSON result) {
				OOBAuthorizeActivity.this.afterResponse();
			}

		});
	}

	@UiThread
	public void onError(APIException error) {
		waitingManager.hide();
		if (ERROR_TOO_MANY_BAD_ATTEMPTS == error.errorcode) {
			alertManager.showError("Remote Authorization", error, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					OOBAuthorizeActivity.this.finish();
				}
			});
		} else {
			// For any other error the activity stays open, so the user can accept or reject again.
			alertManager.showError("Remote Authorization", error);
		}
	}

	@UiThread
	public void afterResponse() {
		waitingManager.hide();
		// Finishing leads to onStop, which tells the service to resume polling.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Going back counts as a rejection; the reply is sent straight from the UI thread after
		// the activity starts finishing, and its outcome is ignored.
		manager.sendOOBResponse(false, request, new OIDAPICallbackNoOpAdapter());
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (oobNotificationService != null) {
			// The service has no poll scheduled while this screen is up, so this call is what
			// restarts its poll loop.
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
	 * The service runs in the same process, so the binder can be cast to LocalBinder to reach the
	 * service instance directly.
	 */
	private ServiceConnection oobServiceCallback = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			oobNotificationService = ((OOBNotificationService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			oobNotificationService = null;
		}
	};
	
}
