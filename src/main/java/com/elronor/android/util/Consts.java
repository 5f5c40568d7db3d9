/*
 * Holds the string constants the app shares: field keys, URI callback action names, and fixed
 * labels, device names and contact details. Only the values matter at run time, so renaming a
 * constant is harmless, but editing a value changes the key used wherever it is referenced.
 * Several constants carry the same value, such as KP and PAIRING_KP, and E_PASSK and PASSK.
 */
package com.elronor.android.util;

public class Consts {

	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String ACK = "acknowledge";
	public static final String CANCEL = "cancel";

	public static final String ACTIVATE = "activate";
	public static final String ACTION = "action";
	public static final String KEY = "key";
	public static final String SEQUENCE = "seq";
	public static final String NO_AUDIT = "no_audit";
	public static final String APIVERSION = "APIVERSION";

	// FIELDS
	public static final String PIN_PUB_KEY = "pin_public_key";
	public static final String CDS_PUB_KEY = "cds_public_key";
	public static final String TIMESTAMP = "timestamp";
	public static final String GUID = "guid";
	public static final String USER_GUID = "user_guid";
	public static final String FAST_PAIRING_KEY = "fast_pairing_key";
	public static final String EMAIL = "email";
	public static final String AUTH_MODE = "auth_mode";
	public static final String DEVICE_GUID = "device_guid";
	public static final String POLLCERTJ = "pollcertj";
	public static final String PAYLOAD = "payload";
	public static final String SITE = "site";
	public static final String CD_EXISTS = "cd_exists";
	public static final String SHARED_PREF_ID = "ONEID";
	public static final String KP = "kp";
	public static final String PSALT = "psalt";
	public static final String PINCERT = "pin_cert";
	public static final String DEVICE_CERT = "device_cert";
	public static final String RPCERT = "rpcert";
	public static final String PINJ = "pinj";
	public static final String UPDATEPINJ = "updatepinj";
	public static final String POLL_UID = "poll_uid";
	public static final String E_RPDN = "e_rpdn";
	public static final String E_SDK = "e_sdk";
	public static final String E_PASSK = "e_passk";
	public static final String E_CMK = "e_cmk";
	public static final String E_BRK = "e_brk";
	public static final String H_BRK = "h_brk";
	public static final String HH_BRK = "hh_brk";
	public static final String E_VERIFIER = "e_verifier";
	public static final String E_SALT = "e_salt";
	public static final String E_FAST_PAIRING_PAYLOAD = "e_fast_pairing_payload";
	public static final String SDK = "sdk";
	public static final String RPDN = "rpdn";
	public static final String LOG = "log";
	public static final String SALT = "salt";
	public static final String HAS_PASSWORD = "has_password";
	public static final String PUSH_TOKEN = "push_token";
	public static final String OLD_PUSH_TOKEN = "old_push_token";
	/**
	 * Same value as E_PASSK above, so both constants name one key and must be edited together if
	 * they are to stay equal.
	 */
	public static final String PASSK = "e_passk";
	/**
	 * Same value as KP, so the two are interchangeable in any string comparison or map lookup.
	 */
	public static final String PAIRING_KP = "kp";
	public static final String RKCC = "rkcc";
	public static final String FRIENDLY_NAME = "friendly_name";
	public static final String NEW_CD_DEVICE = "new_cd_device";
	public static final String DEVICE_DEVICES = "devices";
	public static final String REMOVE_DEVICE = "remove_device";
	public static final String NONCES = "nonces";
	public static final String CURRENT_DEVICE_GUID = "current_device_guid";
	public static final String BROWSER_DEVICE_GUID = "browser_device_guid";
	public static final String RECOVERY_KEYS = "recovery_keys";
	public static final String USER_NAME = "user_name";
	public static final String DETAIL = "detail";
	public static final String NEW_DEVICE_CERT = "new_device_cert";
	public static final String DEV_ICON = "device_icon";
	public static final String DEV_TYPE = "device_type";
	/**
	 * The value differs from the constant's name, so search by value, not by name, when tracing
	 * this key.
	 */
	public static final String DEV_IDENT = "c2dm";
	public static final String DEVICE_STATE = "device_state";
	public static final String DEVICE_GLOBAL_LOCK = "global_device_lock";
	public static final String DEVICE_AGENT_GUID = "device_agent_guid";
	public static final String DEVICE_NAME = "device_name";
	public static final String USER_NAME_MAP = "user_name_map";
	public static final String USER_INFO = "user_info";
	public static final String USER_GUID_LIST = "user_guid_list";
	public static final String EMAIL_REG_EX = ".+@.+\\.[a-zA-Z]+";
	public static final String DATE = "date";
	/**
	 * Charset name; Java looks up charset names case-insensitively, so this lower-case form names
	 * UTF-8.
	 */
	public static final String ENC_UTF8 = "utf-8";
	public static final String SHOW_ALERT_ERR_TITLE = "errortitle";
	public static final String SHOW_ALERT_ERR_MSG = "errormsg";
	public static final String PLATFORM = "platform";
	public static final String PLATFORM_ANDROID = "android";
	public static final String PUSH_TYPE = "push_type";
	public static final String REMOVE = "remove";
	public static final String TEXT = "text";
	public static final String NONCE = "nonce";
	public static final String PAIRING_CODE = "pairing_code";
	public static final String RT_HOST = "rt_host";
	public static final String REPO_HOST = "repo_host";
	public static final String RECOVERY_HOST = "recovery_host";
	public static final String ACTIVITY_TYPE = "activity_type";
	
	// URI CALLBACK ACTIONS
	public static final String URI_CALLBACK_ADD_AD_SUCCESS = "add_ad_success";
	public static final String URI_CALLBACK_SHOW_ALERT = "showalert";
	public static final String URI_CALLBACK_LOGIN = "login";
	public static final String URI_CALLBACK_MOBILESIGNUPSUCCESS = "mobilesignupsuccess";
	public static final String URI_CALLBACK_BACK = "back";
	public static final String URI_CALLBACK_MOBILESETUP = "mobilesetup";
	
	// MISC CONSTS
	public static final String MATCHING_DEVICE_FOUND = "matching_device_found";
	public static final String MATCHING_DEVICE_ANSWER = "matching_device_answer";
	public static final String TYPE = "type";

	/**
	 * Contact details and subject line for feedback; MULTIPART_MIME_TYPE below is the standard
	 * type for an RFC 822 mail message.
	 */
	public static final String ONEID_FEEDBACK_EMAIL = "support@vendor.example";
	public static final String ONEID_SUPPORT_URL = "http://support.vendor.example/";
	public static final String ONEID_FEEDBACK_EMAIL_SUBJECT = "Acme Feedback";
	
	/**
	 * BUILD_VERSION is a key, while the two text constants after it are display labels ending in a
	 * space so a version string can be appended directly.
	 */
	public static final String BUILD_VERSION = "BUILD_VERSION";
	public static final String BUILD_VERSION_TEXT = "Build Version: ";
	public static final String APP_VERSION_TEXT = "Version: ";
	/**
	 * Written as package name, a slash, then class name, the flattened form Android uses for a
	 * component name.
	 */
	public static final String CHROME_COMPONENT_NAME = "com.android.chrome/com.android.chrome.Main";	
	public static final String MULTIPART_MIME_TYPE = "message/rfc822";
	
	public static final String ANDROID_DEVICE_NAME  = "My Android";
	public static final String ANDROID_REMOTE_NAME  = "My Android Remote";
}
