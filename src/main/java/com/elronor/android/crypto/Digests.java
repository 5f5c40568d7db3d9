/*
 * Thin wrappers that allocate a 32-byte buffer and let the native OpenSSL binding fill it with a
 * SHA-256 or HMAC-SHA-256 digest. The double variant feeds the first MAC back in as the message.
 */
package com.elronor.android.crypto;

import com.elronor.openssl.OpenSSL;

/**
 * @class Digests
 * @brief This provides the sha256 and HMAC_SHA_256 digest methods.
 */
public class Digests {

	private static final int SIZEOF256 = 32;

	public static byte[] HMAC_SHA_256(byte [] key, byte [] toDigest){

		byte [] retval = new byte[SIZEOF256];
		OpenSSL.HMAC_SHA_256(key, key.length, toDigest, toDigest.length, retval);
		return retval;
	}

	public static byte[] SHA_256(byte [] toDigest){

		byte [] retval = new byte[SIZEOF256];
		OpenSSL.SHA_256(toDigest, toDigest.length, retval);
		return retval;
	}

	public static byte [] DOUBLE_HMAC_SHA256(byte[] sharedKey, byte[] message){

		byte [] innerMac = HMAC_SHA_256(sharedKey, message);
		// The second pass MACs the 32-byte inner result under the same key, so the output is also
		// 32 bytes.
		byte [] doubleMAC = HMAC_SHA_256(sharedKey, innerMac);

		return doubleMAC;
	}

}
