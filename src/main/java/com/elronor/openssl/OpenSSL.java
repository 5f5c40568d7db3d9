/*
 * Forwards each call unchanged to the same-named native method in OpenSSLJNI and returns its int
 * status. Results are written into caller-supplied arrays such as out, outBuf or outlen. Only the
 * digest methods convert between SWIGTYPE_p_EVP_MD wrappers and raw native addresses. Nothing on
 * the Java side checks array lengths, so each length argument must match its array.
 */
package com.elronor.openssl;

public class OpenSSL {
    /**
     * Runs once when the class is first used, loading the libraries before any native call; a
     * missing library throws UnsatisfiedLinkError, and later uses of the class fail with
     * NoClassDefFoundError.
     */
    static
    {
        System.loadLibrary("crypto-ndk");
        System.loadLibrary("ssl-ndk");
        System.loadLibrary("openssl-ext");
    }
  
    public static int PKCS5_PBKDF2_HMAC(String pass, int passlen, byte[] salt, int saltlen, int iter, SWIGTYPE_p_EVP_MD digest, int keylen, byte[] out) {
        // A null digest passes address 0.
        return OpenSSLJNI.PKCS5_PBKDF2_HMAC(pass, passlen, salt, saltlen, iter, SWIGTYPE_p_EVP_MD.getCPtr(digest), keylen, out);
    }
  
    public static SWIGTYPE_p_EVP_MD EVP_sha256() {
        long cPtr = OpenSSLJNI.EVP_sha256();
        // Address 0 maps to null; the wrapper only holds the address and frees nothing.
        return (cPtr == 0) ? null : new SWIGTYPE_p_EVP_MD(cPtr, false);
    }
    public static int AES_CBC_ENCRYPT(String plaintext, int len, byte[] key, int keylen, byte[] out, int[] outlen) {
        // outlen is an array so the native call can hand a length back to the caller.
        return OpenSSLJNI.AES_CBC_ENCRYPT(plaintext, len, key, keylen, out, outlen);
    }

    public static int AES_CBC_DETERM_ENCRYPT(String plaintext, int len, byte[] key, int keylen, byte[] out, int[] outlen) {
        return OpenSSLJNI.AES_CBC_DETERM_ENCRYPT(plaintext, len, key, keylen, out, outlen);
    }
    
    public static int AES_CBC_DECRYPT(byte[] ciphertext, int len, byte[] key, int keylen, byte[] out, int[] outlen) {
        return OpenSSLJNI.AES_CBC_DECRYPT(ciphertext, len, key, keylen, out, outlen);
    }
    
    /**
     * ECKey's no-argument constructor calls this with itself and the prime256v1 id.
     */
    public static int ECC_CREATE_CURVE(int nid_curve, ECKey outECKey) {
        return OpenSSLJNI.ECC_CREATE_CURVE(nid_curve, outECKey);
    }

    public static int ECC_GENERATE_KEYPAIR(ECKey ecKey) {
        return OpenSSLJNI.ECC_GENERATE_KEYPAIR(ecKey);
    }

    public static int ECC_SECRET_KEY(ECKey ecKey, byte[] outBuf) {
        return OpenSSLJNI.ECC_SECRET_KEY(ecKey, outBuf);
    }

    public static int ECC_PUBLIC_KEY(ECKey ecKey, byte[] outBuf) {
        return OpenSSLJNI.ECC_PUBLIC_KEY(ecKey, outBuf);
    }

    public static int ECC_SET_PUBLIC_KEY(ECKey ecKey, byte[] publicKey, int pubLen) {
        return OpenSSLJNI.ECC_SET_PUBLIC_KEY(ecKey, publicKey, pubLen);
    }

    public static int ECC_SET_SECRET_KEY(ECKey ecKey, byte[] secretKey, int secLen) {
        return OpenSSLJNI.ECC_SET_SECRET_KEY(ecKey, secretKey, secLen);
    }

    public static int ECC_SIGN_ENCRYPTED(ECKey ecKey, byte[] buf, int bufLen, byte[] outBuf) {
        return OpenSSLJNI.ECC_SIGN_ENCRYPTED(ecKey, buf, bufLen, outBuf);
    }

    /**
     * Takes a curve id and raw public key bytes rather than an ECKey.
     */
    public static int ECC_VERIFY_SIGNATURE(int nid_curve, byte[] signature, int sigLen, byte[] publicKey, int pubLen, byte[] message, int messageLen) {
        return OpenSSLJNI.ECC_VERIFY_SIGNATURE(nid_curve, signature, sigLen, publicKey, pubLen, message, messageLen);
    }

    public static int ECC_GENERATE_PUBLIC_KEY(ECKey ecKey) {
        return OpenSSLJNI.ECC_GENERATE_PUBLIC_KEY(ecKey);
    }

    public static int SHA_256(byte[] message, int messageLen, byte[] outBuf) {
        return OpenSSLJNI.SHA_256(message, messageLen, outBuf);
    }

    public static int HMAC_SHA_256(byte[] key, int keyLen, byte[] message, int messageLen, byte[] outBuf) {
        return OpenSSLJNI.HMAC_SHA_256(key, keyLen, message, messageLen, outBuf);
    }
    
    /**
     * password is passed as bytes with its length, unlike the String pass of PKCS5_PBKDF2_HMAC.
     */
    public static int ECC_PASSWORD_TO_KEYPAIR(ECKey ecKey, byte[] password, int passwordLen, byte[] salt, int saltLen) {
        return OpenSSLJNI.ECC_PASSWORD_TO_KEYPAIR(ecKey, password, passwordLen, salt, saltLen);
    }

    public static int ECC_INVERT_WITH_SECRET_KEY(ECKey ecKey) {
        return OpenSSLJNI.ECC_INVERT_WITH_SECRET_KEY(ecKey);
    }

    public static int ECC_COMPUTE_SHARED_KEY(ECKey ecKey, byte[] publicKey, byte[] outBuf) {
        return OpenSSLJNI.ECC_COMPUTE_SHARED_KEY(ecKey, publicKey, outBuf);
    }

    /**
     * Both strings travel with explicit lengths, as does masterKey.
     */
    public static int KDF_CREATE_KEY(byte[] masterKey, int masterKeyLen, String label, int labelLen, String resource, int resourceLen, int keyLen, byte[] out) {
        return OpenSSLJNI.KDF_CREATE_KEY(masterKey, masterKeyLen, label, labelLen, resource, resourceLen, keyLen, out);
    }
}
