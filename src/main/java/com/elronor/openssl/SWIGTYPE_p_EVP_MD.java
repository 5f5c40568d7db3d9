/*
 * Holds a native address as a long for OpenSSL's digest calls; getCPtr maps a null wrapper to 0.
 */
package com.elronor.openssl;

public class SWIGTYPE_p_EVP_MD {
  private long swigCPtr;

  protected SWIGTYPE_p_EVP_MD(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_EVP_MD() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_EVP_MD obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
