/*
 * Entry screen whose one button opens the email lookup; back sends the whole task to the
 * background instead of finishing this activity.
 */
package com.elronor.android;

import android.content.Intent;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;

import org.apache.log4j.Logger;

@EActivity(R.layout.landing)
public class LandingActivity extends OIDActivity { 
    private final Logger logger = Logger.getLogger(LandingActivity.class);

	@Override
	protected void onResume() {
		super.onResume();
	}

	@AfterViews
	void render(){
	}

	@Click
	public void landingStartButton() {
		Intent intent = new Intent(this, LookupActivity_.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() { 
		moveTaskToBack(true); 
	}
}
