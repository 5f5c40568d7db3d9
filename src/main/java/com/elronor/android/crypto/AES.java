package com.elronor.android.crypto;

import com.elronor.openssl.OpenSSL;

import java.security.SecureRandom;

/**
 * @class AES
 * @brief This is an AES wrapper class.
 * It provides encrypt/decrypt methods. (This includes both randomized and deterministic)
 */
public class AES {

	private static SecureRandom secureRandom = new SecureRandom();
	private final static int AES_BLOCK_SIZE = 16;

	public static byte[] encryptAES(String content, byte[] secretKey){

		int numInputBytes = content.getBytes().length;
		// Rounds up to a multiple of the blocksize, with one extra block of room
		int encryptedSize_int = numInputBytes + (AES_BLOCK_SIZE * 2) - (numInputBytes % AES_BLOCK_SIZE);
		// Example: 20 input bytes give 20 + 32 - 4 = 48; 16 bytes give 16 + 32 - 0 = 48, so there
		// is always at least one full spare block.
		byte [] encryptedBuffer = new byte[encryptedSize_int];

		// Pass in the actual size of the buffer, and the below method will return the true output size;
		int [] encryptedSize = {encryptedSize_int};

		// Randomize the buffer
		secureRandom.nextBytes(encryptedBuffer);

		OpenSSL.AES_CBC_ENCRYPT(content, numInputBytes, secretKey, secretKey.length, encryptedBuffer, encryptedSize);
		// Only the length the native call reported is kept; the random fill past it is dropped.
		byte [] output = new byte[encryptedSize[0]];
		System.arraycopy(encryptedBuffer, 0, output, 0, encryptedSize[0]);

		return output;
	}

	public static byte[] encryptDetermAES(String content, byte[] secretKey){

		int numInputBytes = content.getBytes().length;
		// Rounds up to a multiple of the blocksize, with one extra block of room
		int encryptedSize_int = numInputBytes + (AES_BLOCK_SIZE * 2) - (numInputBytes % AES_BLOCK_SIZE);
		// Same sizing as encryptAES, but unlike there the buffer is not pre-filled with random
		// bytes.
		byte [] encryptedBuffer = new byte[encryptedSize_int];

		// Pass in the actual size of the buffer, and the below method will return the true output size;
		int [] encryptedSize = {encryptedSize_int};
		OpenSSL.AES_CBC_DETERM_ENCRYPT(content, numInputBytes, secretKey, secretKey.length, encryptedBuffer, encryptedSize);
		byte [] output = new byte[encryptedSize[0]];
		System.arraycopy(encryptedBuffer, 0, output, 0, encryptedSize[0]);

		return output;
	}

	public static String decryptAES(byte[] encrypted, byte[] secretKey){

		int decryptedSize_int = encrypted.length;
		// Sized to the ciphertext length; the native call reports the real plaintext length
		// through decryptedSize.
		byte [] decryptedBuffer = new byte[decryptedSize_int];

		// Pass in the actual size of the buffer, and the below method will return the true output size;
		int [] decryptedSize = {decryptedSize_int};

		OpenSSL.AES_CBC_DECRYPT(encrypted, encrypted.length, secretKey, secretKey.length, decryptedBuffer, decryptedSize);
		byte [] output = new byte[decryptedSize[0]];
		System.arraycopy(decryptedBuffer, 0, output, 0, decryptedSize[0]);

		// Decoded with the platform default charset, the same one used by getBytes() on the
		// encrypt side.
		return (new String(output));
	}
}
