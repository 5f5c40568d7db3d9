/*
 * Routes every resume of the launch screen. A user whose CD flag is enabled goes to the dashboard;
 * anyone else goes to the landing screen, which is given SWITCH_USERS when the isSwitchUser extra
 * is true. On the same resume it asks the server for its API version and broadcasts an upgrade
 * intent when that version differs from OIDUtil.API_VERSION.
 */
package com.elronor.android;

import android.content.Intent;

import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

/**
 * Main entry point of the application.
 *
 */
@EActivity(R.layout.main)
public class StartActivity extends OIDActivity {

	private final Logger logger = Logger.getLogger(StartActivity.class);
	private OIDAPIManager manager = new OIDAPIManager(this);
	private UserSettings userSettings = new UserSettings(this);
	private AlertManager alertManager = new AlertManager(this);
	
	/**
	 * Boxed, so it stays null when the extra is absent.
	 */
	@Extra Boolean isSwitchUser;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		if(userSettings.isCDEnabled()){
			Intent intent = new Intent(StartActivity.this, DashboardActivity_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent(StartActivity.this, LandingActivity_.class);
			// A null value reads as false here instead of throwing on unboxing.
			if(Boolean.TRUE == isSwitchUser){
				intent.putExtra("SWITCH_USERS", true);
			}
			startActivity(intent);	
		}
		
		// ask for an upgrade when the server API version differs
		manager.checkAPIVersion(new OIDAPICallback(){
			
			@Override
			public void onSuccess(SimpleJSON result) {
				String ver = result.getString("APIVERSION");
				// A missing APIVERSION skips the check entirely.
				if(ver != null){
					try{
					Runtime rt = Runtime.getRuntime ();
		            long maxMemory = rt.maxMemory ();
		            long freeMemory = rt.freeMemory ();
		            
		            // The memory figures are only logged and play no part in the version decision.
		            logger.debug("maxMemory:" + Long.toString (maxMemory));
		            logger.debug("freeMemory:" + Long.toString (freeMemory));
					int api = result.getInt("APIVERSION");
						// Any version other than API_VERSION broadcasts the upgrade intent. An exception in
						// this block is swallowed, and no broadcast follows it.
						if(api != OIDUtil.API_VERSION){
			    			Intent intent = new Intent("com.elronor.android.intent.UPGRADE");
			            	sendBroadcast(intent);
						}
					}catch(Exception e){}
					
				}
			}
			
			// A failed version request is ignored, and the user is shown nothing.
			@Override
			public void onError(APIException error) {}
		});
		
			
	}

}
