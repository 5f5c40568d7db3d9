/*
 * Thin wrapper over the platform android.util.Base64 codec with fixed flags: every call passes
 * NO_WRAP, so encoded text has no line breaks, and the URL variants add URL_SAFE, which uses '-'
 * and '_' in place of '+' and '/'.
 */
package com.elronor.android.util;

public class Base64 {
	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String string) {
		return android.util.Base64.decode(string, android.util.Base64.NO_WRAP);
	}
	
	public static String encodeURL(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
	}

	public static byte[] decodeURL(String string) {
		return android.util.Base64.decode(string, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
	}
	
	
	/**
	 * Converts a standard Base-64 String into a url safe Base-64 encoded String
	 */
	public static String convertToURLSafe(String base64){
		// Decodes to bytes and re-encodes them, so for example "a+b/" comes back as "a-b_"; any
		// padding is kept.
		return Base64.encodeURL(Base64.decode(base64));
	}
	
	/**
	 * Check if String only contains letters, digits and =
	 */
	private static boolean isBase64(String s){
		StringBuilder sb = new StringBuilder(s);
		for(int i =0; i < sb.length(); i++){
			char c = sb.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '='){
				return false;
			}
		}
		
		return true;
	}
}
