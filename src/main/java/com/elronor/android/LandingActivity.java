package com.elronor.android;

import android.content.Intent;

import org.apache.log4j.Logger;

public class LandingActivity extends OIDActivity { 
    private final Logger logger = Logger.getLogger(LandingActivity.class);

	@Override
	protected void onResume() {
		super.onResume();
	}

	void render(){
	}

	public void landingStartButton() {
		Intent intent = new Intent(this, LookupActivity_.class);
		startActivity(intent);
	}

	/**
	 * Back sends the whole task to the background instead of finishing this screen.
	 */
	@Override
	public void onBackPressed() { 
		moveTaskToBack(true); 
	}
}
