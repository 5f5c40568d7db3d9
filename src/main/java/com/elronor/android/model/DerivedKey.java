package com.elronor.android.model;

public class DerivedKey {
	  /* Special keys:
     * device's control data signing key pair
     */
	public static final String CDS = "asymm-CDS";  

    /* Special keys:
     * device's container record access credentials key
     */
	public static final String CRK = "symm-CRK";   

    /* Special keys:
     * RPCN-specific (derived from the device's auth data) control information signature key pair: This signature is used in all interactions with the server
     */
	public static String getCIS(String RPCN) {
		return "asymm-CIS--" + RPCN;   
	}
}
