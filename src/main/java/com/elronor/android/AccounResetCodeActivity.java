/*
 * Second step of an account reset, where the user enters the reset token and the done button sends
 * it to checkAccountReset along with the email and reset identifier from the launching intent. A
 * waiting indicator covers the call and is hidden on both outcomes. On success the three values go
 * on to the finishing screen. On error an alert is shown and the user stays here to try again.
 * Start over returns to the lookup screen.
 */
package com.elronor.android;

import android.content.Intent;
import android.widget.EditText;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

@EActivity(R.layout.reset_code)
public class AccounResetCodeActivity extends OIDActivity
{
	private final Logger	logger				= Logger.getLogger(AccounResetCodeActivity.class);
	private OIDAPIManager	manager				= new OIDAPIManager(this);
	private AlertManager	alertManager		= new AlertManager(this);
	private WaitingManager	waitingManager		= new WaitingManager(this);

	@Extra("ACCOUNT_RESET_IDENT")
	String					accountResetIdent;
	@ViewById(R.id.resetCodeTokenText)
	EditText				accountResetTokenText;
	@Extra("EMAIL")
	String					email;

	@AfterViews
	public void render()
	{
		;
	}

	@Click
	public void resetCodeDoneButton()
	{
		// The indicator is hidden in both callback branches, so every finished call removes it
		// exactly once.
		waitingManager.show();
		manager.checkAccountReset(email, accountResetIdent, String.valueOf(accountResetTokenText.getText()), new OIDAPICallback()
		{
			@Override
			public void onSuccess(SimpleJSON result)
			{
				waitingManager.hide();
				// The next screen reads the email, identifier and typed token under the same extra
				// keys used here.
				Intent intent = new Intent(AccounResetCodeActivity.this, FinishAccountResetActivity_.class);
				intent.putExtra("EMAIL", email);
				intent.putExtra("ACCOUNT_RESET_IDENT", accountResetIdent);
				intent.putExtra("ACCOUNT_RESET_TOKEN", String.valueOf(accountResetTokenText.getText()));
				startActivity(intent);
			}

			@Override
			public void onError(APIException error)
			{
				waitingManager.hide();
				alertManager.showError("Reset Account", error);
			}
		});
	}

	@Click
	public void resetCodeStartOverButton()
	{
		Intent intent = new Intent(this, LookupActivity_.class);
		// If a lookup screen is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes every activity
		// above it, this one included, instead of stacking a second copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

}
