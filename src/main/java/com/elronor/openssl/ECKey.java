package com.elronor.openssl;

public class ECKey {
    public final int ECC_PUBLIC_KEY_SIZE = 64;        /* Raw 64-byte public key */
    public final int ECC_SECRET_KEY_SIZE = 32;         /* Raw 32-byte private key */
    public final int ECC_SIGNATURE_SIZE = 64;          /* Signatures are always 64-byte */
    /**
     * NID_X9_62_prime256v1 is the only curve createECKey accepts.
     */
    public final int ECC_CURVE = NID_X9_62_prime256v1; /* All keys are on the prime256v1 curve */
    public final String ECC_ALGORITHM = "ES256"; /* JSON Web Crypto algorithm identifier */
    public static final int NID_X9_62_prime256v1 = 415;

    /**
     * Native handle; 0 means no native key.
     */
    private long swigCPtr;

    /**
     * Default constructor which uses the prime256v1 curve.
     * Use this type of object only to pass into OpenSSL functions
     * as pointers to native
     */
    public ECKey() {
        // Starts at 0 so isNull stays true unless the native call supplies a handle.
        this.swigCPtr = 0;
        OpenSSL.ECC_CREATE_CURVE(NID_X9_62_prime256v1, this);
    }

    /**
     * cMemoryOwn is ignored. Nothing here tracks ownership or frees the handle.
     */
    protected ECKey(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
    }
  
    /**
     * Maps null to 0 so native code sees a null pointer.
     */
    public static long getCPtr(ECKey obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
  
    public boolean isNull() {
        return (this.swigCPtr == 0);
    }
  
  
    /**
     * Any other curve throws IllegalArgumentException before native code runs.
     */
    public static ECKey createECKey(int nid_curve) {
        if (NID_X9_62_prime256v1 != nid_curve) {
            throw new IllegalArgumentException("EC curve not supported");
        }
        return new ECKey();
    }
}
