/*
 * Declares the native entry points behind OpenSSL. The JVM binds each one to a native function
 * named from this package, class and method, so renaming any of them breaks the link. Nothing here
 * loads libraries, so these methods only work after OpenSSL's static block has run. The class is
 * package-private, which leaves OpenSSL as the public route in.
 */
package com.elronor.openssl;

class OpenSSLJNI {
    /**
     * digest is the raw native address taken from SWIGTYPE_p_EVP_MD.getCPtr, or 0 for none.
     */
    public final static native int PKCS5_PBKDF2_HMAC(String pass, int passlen, byte[] salt, int saltlen, int iter, long digest, int keylen, byte[] out);
    /**
     * Returns a raw address, which OpenSSL.EVP_sha256 wraps.
     */
    public final static native long EVP_sha256();
    public final static native int AES_CBC_ENCRYPT(String plaintext, int len, byte[] key, int keylen, byte[] out, int[] outlen);
    public final static native int AES_CBC_DETERM_ENCRYPT(String plaintext, int len, byte[] key, int keylen, byte[] out, int[] outlen);
    public final static native int AES_CBC_DECRYPT(byte[] ciphertext, int len, byte[] key, int keylen, byte[] out, int[] outlen);
    /**
     * ECKey arrives as a Java object rather than an address, unlike the digest parameter above.
     */
    public final static native int ECC_CREATE_CURVE(int nid_curve, ECKey outECKey);
    public final static native int ECC_GENERATE_KEYPAIR(ECKey ecKey);
    public final static native int ECC_SECRET_KEY(ECKey ecKey, byte[] outBuf);
    public final static native int ECC_PUBLIC_KEY(ECKey ecKey, byte[] outBuf);
    public final static native int ECC_SET_PUBLIC_KEY(ECKey ecKey, byte[] publicKey, int pubLen);
    public final static native int ECC_SET_SECRET_KEY(ECKey ecKey, byte[] secretKey, int secLen);
    public final static native int ECC_SIGN_ENCRYPTED(ECKey ecKey, byte[] buf, int bufLen, byte[] outBuf);
    public final static native int ECC_VERIFY_SIGNATURE(int nid_curve, byte[] signature, int sigLen, byte[] publicKey, int pubLen, byte[] message, int messageLen);
    public final static native int ECC_GENERATE_PUBLIC_KEY(ECKey ecKey);
    public final static native int SHA_256(byte[] message, int messageLen, byte[] outBuf);
    public final static native int HMAC_SHA_256(byte[] key, int keyLen, byte[] message, int messageLen, byte[] outBuf);
    public final static native int ECC_PASSWORD_TO_KEYPAIR(ECKey ecKey, byte[] password, int passwordLen, byte[] salt, int saltLen);
    public final static native int ECC_INVERT_WITH_SECRET_KEY(ECKey ecKey);
    public final static native int ECC_COMPUTE_SHARED_KEY(ECKey ecKey, byte[] publicKey, byte[] outBuf);
    public final static native int KDF_CREATE_KEY(byte[] masterKey, int masterKeyLen, String label, int labelLen,
                                       String resource, int resourceLen, int keyLen, byte[] out);
    
}
