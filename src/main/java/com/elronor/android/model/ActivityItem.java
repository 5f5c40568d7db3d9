/*
 * Holds one account activity record as public string fields, plus static helpers over the activity
 * type strings. One helper accepts exactly the listed types and another flags a smaller set of
 * them as critical. A third turns a timestamp string in seconds since the epoch into a short
 * relative age such as "5m ago". The helpers are static and share no state with the record fields.
 */
package com.elronor.android.model;

public class ActivityItem {
	public final static String ATYPE_CREATE_ACCT = "create_account";
	public final static String ATYPE_CHANGE_PASSWD = "change_password";
	public final static String ATYPE_CHANGE_PIN = "change_pin";
	public final static String ATYPE_ACCOUNT_RECOVERY = "account_recovery";
	public final static String ATYPE_ACCOUNT_RECOVERY_FAILED = "account_recovery_failed";
	public final static String ATYPE_LOGIN = "device_login";
	public final static String ATYPE_AUTH = "authenticate";
	public final static String ATYPE_DEACTIVATE = "deactivate_cd";
	public final static String ATYPE_SIGNOUT = "device_signout";
	public final static String ATYPE_ADD_CD_DEVICE = "add_cd_device";
	public final static String ATYPE_ADD_DEVICE = "add_device";
	public final static String ATYPE_REMOVE_DEVICE = "remove_device";
	public final static String ATYPE_DEVICE_RENAME = "device_rename";
	public final static String ATYPE_GET_ATTR = "get_attributes";
	public final static String ATYPE_MODE_CHANGE = "mode_change";
	public final static String ATYPE_OOB_RESPONSE = "oob_response";
	public final static String ATYPE_FAILED_PIN = "failed_pin";
	public final static String ATYPE_FAILED_PIN_SHUTDOWN = "failed_pin_shutdown";
	public final static String ATYPE_FAILED_PW = "failed_password";
	public final static String ATYPE_FAILED_PW_SHUTDOWN = "failed_password_shutdown";
	public final static String ATYPE_SECURE_ACTION_APPROVED = "secure_action_approved";
	public final static String ATYPE_SECURE_TRANSACTION_APPROVED = "secure_transaction_approved";
	public final static String ATYPE_CHANGE_PANEL_SETTINGS = "change_panel_settings";
	public final static String ATYPE_NO_ACTIVITY = "no_activity";
	
	public String devID;
	
	public String activityType;
	
	public String detail;
	public String date;
	public String site;
	
	public static boolean validActivityType(String type) {
		// Returns true for each of the 24 ATYPE constants above and false for anything else. A
		// null type gives false because each check calls equals on the constant, not on the
		// argument. A new ATYPE constant is rejected here until it is added to this list too.
		if (ATYPE_CHANGE_PIN.equals(type) ||
			ATYPE_ADD_DEVICE.equals(type) || 
			ATYPE_ADD_CD_DEVICE.equals(type) || 
			ATYPE_MODE_CHANGE.equals(type) ||
			ATYPE_CHANGE_PASSWD.equals(type) ||
			ATYPE_OOB_RESPONSE.equals(type) || 
			ATYPE_AUTH.equals(type) || 
			ATYPE_DEACTIVATE.equals(type) || 
			ATYPE_CREATE_ACCT.equals(type) || 
			ATYPE_GET_ATTR.equals(type) || 
			ATYPE_REMOVE_DEVICE.equals(type) || 
			ATYPE_ACCOUNT_RECOVERY.equals(type) || 
			ATYPE_ACCOUNT_RECOVERY_FAILED.equals(type) || 
			ATYPE_CHANGE_PANEL_SETTINGS.equals(type) || 
			ATYPE_DEVICE_RENAME.equals(type) || 
			ATYPE_FAILED_PIN.equals(type) || 
			ATYPE_FAILED_PIN_SHUTDOWN.equals(type) || 
			ATYPE_FAILED_PW.equals(type) || 
			ATYPE_FAILED_PW_SHUTDOWN.equals(type) || 
			ATYPE_LOGIN.equals(type) || 
			ATYPE_SECURE_ACTION_APPROVED.equals(type) || 
			ATYPE_SECURE_TRANSACTION_APPROVED.equals(type) || 
			ATYPE_SIGNOUT.equals(type) || 
			ATYPE_NO_ACTIVITY.equals(type)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean criticalActivityType(String type) {
		// Six of the valid types count as critical: adding a device of either kind, removing a
		// device, and changing the PIN, password or panel settings. Null or unknown types give
		// false.
		if (ATYPE_ADD_DEVICE.equals(type) ||
			ATYPE_ADD_CD_DEVICE.equals(type) || 
			ATYPE_CHANGE_PIN.equals(type) ||
			ATYPE_CHANGE_PASSWD.equals(type) ||
			ATYPE_REMOVE_DEVICE.equals(type) ||
			ATYPE_CHANGE_PANEL_SETTINGS.equals(type)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String dateSinceNow(String timestamp) {
        // The timestamp is parsed as seconds since the epoch and may carry a fraction; a null or
        // non-numeric string throws instead of returning a value.
        double timestampSeconds = Double.parseDouble(timestamp);
        
        // currentTimeMillis()/1000 is long division, so the current time is truncated to whole
        // seconds before it is widened to a double.
        double nowEpochSeconds = System.currentTimeMillis()/1000;
        double timeInterval = nowEpochSeconds - timestampSeconds;
                
        // extra safety check for negative intervals
        if (timeInterval < 0.0) {
                timeInterval = 0.0;
        }
        
        long timeOffset = 0;
        String dateSinceString = "";
        
        // Each band divides by its unit and then rounds to the nearest whole number. For example,
        // 90 seconds gives 1.5 minutes, which prints "2m ago", and 5400 seconds prints "2h ago".
        // Because rounding happens after the band is chosen, 59.6 seconds prints "60s ago".
        if (timeInterval < 60.0) {
               // less then a minute ago, return seconds: "Xs ago"
        	timeOffset = Math.round(timeInterval);
        	if (timeOffset < 0) { timeOffset = 0; }
        	dateSinceString = timeOffset + "s ago";
        } else if (timeInterval < 3600.0) {
               // less then an hour ago, return minutes: "Xm ago"
        	timeOffset = Math.round(timeInterval / 60.0);
        	if (timeOffset < 0) { timeOffset = 0; }
        	dateSinceString = timeOffset + "m ago";
        } else if  (timeInterval < 86400.0) {
               // less than a day ago, return hours: "Xh ago"
        	timeOffset = Math.round(timeInterval / 60.0 / 60.0);
        	if (timeOffset < 0) { timeOffset = 0; }
        	dateSinceString = timeOffset + "h ago";
        } else if (timeInterval < 2629743.0) {
               // less than a month ago, return days: "Xd ago"
        	timeOffset = Math.round(timeInterval / 60.0 / 60.0 / 24.0);
        	if (timeOffset < 0) { timeOffset = 0; }
        	dateSinceString = timeOffset + "d ago";
        }
        
		return dateSinceString;
	}
}
