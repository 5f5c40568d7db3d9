/*
 * Stores string values in one private SharedPreferences file named by KEYCHAIN. Every static
 * method opens that file through keychain(context), and each write commits synchronously before it
 * returns.
 */
package com.elronor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key storage of the app: the current user's CMK, SDK, SALT and DEVICE_AGENT_KEY, and the saved
 * users' copies of them, in the app's private preferences.
 */
public class KeychainManager {
	private static final String KEYCHAIN = "KEYCHAIN";
	/**
	 * The names that resetDevice removes; other entries, such as the saved users' copies, survive
	 * it.
	 */
	private static final String[] DEVICE_KEYS = { "CMK", "SDK", "SALT", "DEVICE_AGENT_KEY" };

	private static SharedPreferences keychain(Context context) {
		return context.getSharedPreferences(KEYCHAIN, Context.MODE_PRIVATE);
	}

	public static String getValueAsString(Context context, String name) {
		// Null when the name was never set or has been removed.
		return keychain(context).getString(name, null);
	}

	public static void setValue(Context context, String name, String value) {
		keychain(context).edit().putString(name, value).commit();
	}

	/** Forgets the current user's keys; the saved users' copies stay. */
	public static void resetDevice(Context context) {
		SharedPreferences.Editor editor = keychain(context).edit();
		for (String name : DEVICE_KEYS) {
			editor.remove(name);
		}
		editor.commit();
	}

	public static void resetAll(Context context) {
		// Clears every entry, the saved users' copies included.
		keychain(context).edit().clear().commit();
	}
}
