package com.elronor.android.crypto;

import com.elronor.android.util.Base64;
import com.elronor.openssl.ECKey;
import com.elronor.openssl.OpenSSL;

/**
 * @class ECC
 * @brief This is an ECC wrapper class.
 * It provides methods for encrypted/decrypted keys, sign/verify, etc.
 */
public class ECC {

	/**
	 * This is to generate a random keypair
	 * @param eckey
	 */
	static public void generateECKeyPair (ECKey eckey){

		OpenSSL.ECC_GENERATE_KEYPAIR(eckey);

	}

	/**
	 * This is to set the secret key of an ECKey instance
	 * @param eckey
	 * @param secretExponent
	 */
	static public void setECSecretKey (ECKey eckey, byte [] secretExponent){

		byte[] buffer;
		int bufferSize = eckey.ECC_SECRET_KEY_SIZE;
		int eff_size = eckey.ECC_SECRET_KEY_SIZE;

		buffer = new byte[bufferSize];
		// Shorter exponents are padded with leading zero bytes. With a 32-byte key size, a 30-byte
		// exponent is copied to offset 2; a longer one keeps its last 32 bytes.
		eff_size = bufferSize-Math.min(bufferSize, secretExponent.length);
		//right adjust in buffer
		int length = secretExponent.length > eckey.ECC_SECRET_KEY_SIZE ? eckey.ECC_SECRET_KEY_SIZE : secretExponent.length;
		System.arraycopy(secretExponent, secretExponent.length - length, buffer, eff_size, length);

		OpenSSL.ECC_SET_SECRET_KEY(eckey, buffer, buffer.length);
	}

	/**
	 * This is to set the public key for an instance of ECKey
	 * @param eckey
	 * @param publicKey
	 */
	static public void setECPublicKey (ECKey eckey, byte[] publicKey){

		int bufferSize = eckey.ECC_PUBLIC_KEY_SIZE;
		byte[] buffer = new byte[bufferSize];

		// longer keys are truncated
		int length = publicKey.length > eckey.ECC_PUBLIC_KEY_SIZE ? eckey.ECC_PUBLIC_KEY_SIZE : publicKey.length;
		// Shorter keys are zero-filled at the end, whereas the secret key is padded at the front.
		System.arraycopy(publicKey, 0, buffer, 0, length);

		OpenSSL.ECC_SET_PUBLIC_KEY(eckey, buffer, buffer.length);
	}

	/**
	 * This method returns the secret key of this instance of {@link ECKey} - byte[](32 bytes)
	 * Note: The secret key can be used for encryption, shared key computation, decryption, etc.
	 * @param eckey
	 * @return
	 */
	static public byte [] getECSecretKey(ECKey eckey){

		byte [] buffer = new byte[eckey.ECC_SECRET_KEY_SIZE];
		OpenSSL.ECC_SECRET_KEY(eckey, buffer);
		return buffer;
	}

	/**
	 * This method returns the public key of this {@link ECKey}.
	 * @param eckey
	 * @return
	 */
	static public byte [] getECPublicKey(ECKey eckey){

		byte [] buffer = new byte[eckey.ECC_PUBLIC_KEY_SIZE];

		OpenSSL.ECC_PUBLIC_KEY(eckey, buffer);
		return buffer;
	}

	/**
	 * This method creates a signature for the message using the key.
	 * @param eckey	 {@link ECKey} - key
	 * @param message - Message to create the signature
	 * @return
	 */
	static public byte[] createECSignature(ECKey eckey, byte[] message){
		// The whole SIGNATURE_SIZE buffer is returned, however many bytes the native call writes.
		byte[] signature = new byte[eckey.ECC_SIGNATURE_SIZE];
		OpenSSL.ECC_SIGN_ENCRYPTED(eckey, message, message.length, signature);
		return signature;
	}

	/**
	 * This method verifies the signature using the given public key and the message that was
	 * used to create the signature.
	 * @param eckey  {@link ECKey} - key
	 * @param signature
	 * @param publicKey
	 * @param message
	 * @return
	 */
	static public boolean verifyECSignature (ECKey eckey, byte[] signature, byte[] publicKey, byte[] message){
		final int nid = ECKey.NID_X9_62_prime256v1;

		final int rc = OpenSSL.ECC_VERIFY_SIGNATURE( nid, signature, signature.length, publicKey,publicKey.length , message, message.length );

		// Only a return code of exactly 1 is valid; any other value yields false.
		boolean status = rc == 1;
		return status;
	}


	/**
	 * The secret key is used to compute the shared key.
	 * @param privateKey
	 * @param oppositePublicKey
	 * @return
	 */
	static public byte[] computeSharedKey(ECKey privateKey, byte [] oppositePublicKey){

		// The shared key buffer takes the public key's size, not the secret key's.
		byte [] sharedKey = new byte[privateKey.ECC_PUBLIC_KEY_SIZE];
		OpenSSL.ECC_COMPUTE_SHARED_KEY(privateKey , oppositePublicKey, sharedKey);
		return sharedKey;
	}

	/**
	 * Populates the key with a random secret key and its public key.
	 * @param eckey
	 */
	static public void generateKeypair(ECKey eckey){

		// The secret is set first from random Base64-decoded key material, and the public key is
		// generated afterwards on the same ECKey.
		setECSecretKey(eckey, Base64.decode(SecurityUtil.generateRandom256SymKey()));
		generatePublicKey(eckey);
	}

	/**
	 * This method will generate a public key for instance of eckey
	 * @param eckey
	 * @return
	 */
	static public byte[] generatePublicKey(ECKey eckey){

		// The native call updates eckey in place; the public key is then read back from it.
		OpenSSL.ECC_GENERATE_PUBLIC_KEY(eckey);
		return getECPublicKey(eckey);

	}
	/**
	 * This method inverts the key with its secret key
	 * @param eckey
	 */
	static public void decryptPIN(ECKey eckey) {

		OpenSSL.ECC_INVERT_WITH_SECRET_KEY(eckey);
	}

	/**
	 * This method derives a keypair from the given password
	 * @param password
	 * @return
	 */
	static public ECKey encryptPIN(String password){
		// The salt is null, which the two-argument form sends with length 0.
		return ECC.encryptPIN(password, null);
	}

	/**
	 * This method derives a keypair from the given password and salt
	 * @param password
	 * @param salt
	 * @return
	 */
	static public ECKey encryptPIN(String password, byte [] salt){
		ECKey eckey = new ECKey();
		// The password is encoded with the platform default charset, so the same PIN must encode
		// the same way to derive the same keypair.
		OpenSSL.ECC_PASSWORD_TO_KEYPAIR( eckey, (password.getBytes()), (password.getBytes()).length, salt, (salt==null ? 0 : salt.length));

		return eckey;
	}


}
