/*
 * Persists the current account's identifiers, hosts and flags in one private SharedPreferences
 * file, while key material (CMK, SDK, SALT, device agent key) goes through KeychainManager. A
 * static Properties table filled by loadOneIDConfig from app assets supplies endpoints, push keys
 * and the debug flag, so loadOneIDConfig must run before those getters, since environment starts
 * null. Several accounts are kept as a JSON map under USERS keyed by user GUID: saveCurrentUser
 * snapshots the current fields into it and copies keychain values to GUID-suffixed names, and
 * loadUser copies them back into the current slots. Each setter commits immediately.
 */
package com.elronor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserSettings implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(UserSettings.class);
	/**
	 * Shared by all instances and assigned only by loadOneIDConfig.
	 */
	public static java.util.Properties environment;
	
	private static final String PREF_FILE_NAME = "ONEID";	
	private static final int STORE_VERSION = 4;
	private static final String SETTINGS_VERSION="SETTINGS_VERSION";
	private static final String USERS="USERS";
	private static final String DEBUG="DEBUG";
	private static final String OVERRIDE_URL ="OVERRIDE_URL"; 
	private static final String NOTFIRSTLAUNCH = "NOTFIRSTLAUNCH";
	
	private static final String DEVICE_GUID = "DEVICE_GUID";
	private static final String UNAME = "UNAME";
	private static final String USER_GUID = "USER_GUID";
	private static final String REPOHOST = "REPOHOST";
	private static final String RTHOST = "RTHOST";
	private static final String REGISTERED = "REGISTERED";
	private static final String DEVICE_AGENT_GUID="DEVICE_AGENT_GUID";
	private static final String UA_APPLICATION_ID = "UA_APPLICATION_ID";
	private static final String UA_APPLICATION_SECRET = "UA_APPLICATION_SECRET";
	private static final String ONEID_ENDPOINT = "ONEID_ENDPOINT";
	private static final String KEYCHAIN_ENDPOINT = "KEYCHAIN_ENDPOINT";
	private static final String PAIRING_ENDPOINT = "PAIRING_ENDPOINT";
	private static final String BROWSER_DEVICE_GUID = "BROWSER_DEVICE_GUID";
	private static final String LASTEMAIL = "LASTEMAIL";
	private static final String LASTUSED = "LASTUSED";

	/**
	 * In-memory fallback for getRepoHost, shared by all instances and lost when the process ends;
	 * only setRepoHost assigns it.
	 */
	private static transient String repoHostDefault;
	/**
	 * Held only in this instance, never written to preferences, and starts true.
	 */
	private boolean isNoPIN = true;
	private Context context;
	
	public UserSettings(Context context) {
		this.context = context;
	}

	/**
	 * Each call gets a fresh handle on the same private file, so reads see whatever writer() has
	 * committed.
	 */
	private SharedPreferences reader() {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	private SharedPreferences.Editor writer() {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
	}
	
	/**
	 * parseBoolean gives true only for "true" in any case; a missing key gives false.
	 */
	public boolean isDebug(){
		return Boolean.parseBoolean(environment.getProperty(DEBUG));
	}
	
	public void setOverrideURL(String overrideURL){
		writer().putString(OVERRIDE_URL, overrideURL).commit();
	}
	public String getOverrideURL(){
		return reader().getString(OVERRIDE_URL, "https://account-dev.example");
	}

	public String getPushUAApplicationKey(){
		return environment.getProperty(UA_APPLICATION_ID);
	}
	public String getPushUAApplicationSecret(){
		return environment.getProperty(UA_APPLICATION_SECRET);
	}
	
	public String getOneIDEndpointURL(){
		return environment.getProperty(ONEID_ENDPOINT);
	}
	/**
	 * Reads the same key as getOneIDEndpointURL, so both return the same value.
	 */
	public String getRecoveryEndpointURL(){
		return environment.getProperty(ONEID_ENDPOINT);
	}
	public String getKeychainEndpointURL(){
		return environment.getProperty(KEYCHAIN_ENDPOINT);
	}
	public String getPairingEndpointURL(){
		return environment.getProperty(PAIRING_ENDPOINT);
	}
	
	public void setUserGUID(String userGUID){
		writer().putString(USER_GUID, userGUID).commit();
	}
	public String getUserGUID(){
		return reader().getString(USER_GUID, null);
	}
	
	public void setDeviceGUID(String deviceGUID){
		writer().putString(DEVICE_GUID, deviceGUID).commit();
	}
	public String getDeviceGUID(){
		return reader().getString(DEVICE_GUID,null);
	}

	public void setBrowserDeviceGUID(String browserDeviceGUID){
		writer().putString(BROWSER_DEVICE_GUID, browserDeviceGUID).commit();
	}
	public String getBrowserDeviceGUID(){
		return reader().getString(BROWSER_DEVICE_GUID,null);
	}

	public void setDeviceAgentGUID(String deviceAgentGUID){
		writer().putString(DEVICE_AGENT_GUID, deviceAgentGUID).commit();
	}	
	public String getDeviceAgentGUID(){
		return reader().getString(DEVICE_AGENT_GUID,null);
	}

	
	public void setUname(String uname){
		writer().putString(UNAME, uname).commit();
	}
	public String getUname(){
		return reader().getString(UNAME,null);
	}

	public void setLastUsed(String lastUsed){
		writer().putString(LASTUSED, lastUsed).commit();
	}
	public String getLastUsed(){
		return reader().getString(LASTUSED,null);
	}

	/**
	 * Updates the static fallback as well, so getRepoHost still returns this host after the stored
	 * value has been removed, as resetUser does.
	 */
	public void setRepoHost(String repoHost){
		repoHostDefault = repoHost;
		writer().putString(REPOHOST, repoHost).commit();
	}
	public String getRepoHost(){
		String repoHost = reader().getString(REPOHOST, null);
		if(repoHost == null)
			repoHost = repoHostDefault;
		
		return repoHost;
	}

	public void setRtHost(String rtHost){
		writer().putString(RTHOST, rtHost).commit();
	}
	public String getRtHost(){
		return reader().getString(RTHOST, null);
	}

	/**
	 * The CD flag is stored under the REGISTERED key.
	 */
	public void setCDEnabled(boolean enabled){
		writer().putBoolean(REGISTERED, enabled).commit();
	}

	public boolean isCDEnabled(){
		return reader().getBoolean(REGISTERED, false);
	}
	
	
	public void setFirstLaunch(){
		writer().putBoolean(NOTFIRSTLAUNCH, true).commit();
	}
	/**
	 * Inverted: true until setFirstLaunch has been called once.
	 */
	public boolean isFirstLaunch(){
		return !(reader().getBoolean(NOTFIRSTLAUNCH, false));
	}
	
	public void setLastEmail(String lastEmailStr){	
		writer().putString(LASTEMAIL, lastEmailStr).commit();
	}
	/**
	 * Defaults to an empty string, unlike the other string getters, which default to null.
	 */
	public String getLastEmail(){
		return reader().getString(LASTEMAIL, "");
	}
	
	public void setNoPIN(boolean isNoPINVal){
		isNoPIN = isNoPINVal;
	}
	public boolean isNoPIN(){
		return isNoPIN;
	}
	
	/**
	 * A missing or zero version counts as unset and is replaced by STORE_VERSION (4) and stored;
	 * synchronized so that first read-and-write is not interleaved on this instance.
	 */
	public synchronized int getSettingsVersion(){
		int version = reader().getInt(SETTINGS_VERSION, 0);
		if(version == 0){
			version = STORE_VERSION;
			writer().putInt(SETTINGS_VERSION, version).commit();
		}
		return version;
	}
	public void setSettingsVersion(int version){
		writer().putInt(SETTINGS_VERSION, version).commit();
	}
	
	/**
	 * Always the constant STORE_VERSION; nothing is read.
	 */
	public int getRemoteSettingsVersion(){
		return STORE_VERSION;
	}
	
	/**
	 * A missing USERS value, including after resetSavedUsers removes it, parses as an empty map.
	 * Each call returns a new copy, so changes must be written back under USERS.
	 */
	public SimpleJSON getUsers(){
		
		String usersJSON = reader().getString(USERS, "{}");
		return new SimpleJSON(usersJSON);
	}
	
	public String getCMK(){
		return KeychainManager.getValueAsString(context, "CMK");
	}
	public void setCMK(String CMK){
		KeychainManager.setValue(context, "CMK", CMK);
	}

	public void setSDK(String SDK){
		KeychainManager.setValue(context, "SDK", SDK);
	}
	public String getSDK(){
		return KeychainManager.getValueAsString(context, "SDK");
	}

	public void setSALT(String SALT){
		KeychainManager.setValue(context, "SALT", SALT);
	}
	public String getSALT(){
		return KeychainManager.getValueAsString(context, "SALT");
	}

	/**
	 * Null is skipped, leaving any stored key as it was.
	 */
	public void setDeviceAgentKey(String deviceAgentKey){
		if(deviceAgentKey!=null)
			KeychainManager.setValue(context, "DEVICE_AGENT_KEY", deviceAgentKey);
	}
	public String getDeviceAgentKey(){
		return KeychainManager.getValueAsString(context, "DEVICE_AGENT_KEY");
	}
	
	
	/**
	 * Builds one entry from the current preference values and puts it under the current user GUID,
	 * replacing any earlier entry for that GUID. Keychain values are copied to names formed as the
	 * base name, "-" and the GUID, for example "SDK-" plus the GUID.
	 */
	public void saveCurrentUser(){
		SimpleJSON usersMap = getUsers();
		
		SimpleJSON savedUser = new SimpleJSON();
		savedUser.put(DEVICE_AGENT_GUID, getDeviceAgentGUID());
		savedUser.put(DEVICE_GUID, getDeviceGUID());
		savedUser.put(USER_GUID, getUserGUID());
		savedUser.put(REPOHOST, getRepoHost());
		savedUser.put(RTHOST, getRtHost());
		savedUser.put(UNAME, getUname());
		savedUser.put(BROWSER_DEVICE_GUID, getBrowserDeviceGUID());
		savedUser.put(LASTUSED, getLastUsed());
		
		String GUID = getUserGUID();
		usersMap.put(GUID, savedUser);
		
		KeychainManager.setValue(context, "CMK-" + getUserGUID(), KeychainManager.getValueAsString(context, "CMK"));
		KeychainManager.setValue(context, "SDK-" + getUserGUID(), KeychainManager.getValueAsString(context, "SDK"));
		KeychainManager.setValue(context, "SALT-" + getUserGUID(), KeychainManager.getValueAsString(context, "SALT"));
		// The agent key is copied only when one is present.
		if(getDeviceAgentKey() != null)
			KeychainManager.setValue(context, "DEVICE_AGENT_KEY-" + getUserGUID(), KeychainManager.getValueAsString(context, "DEVICE_AGENT_KEY"));
		
		writer().putString(USERS, usersMap.toString()).commit();
		
	}
	
	/**
	 * Returns false when the GUID is not in the map. Keychain values are read first. If CMK, SDK
	 * or SALT is missing, the entry is dropped from USERS and the current preferences are left
	 * unchanged.
	 */
	private boolean loadUser(String userGUID, SimpleJSON users){
		
		boolean success = false;
		SimpleJSON savedUser = users.getJSONObject(userGUID);
		if(savedUser != null){
			String CMK = KeychainManager.getValueAsString(context, "CMK-"+ userGUID);
			String SDK = KeychainManager.getValueAsString(context, "SDK-"+ userGUID);
			String SALT = KeychainManager.getValueAsString(context, "SALT-"+ userGUID);
			
			if(CMK != null && SDK != null && SALT != null){
				setCMK(CMK);
				setSDK(SDK);
				setSALT(SALT);
				// A missing per-user agent key reads as null here, and setDeviceAgentKey skips
				// null.
				setDeviceAgentKey(KeychainManager.getValueAsString(context, "DEVICE_AGENT_KEY-"+ userGUID));
				setDeviceGUID(savedUser.getString(DEVICE_GUID));
				setUserGUID(savedUser.getString(USER_GUID));
				// setRepoHost also refreshes the static fallback.
				setRepoHost(savedUser.getString(REPOHOST));
				setRtHost(savedUser.getString(RTHOST));
				setDeviceAgentGUID(savedUser.getString(DEVICE_AGENT_GUID));
				setUname(savedUser.getString(UNAME));
				setBrowserDeviceGUID(savedUser.getString(BROWSER_DEVICE_GUID));
				setLastUsed(savedUser.getString(LASTUSED));
				
				success = true;
			}else{
				removeUser(userGUID);
			}
		}
		
		return success;
	}
	
	/**
	 * Parses USERS afresh on every call.
	 */
	public boolean loadUser(String userGUID){
		return loadUser(userGUID, getUsers());
	}
	
	/**
	 * Putting null through the editor removes each key, so the getters fall back to their
	 * defaults. The USERS map and the GUID-suffixed keychain copies are not touched here, so saved
	 * accounts can still be loaded; the current keychain slots are handled by resetDevice.
	 */
	public void resetUser(){
		writer()
			.putBoolean(REGISTERED, false)
			.putString(DEVICE_AGENT_GUID, null)
			.putString(DEVICE_GUID, null)
			.putString(USER_GUID, null)
			.putString(REPOHOST, null)
			.putString(RTHOST, null)
			.putString(UNAME, null)
			.putString(LASTUSED, null)
			.putString(BROWSER_DEVICE_GUID, null)
			.commit();		
		setCDEnabled(false);
		
		KeychainManager.resetDevice(context);
		
	}
	
	/**
	 * Removes only the USERS entry; the GUID-suffixed keychain values are not touched here.
	 */
	public void removeUser(String userGuid){
		SimpleJSON usersMap = getUsers();
		usersMap.remove(userGuid);
		writer().putString(USERS, usersMap.toString()).commit();
	}
	/**
	 * Removing USERS makes getUsers return an empty map; keychain entries are cleared through
	 * resetAll.
	 */
	public void resetSavedUsers(){
		writer()
			.putString(USERS, null)
			.putBoolean(REGISTERED, false)
			.commit();
		
		KeychainManager.resetAll(context);
	}
	
	/**
	 * Per-key counter stored under "SEQ::" plus the key. The first call returns 1; at
	 * Integer.MAX_VALUE it wraps to 0, so the call after that returns 1 again. Synchronized so
	 * read, increment and write do not interleave for calls on this instance.
	 */
	public synchronized int updateSequence(String key){
		int value = reader().getInt("SEQ::" + key, 0);
		if(value == Integer.MAX_VALUE){
			value = 0;
		}else{
			value++;
		}
		
		writer().putInt("SEQ::" + key, value).commit();
		
		return value;

	}
	
	/**
	 * Both files load into one Properties, so a key in app-local.properties overrides the same key
	 * from app.properties. A missing file is only logged; if both fail, environment becomes an
	 * empty table, not null.
	 */
	public void loadOneIDConfig() {
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		
		Properties properties = new Properties();

		try {
			try (InputStream inputStream = assetManager.open("app.properties")) {
				properties.load(inputStream);
			}
			logger.debug("The properties are now loaded");
		} catch (IOException e) {
			logger.debug("No app.properties found or failed to load.");
		}

		try {
			try (InputStream inputStream = assetManager.open("app-local.properties")) {
				properties.load(inputStream);
			}
			logger.debug("The properties are now loaded");
		} catch (IOException e) {
			logger.debug("No app-local.properties found or failed to load.");
		}
		environment = properties;
	}
	
	/**
	 * For each saved user, takes that user's entry in userNameMap and formats it with the SDK
	 * stored under "SDK-" plus the GUID. The map is written back once, after the loop.
	 */
	public void updateUserNames(SimpleJSON userNameMap){
		SimpleJSON users = getUsers();
		if(users != null){
			Iterator<String> keysIterator = users.keys();
			while(keysIterator.hasNext()){
				String GUID = keysIterator.next();
				String encryptedName = userNameMap.getString(GUID);
				SimpleJSON settings = users.getJSONObject(GUID);
				String SDK = KeychainManager.getValueAsString(context, "SDK-" + GUID);
				String userName = OIDUtil.formatEncryptedUsername(encryptedName, SDK);
				// UNAME is replaced when the map has no name for the GUID or when formatting
				// changed it; if formatting returns the input unchanged, the entry is left as it
				// was.
				if(encryptedName == null || !encryptedName.equals(userName)){
					settings.put(UNAME, userName);
					users.put(GUID, settings);
				}
			}
			
			writer().putString(USERS, users.toString()).commit();
			
		}
	}
	
	/**
	 * Collects REPOHOST from every saved user; the HashSet merges duplicates, so two users on one
	 * host give one entry.
	 */
	public Set<String> getRepoList(){
		Set<String> result = new HashSet<String>();
		SimpleJSON users = getUsers();
		
		Iterator<String> keysIterator = users.keys();
		while(keysIterator.hasNext()){
			String GUID = keysIterator.next();
			result.add(users.getJSONObject(GUID).getString(REPOHOST));
		}
		
		return result;
		
	}
	
}
