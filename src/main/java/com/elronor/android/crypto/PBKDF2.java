package com.elronor.android.crypto;

import com.elronor.openssl.OpenSSL;

/**
 * @class PBKDF2
 * @brief This runs the PBKDF2 function with HMAC-SHA256 and allows the user to specify the number
 * of iterations. It produces a 16-byte key.
 */
public class PBKDF2 {

	private static final int AES_KEY_SIZE = 16;

	public static byte[] doPbkdf2(String password, byte [] salt, int numIterations){
		
		byte [] aesKey = new byte[AES_KEY_SIZE];
		// Output is fixed at 16 bytes; a null salt throws at salt.length before the native call.
		OpenSSL.PKCS5_PBKDF2_HMAC(password, password.getBytes().length, salt, salt.length, numIterations, OpenSSL.EVP_sha256(), AES_KEY_SIZE, aesKey);
	    
		return aesKey;
		
	}
	
}
