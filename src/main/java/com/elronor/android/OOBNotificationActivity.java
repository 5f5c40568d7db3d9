/*
 * Shows a notification-only OOBRequest that needs no answer, and closes when the user taps
 * continue. render binds OOBNotificationService, renders the escaped message in a WebView, and
 * wakes and alerts the device. onStop tells the service the request is done so polling resumes,
 * and onDestroy unbinds.
 */
package com.elronor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.webkit.WebView;

import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.OOBRequest;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EActivity(R.layout.oob_notification)
@OptionsMenu(R.menu.info)
public class OOBNotificationActivity extends  NotificationActivity {
	private final Logger logger = Logger.getLogger(OOBNotificationActivity.class);

	private WaitingManager waitingManager = new WaitingManager(this);
	
	private AlertManager alertManager = new AlertManager(this);

	@ViewById
	WebView oobNotificationWebView;
	@Extra("OOBRequest")
	OOBRequest request;
	@Extra("TYPE")
	String type;
	/**
	 * Null until oobServiceCallback connects, and null again after a disconnect.
	 */
	private OOBNotificationService oobNotificationService;

	@AfterViews
    void render() {
		bindService(new Intent(this, OOBNotificationService.class), oobServiceCallback, Context.BIND_AUTO_CREATE);

		// Percent-encode the characters that loadData would otherwise misread
		StringBuilder buf = new StringBuilder(request.message.length());
		// Escapes '#', '%', the single quote and '?' before loadData; for example "a#b?" becomes
		// "a%23b%3f".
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

		// The screen is checked again after powerOnDisplay, so vibration and sound play only if
		// the screen is on by then.
		if (getPowerManager().isScreenOn()) {
			vibrateNotification();
			audioNotification();
		}
	}

	@Click
	public void oobContinueButton() {
		// No reply is sent to the server; continuing only closes the screen.
		afterResponse();
	}

	@UiThread
	public void afterResponse() {
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If the stop happens before the bind connects, the service is not told from here and its
		// poll loop stays idle.
		if (oobNotificationService != null) {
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
			oobNotificationService = ((OOBNotificationService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			oobNotificationService = null;
		}
	};

}
