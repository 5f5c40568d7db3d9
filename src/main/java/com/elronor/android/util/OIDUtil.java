/*
 * Static helpers used across the app: building server URLs from the user's settings, validating
 * and URL-encoding strings, formatting recovery keys, taking a two-label domain from a URL, and
 * building a default set of four encrypted attribute cards. The URL builders join a base URL, an
 * optional resource segment and the call with slashes. The card builder leaves all encryption to
 * SecurityUtil and keeps no state of its own.
 */
package com.elronor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.manager.UserSettings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OIDUtil {

	private static final Logger logger = Logger.getLogger(OIDUtil.class);

	/**
	 * Returns "" for a null input instead of decrypting; otherwise SDK is passed as both key
	 * arguments of decryptAttribute.
	 */
	public static String formatEncryptedUsername(String eUNAME, String SDK) {

		if (eUNAME == null) {
			return "";
		} else {
			return SecurityUtil.decryptAttribute(eUNAME, SDK, SDK);
		}

	}

	/**
	 * Resource names: each one picks a base URL in getURLForResource and, except SERVER_PANEL,
	 * also becomes a path segment in the built URL.
	 */
	public static final String SERVER_PANEL = "panel";
	public static final String SERVER_PAIRING = "pairing";
	public static final String SERVER_RECOVERY = "recover";
	public static final String SERVER_REPO = "repo";
	public static final String SERVER_RT = "rt";
	public static final String SERVER_KEYCHAIN = "keychain";

	// KEEP ALL API VERSION NUMBER HERE
	public static final int API_VERSION = 3;

	/**
	 * In debug mode the override URL is used for every resource. Otherwise the resource picks a
	 * settings getter: with base B, resource "pairing" and call "x" the result is "B/pairing/x",
	 * while "panel" gives "B/x". A resource outside the six constants leaves baseURL as "", which
	 * is not null, so the fallback is skipped and the result starts with "/".
	 */
	public static String getURLForResource(UserSettings userSettings, String resource, String call) {
		String baseURL = "";
		if (userSettings.isDebug()) {
			baseURL = userSettings.getOverrideURL();
		} else {
			if (SERVER_PAIRING.equals(resource)) {
				baseURL = userSettings.getPairingEndpointURL();
			} else if (SERVER_RECOVERY.equals(resource)) {
				baseURL = userSettings.getRecoveryEndpointURL();
			} else if (SERVER_REPO.equals(resource)) {
				baseURL = userSettings.getRepoHost();
			} else if (SERVER_PANEL.equals(resource)) {
				baseURL = userSettings.getOneIDEndpointURL();
			} else if (SERVER_RT.equals(resource)) {
				baseURL = userSettings.getRtHost();
			} else if (SERVER_KEYCHAIN.equals(resource)) {
				baseURL = userSettings.getKeychainEndpointURL();
			}
		}

		// A null base, from the override or from a getter, falls back to the panel endpoint, but
		// the resource segment is still appended for any resource other than panel.
		if (baseURL == null) {
			baseURL = userSettings.getOneIDEndpointURL();
		}

		String resourceCall = "";
		if (SERVER_PANEL.equals(resource)) {
			logger.debug("URL: " + baseURL + "/" + call);
			resourceCall = baseURL + "/" + call;
		} else {
			logger.debug("URL: " + baseURL + "/" + resource + "/" + call);
			resourceCall = baseURL + "/" + resource + "/" + call;
		}
		return resourceCall;
	}
	
	
	
	/*
	 * Builds the URL from the given base URL instead of the one stored in the user's settings.
	 */	
	public static String getURLForBaseURL(UserSettings userSettings, String baseURL, String resource, String call) {

		// Same joining rule as getURLForResource, applied to the given base with no debug switch
		// and no null fallback.
		String resourceCall = "";
		if (SERVER_PANEL.equals(resource)) {
			logger.debug("URL: " + baseURL + "/" + call);
			resourceCall = baseURL + "/" + call;
		} else {
			logger.debug("URL: " + baseURL + "/" + resource + "/" + call);
			resourceCall = baseURL + "/" + resource + "/" + call;
		}
		return resourceCall;
	}


	public static boolean isValidEmail(String email) {
		boolean isEmail = false;
		if (email == null || email.trim().length() == 0) {
			isEmail = false;
		} else {
			Pattern pattern = Pattern.compile(Consts.EMAIL_REG_EX);
			Matcher m = pattern.matcher(email);
			isEmail = m.matches();
		}

		return isEmail;
	}

	public static AlertDialog.Builder showModalDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

	/**
	 * Decodes %XX escapes as UTF-8 and turns '+' into a space, so "a%3Ab+c" becomes "a:b c". Java
	 * always supports UTF-8, so the charset name never triggers the catch. Malformed escapes such
	 * as "%zz" throw IllegalArgumentException, which is not caught here.
	 */
	public static String decodeURL(String payloadString) {
		String decodedPayload = null;
		try {
			decodedPayload = URLDecoder.decode(payloadString, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return decodedPayload;
	}

	/**
	 * Form-encodes as UTF-8: spaces become '+' and reserved characters become %XX, so "a b:c"
	 * becomes "a+b%3Ac"; letters, digits and '.', '-', '*', '_' pass unchanged.
	 */
	public static String encodeURL(String payloadString) {
		String encodedPayload = null;
		try {
			encodedPayload = URLEncoder.encode(payloadString, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encodedPayload;
	}

	/**
	 * Rewrites only colons, using the escaped three-character sequence. '\\:' in the regex is a
	 * literal colon, and every other character is left as it is.
	 */
	public static String percentEncode(String inputString) {
		return inputString.replaceAll("\\:", "\u0025\u0033\u0041");
	}

	public static boolean isConnectionReachable() {
		return true;
	}

	/**
	 * Parses as a base-10 int: "42" and "-7" give true, while "4.2", " 42", "2147483648" (past
	 * Integer.MAX_VALUE) and null give false, since parseInt throws NumberFormatException for
	 * each.
	 */
	public static boolean isInteger(String s) {
		boolean isValidInteger = false;
		try {
			Integer.parseInt(s);
			isValidInteger = true;
		} catch (NumberFormatException ex) {
			// s is not an integer
		}
		return isValidInteger;
	}

	/**
	 * Cuts the key into four-character groups joined by '-', so "ABCDEFGH" becomes "ABCD-EFGH" and
	 * "" gives "". The length must be a multiple of four; otherwise the last substring call runs
	 * past the end and throws StringIndexOutOfBoundsException.
	 */
	public static String formatRecoveryKey(String recoveryKey) {
	    List<String> parts = new ArrayList<String>();
	    
	    for (int i=0; i<recoveryKey.length(); i+=4) {
	    	parts.add(recoveryKey.substring(i, i+4));
		}
	    
	    return TextUtils.join("-", parts.toArray());
	}		
	
	/**
	 * Reverses formatRecoveryKey for typed input: spaces and dashes are dropped and letters
	 * upper-cased, so "abcd-efgh" becomes "ABCDEFGH".
	 */
	public static String stripRecoveryKey(String recoveryKey) {
		return recoveryKey.replace(" ", "").replace("-","").toUpperCase();
	}

	public static String rpdnFromURL(String urlStr) {
		String hostname = null;
		try {
			URL url = new URL(urlStr);
			hostname = url.getHost();
		} catch (MalformedURLException e) {
		}
		if(hostname == null) {
			hostname = urlStr;
		}
			
		String[] split = hostname.split("\\.");
		return split[split.length - 2] + "." + split[split.length - 1];
	}
	
	public static String formatSymmetricKeyFromRecoveryKey(String recoveryKey) {
		return SecurityUtil.singleHashBRK(recoveryKey);
	}

	/**
	 * Builds four attribute cards in the order email, name, company, phone. User values are
	 * encrypted with SDK through encryptAttribute. Fixed type labels are encrypted with AMK
	 * through encryptAttributeDeterm, and those results serve as JSON keys. Only the email value
	 * comes from the caller; name, company and phone are empty strings before encryption.
	 */
	public static SimpleJSONArray createAttributeCards(String email,
			String repoHost, String uid, String SDK, String AMK) {

		String EMAIL = email;
		String FIRST_NAME = "";
		String LAST_NAME = "";
		String NAME = "";
		String COMPANY = "";
		String PHONE = "";
		String REPO_HOST = repoHost;
		String UID = uid;

		String CARD_TYPE_NAME = "name";
		String CARD_TYPE_EMAIL = "email";
		String CARD_TYPE_COMPANY = "company";
		String CARD_TYPE_PHONE = "phone";

		String ATTR_TYPE_FIRST_NAME = "first_name";
		String ATTR_TYPE_LAST_NAME = "last_name";
		String ATTR_TYPE_EMAIL = "email";
		String ATTR_TYPE_PHONE = "phone";

		String CLAIMS_TYPE_EMAIL = "email";
		String CLAIMS_ATTR_TYPE_WHO = "who";
		String CLAIMS_ATTR_TYPE_UID = "uid";

		String META_NAME = "name";
		
		String E_EMAIL = SecurityUtil.encryptAttribute(EMAIL, SDK);
		String E_FIRST_NAME = SecurityUtil.encryptAttribute(FIRST_NAME, SDK);
		String E_LAST_NAME = SecurityUtil.encryptAttribute(LAST_NAME, SDK);
		String E_NAME = SecurityUtil.encryptAttribute(NAME, SDK);
		String E_COMPANY = SecurityUtil.encryptAttribute(COMPANY, SDK);
		String E_PHONE = SecurityUtil.encryptAttribute(PHONE, SDK);
		String E_REPO_HOST = SecurityUtil.encryptAttribute(REPO_HOST, SDK);
		String E_UID = SecurityUtil.encryptAttribute(UID, SDK);
		
		String E_CARD_TYPE_NAME = SecurityUtil.encryptAttributeDeterm(CARD_TYPE_NAME, AMK);
		String E_CARD_TYPE_EMAIL = SecurityUtil.encryptAttributeDeterm(CARD_TYPE_EMAIL, AMK);
		String E_CARD_TYPE_COMPANY = SecurityUtil.encryptAttributeDeterm(CARD_TYPE_COMPANY, AMK);
		String E_CARD_TYPE_PHONE = SecurityUtil.encryptAttributeDeterm(CARD_TYPE_PHONE, AMK);
		
		String E_ATTR_TYPE_FIRST_NAME = SecurityUtil.encryptAttributeDeterm(ATTR_TYPE_FIRST_NAME, AMK);
		String E_ATTR_TYPE_LAST_NAME = SecurityUtil.encryptAttributeDeterm(ATTR_TYPE_LAST_NAME, AMK);
		String E_ATTR_TYPE_EMAIL = SecurityUtil.encryptAttributeDeterm(ATTR_TYPE_EMAIL, AMK);
		String E_ATTR_TYPE_PHONE = SecurityUtil.encryptAttributeDeterm(ATTR_TYPE_PHONE, AMK);
		
		String E_CLAIMS_TYPE_EMAIL = SecurityUtil.encryptAttributeDeterm(CLAIMS_TYPE_EMAIL, AMK);
		String E_CLAIMS_ATTR_TYPE_WHO = SecurityUtil.encryptAttributeDeterm(CLAIMS_ATTR_TYPE_WHO, AMK);
		String E_CLAIMS_ATTR_TYPE_UID = SecurityUtil.encryptAttributeDeterm(CLAIMS_ATTR_TYPE_UID, AMK);
		
		String E_META_NAME = SecurityUtil.encryptAttributeDeterm(META_NAME, AMK);
		
		// ARRAY OF ATTRIBUTE CARDS
		
		SimpleJSON attributeCardEmail = new SimpleJSON();
		SimpleJSON attributeCardName = new SimpleJSON();
		SimpleJSON attributeCardCompany = new SimpleJSON();
		SimpleJSON attributeCardPhone = new SimpleJSON();
		
		// EMAIL
		SimpleJSON emailAttributeData = new SimpleJSON();
		emailAttributeData.put(E_ATTR_TYPE_EMAIL, E_EMAIL);
		
		// Only the email card has claims: the encrypted repo host under the who label and the
		// encrypted uid under the uid label, nested under the email claims type.
		SimpleJSON claimsPayload = new SimpleJSON();
		claimsPayload.put(E_CLAIMS_ATTR_TYPE_WHO, E_REPO_HOST);
		claimsPayload.put(E_CLAIMS_ATTR_TYPE_UID, E_UID);
		
		SimpleJSON claims = new SimpleJSON();
		claims.put(E_CLAIMS_TYPE_EMAIL, claimsPayload);
		
		SimpleJSON emailMetaData = new SimpleJSON();
		emailMetaData.put(E_META_NAME, E_EMAIL);
		
		attributeCardEmail.put("attribute_data", emailAttributeData);
		attributeCardEmail.put("card_type",  E_CARD_TYPE_EMAIL);
		attributeCardEmail.put("claims", claims);
		attributeCardEmail.put("data_encrypted", true);
		// The email is also stored unencrypted here, the one plaintext value among the cards.
		attributeCardEmail.put("dec_email", email);
		// Each card's id is a key from generateRandom128SymKey, encrypted with AMK.
		attributeCardEmail.put("id", SecurityUtil.encryptAttributeDeterm(SecurityUtil.generateRandom128SymKey(), AMK));
		attributeCardEmail.put("is_default", true);
		attributeCardEmail.put("meta_data", emailMetaData);
		
		// NAME
		SimpleJSON nameAttributeData = new SimpleJSON();
		nameAttributeData.put(E_ATTR_TYPE_FIRST_NAME, E_FIRST_NAME);
		nameAttributeData.put(E_ATTR_TYPE_LAST_NAME, E_LAST_NAME);
		
		SimpleJSON nameMetaData = new SimpleJSON();
		nameMetaData.put(E_META_NAME, E_NAME);
		
		attributeCardName.put("attribute_data", nameAttributeData);
		attributeCardName.put("card_type",  E_CARD_TYPE_NAME);
		attributeCardName.put("data_encrypted", true);
		attributeCardName.put("id", SecurityUtil.encryptAttributeDeterm(SecurityUtil.generateRandom128SymKey(), AMK));
		attributeCardName.put("is_default", true);
		attributeCardName.put("meta_data", nameMetaData);
		
		// COMPANY
		SimpleJSON companyAttributeData = new SimpleJSON();			
		
		SimpleJSON companyMetaData = new SimpleJSON();
		companyMetaData.put(E_META_NAME, E_COMPANY);
		
		// The company card's attribute data stays an empty object; only its meta data carries the
		// encrypted company name.
		attributeCardCompany.put("attribute_data", companyAttributeData);
		attributeCardCompany.put("card_type",  E_CARD_TYPE_COMPANY);
		attributeCardCompany.put("data_encrypted", true);
		attributeCardCompany.put("id", SecurityUtil.encryptAttributeDeterm(SecurityUtil.generateRandom128SymKey(), AMK));
		attributeCardCompany.put("is_default", true);
		attributeCardCompany.put("meta_data", companyMetaData);
		
		// PHONE
		SimpleJSON phoneAttributeData = new SimpleJSON();
		phoneAttributeData.put(E_ATTR_TYPE_PHONE, E_PHONE);
		
		SimpleJSON phoneMetaData = new SimpleJSON();
		phoneMetaData.put(E_META_NAME, E_PHONE);
		
		attributeCardPhone.put("attribute_data", phoneAttributeData);
		attributeCardPhone.put("card_type",  E_CARD_TYPE_PHONE);
		attributeCardPhone.put("data_encrypted", true);
		attributeCardPhone.put("id", SecurityUtil.encryptAttributeDeterm(SecurityUtil.generateRandom128SymKey(), AMK));
		attributeCardPhone.put("is_default", true);
		attributeCardPhone.put("meta_data", phoneMetaData);
		
		// RETURN
		SimpleJSONArray result = new SimpleJSONArray();
		result.put(attributeCardEmail);
		result.put(attributeCardName);
		result.put(attributeCardCompany);
		result.put(attributeCardPhone);
		
		return result;
		
	}
	
}
