/*
 * Builds and checks compact ES256 JSON Web Tokens. createToken URL-safe-Base64-encodes the header
 * and claims, signs "header.claims" with the held EC key, and appends the encoded signature. The
 * static verifyToken splits a token and checks that signature against a P-256 public key.
 */
package com.elronor.android.crypto;

import com.elronor.android.util.Base64;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

import org.apache.log4j.Logger;

/**
 * @class JSONWebToken
 * @brief This JSONWebToken class is to encapsulate JSON web tokens and implement
 * their signing/validation.
 */
public class JSONWebToken {
	
	private static final Logger logger = Logger.getLogger(JSONWebToken.class);

	private SimpleJSON claimDictionary = new SimpleJSON();

	private SimpleJSON headerDictionary = new SimpleJSON();
	private ECKey ecKey;

	public JSONWebToken(ECKey ecKey) {
		this.ecKey = ecKey;
		this.headerDictionary.put("alg", "ES256");
	}
	public JSONWebToken() {
		this(ECKey.createECKey(ECKey.NID_X9_62_prime256v1));
	}

	public void setClaims(SimpleJSON claims) {
		this.claimDictionary = claims;
	}

	public String createToken () {

		String header = Base64.encodeURL(this.headerDictionary.toString().getBytes());
		String claims = Base64.encodeURL(this.claimDictionary.toString().getBytes());

		String payload = ""+ header + "." + claims;
		byte[] signature = ECC.createECSignature (ecKey, payload.getBytes());

		String jwt = "" + header + "." + claims + "." + Base64.encodeURL(signature);
		return jwt;
	}

	public static boolean verifyToken (String jwt, String publicKey) {

		String [] parts = jwt.split("\\.");
		// String.split drops trailing empty strings, so "a.b." yields two parts and fails here
		// before any verification runs.
		if (parts.length != 3) {
			logger.error("Incorrect # of segments parsing JWT");
			return false;
		}
		String header = parts[0];
		String claims = parts[1];
		String signature = parts[2];

		String payload = "" + header + "." + claims;
		
		ECKey ecKey = new ECKey();

		// The signature segment is decoded as URL-safe Base64, but the public key is decoded as
		// standard Base64.
		boolean valid = ECC.verifyECSignature (ecKey, Base64.decodeURL(signature), Base64.decode(publicKey), payload.getBytes());
		return valid;
	}
}
