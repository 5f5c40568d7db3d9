/*
 * Asks the server to begin an account reset for the email passed in through the EMAIL extra. On
 * success it opens the reset-code screen with that email and the server's account_reset_ident. The
 * text view only displays the email; the request always uses the extra, never the view. A
 * start-over button returns to the lookup screen.
 */
package com.elronor.android;

import android.content.Intent;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

/**
 * Shows the account email and starts an account reset. Proceeds to the reset
 * code screen.
 */
@EActivity(R.layout.reset_start)
public class StartAccountResetActivity extends OIDActivity {

	@SuppressWarnings("unused")
	private final Logger logger = Logger.getLogger(StartAccountResetActivity.class);
	private OIDAPIManager manager = new OIDAPIManager(this);
	private AlertManager alertManager = new AlertManager(this);
	private UserSettings userSettings = new UserSettings(this);
	/**
	 * Shown before startAccountReset and hidden in both branches of its callback.
	 */
	private WaitingManager waitingManager = new WaitingManager(this);

	@ViewById(R.id.resetStartEmailText)
	TextView emailText;

	@Extra("EMAIL")
	String email;
	
	@AfterViews
	public void render() {
		emailText.setText(email);
	}
	
	@Click
	public void resetStartEmailButton(){
		waitingManager.show();
        // The email field itself is sent as it stands, so whatever the EMAIL extra carried goes to
        // the server.
        manager.startAccountReset(email, new OIDAPICallback(){
			
			@Override
			public void onSuccess(SimpleJSON result) {
				waitingManager.hide();
				Intent intent = new Intent(StartAccountResetActivity.this, AccounResetCodeActivity_.class);
				intent.putExtra("EMAIL", email);
				// The reset ident from the response is passed on under ACCOUNT_RESET_IDENT for the
				// next screen.
				intent.putExtra("ACCOUNT_RESET_IDENT", result.getString("account_reset_ident"));
				startActivity(intent);
			}
			
			@Override
			public void onError(APIException error) {
				waitingManager.hide();
				alertManager.showError("Reset Account", error);				
			}
		});
	}

	@Click
	public void resetStartOverButton(){
		Intent intent = new Intent(StartAccountResetActivity.this, LookupActivity_.class);
		// CLEAR_TOP removes activities stacked above an existing lookup screen instance, which
		// takes this screen off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
