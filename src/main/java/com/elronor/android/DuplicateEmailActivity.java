/*
 * Shows an email that is already in use and offers two ways on: signing in through
 * LookupActivity_, or resetting the account through StartAccountResetActivity_. The email arrives
 * as the "EMAIL" extra and is passed on to the reset screen.
 */
package com.elronor.android;

import android.content.Intent;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import org.apache.log4j.Logger;

@EActivity(R.layout.signup_dupe)
public class DuplicateEmailActivity extends
OIDActivity {
	@SuppressWarnings("unused")	
	private final Logger logger = Logger.getLogger(DuplicateEmailActivity.class);
	
	@ViewById(R.id.signUpDupeEmailText)
	TextView emailView;
	
	@Extra("EMAIL")
	String email;
	
	@AfterViews
	public void render() {
		// The text is set after the views are bound, from the "EMAIL" extra.
		emailView.setText(email);
	}
		
	@Click
	public void signUpDupeSignInButton() {
		Intent intent = new Intent(this, LookupActivity_.class);
		// clear the stack
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Click
	public void signUpDupeNotMineButton() {
		Intent intent = new Intent(this, StartAccountResetActivity_.class);
		// The reset screen gets the same email under the same "EMAIL" key.
		intent.putExtra("EMAIL", email);
		startActivity(intent);
	}
}
