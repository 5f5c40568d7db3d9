package com.elronor.android;

import android.content.Intent;
import android.widget.TextView;

import org.apache.log4j.Logger;

/**
 * Shows an email and offers sign-in or going to the account-reset screen for it.
 */
public class DuplicateEmailActivity extends
OIDActivity {
	@SuppressWarnings("unused")	
	private final Logger logger = Logger.getLogger(DuplicateEmailActivity.class);
	
	TextView emailView;
	
	String email;
	
	public void render() {
		emailView.setText(email);
	}
		
	public void signUpDupeSignInButton() {
		Intent intent = new Intent(this, LookupActivity_.class);
		// clear the stack
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void signUpDupeNotMineButton() {
		Intent intent = new Intent(this, StartAccountResetActivity_.class);
		// The reset screen reads the address from the "EMAIL" extra.
		intent.putExtra("EMAIL", email);
		startActivity(intent);
	}
}
