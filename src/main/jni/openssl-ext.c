/*
 * openssl-ext.c - JNI natives for com.elronor.openssl.OpenSSLJNI on OpenSSL 3:
 * AES-128-CBC, P-256 (prime256v1) keys, ECDSA, ECDH, SHA-256, HMAC-SHA256, PBKDF2 and a KDF.
 * Every call returns 1 on success and 0 on failure.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <stdint.h>
#include <string.h>
#include <limits.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/obj_mac.h>
#include <openssl/sha.h>
#include "com_elronor_openssl_OpenSSLJNI.h"

#define SEC_SIZE 32
#define PUB_SIZE 64
#define SIG_SIZE 64

/* Copy of the first len bytes of a Java array; a null array is allowed when len is 0. */
static unsigned char *jbytes(JNIEnv *env, jbyteArray a, jint len)
{
    unsigned char *p;

    if (len < 0 || (a == NULL && len > 0) || (a != NULL && (*env)->GetArrayLength(env, a) < len))
        return NULL;
    p = OPENSSL_malloc(len > 0 ? len : 1);
    if (p != NULL && len > 0)
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    return p;
}

/* The bytes of String.getBytes(), which is what the Java callers count for the length. */
static unsigned char *jstrbytes(JNIEnv *env, jstring s, jint len)
{
    jclass c;
    jmethodID m;
    jbyteArray a = NULL;
    unsigned char *p;

    if (s == NULL)
        return jbytes(env, NULL, len);
    c = (*env)->GetObjectClass(env, s);
    m = (*env)->GetMethodID(env, c, "getBytes", "()[B");
    if (m != NULL)
        a = (jbyteArray)(*env)->CallObjectMethod(env, s, m);
    (*env)->DeleteLocalRef(env, c);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    p = a != NULL ? jbytes(env, a, len) : NULL;
    if (a != NULL)
        (*env)->DeleteLocalRef(env, a);
    return p;
}

static int jput(JNIEnv *env, jbyteArray a, const unsigned char *p, jint len)
{
    if (a == NULL || len < 0 || (*env)->GetArrayLength(env, a) < len)
        return 0;
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return 1;
}

static int jlenok(JNIEnv *env, jintArray a)
{
    return a != NULL && (*env)->GetArrayLength(env, a) >= 1;
}

static void jsetlen(JNIEnv *env, jintArray a, jint v)
{
    if (jlenok(env, a))
        (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static jfieldID ptr_field(JNIEnv *env, jobject o)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, "swigCPtr", "J");

    (*env)->DeleteLocalRef(env, c);
    if (f == NULL)
        (*env)->ExceptionClear(env);
    return f;
}

static EC_KEY *eckey(JNIEnv *env, jobject o)
{
    jfieldID f;

    if (o == NULL || (f = ptr_field(env, o)) == NULL)
        return NULL;
    return (EC_KEY *)(intptr_t)(*env)->GetLongField(env, o, f);
}

/* X||Y (64 bytes) to a point; fails for points not on the curve. */
static EC_POINT *bin2point(const EC_GROUP *g, const unsigned char *xy)
{
    unsigned char buf[1 + PUB_SIZE];
    EC_POINT *p = EC_POINT_new(g);

    buf[0] = POINT_CONVERSION_UNCOMPRESSED;
    memcpy(buf + 1, xy, PUB_SIZE);
    if (p != NULL && !EC_POINT_oct2point(g, p, buf, sizeof(buf), NULL)) {
        EC_POINT_free(p);
        p = NULL;
    }
    return p;
}

static int point2bin(const EC_GROUP *g, const EC_POINT *p, unsigned char *xy)
{
    unsigned char buf[1 + PUB_SIZE];

    if (p == NULL || EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, buf, sizeof(buf), NULL) != sizeof(buf))
        return 0;
    memcpy(xy, buf + 1, PUB_SIZE);
    return 1;
}

/* Reduce a scalar below 2^256 modulo the order (< 2n for P-256); zero is rejected. */
static int reduce(BIGNUM *s, const EC_GROUP *g)
{
    const BIGNUM *n = EC_GROUP_get0_order(g);

    if (BN_cmp(s, n) >= 0 && !BN_sub(s, s, n))
        return 0;
    return !BN_is_zero(s);
}

/* public := s x base, or s x G when base is NULL */
static int set_pub_mul(EC_KEY *k, const BIGNUM *s, const EC_POINT *base)
{
    const EC_GROUP *g = EC_KEY_get0_group(k);
    EC_POINT *r = EC_POINT_new(g);
    int ok = r != NULL
        && EC_POINT_mul(g, r, base == NULL ? s : NULL, base, base == NULL ? NULL : s, NULL)
        && !EC_POINT_is_at_infinity(g, r)
        && EC_KEY_set_public_key(k, r);

    EC_POINT_free(r);
    return ok;
}

static jint aes_encrypt(JNIEnv *env, jstring plaintext, jint len, jbyteArray key, jint keylen,
                        jbyteArray out, jintArray outlen, int zero_iv)
{
    unsigned char *p = jstrbytes(env, plaintext, len), *k = jbytes(env, key, keylen), *c = NULL;
    unsigned char iv[16] = {0};
    int n1 = 0, n2 = 0, ok = 0, clen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    if (p != NULL && k != NULL && ctx != NULL && keylen >= 16 && len <= INT_MAX - 32 && jlenok(env, outlen)) {
        clen = 16 + (len / 16 + 1) * 16;
        if (out != NULL && (*env)->GetArrayLength(env, out) >= clen && (c = OPENSSL_malloc(clen)) != NULL) {
            if (!zero_iv)
                (*env)->GetByteArrayRegion(env, out, 0, 16, (jbyte *)iv);
            memcpy(c, iv, 16);
            ok = EVP_EncryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, k, iv)
                && EVP_EncryptUpdate(ctx, c + 16, &n1, p, len)
                && EVP_EncryptFinal_ex(ctx, c + 16 + n1, &n2)
                && jput(env, out, c, 16 + n1 + n2);
        }
    }
    jsetlen(env, outlen, ok ? 16 + n1 + n2 : 0);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_clear_free(p, len > 0 ? len : 0);
    OPENSSL_clear_free(k, keylen > 0 ? keylen : 0);
    OPENSSL_free(c);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_AES_1CBC_1ENCRYPT
  (JNIEnv *env, jclass cls, jstring plaintext, jint len, jbyteArray key, jint keylen, jbyteArray out, jintArray outlen)
{
    return aes_encrypt(env, plaintext, len, key, keylen, out, outlen, 0);
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_AES_1CBC_1DETERM_1ENCRYPT
  (JNIEnv *env, jclass cls, jstring plaintext, jint len, jbyteArray key, jint keylen, jbyteArray out, jintArray outlen)
{
    return aes_encrypt(env, plaintext, len, key, keylen, out, outlen, 1);
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_AES_1CBC_1DECRYPT
  (JNIEnv *env, jclass cls, jbyteArray ciphertext, jint len, jbyteArray key, jint keylen, jbyteArray out, jintArray outlen)
{
    unsigned char *c = jbytes(env, ciphertext, len), *k = jbytes(env, key, keylen);
    unsigned char *p = OPENSSL_malloc(len > 0 ? len : 1);
    int n1 = 0, n2 = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = c != NULL && k != NULL && p != NULL && ctx != NULL && keylen >= 16
        && len >= 32 && len % 16 == 0 && jlenok(env, outlen)
        && EVP_DecryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, k, c)
        && EVP_DecryptUpdate(ctx, p, &n1, c + 16, len - 16)
        && EVP_DecryptFinal_ex(ctx, p + n1, &n2)
        && jput(env, out, p, n1 + n2);

    jsetlen(env, outlen, ok ? n1 + n2 : 0);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_clear_free(p, len > 0 ? len : 0);
    OPENSSL_clear_free(k, keylen > 0 ? keylen : 0);
    OPENSSL_free(c);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1CREATE_1CURVE
  (JNIEnv *env, jclass cls, jint nid, jobject outECKey)
{
    jfieldID f;
    EC_KEY *k;

    if (nid != NID_X9_62_prime256v1 || outECKey == NULL || (f = ptr_field(env, outECKey)) == NULL
        || (k = EC_KEY_new_by_curve_name(nid)) == NULL)
        return 0;
    (*env)->SetLongField(env, outECKey, f, (jlong)(intptr_t)k);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1GENERATE_1KEYPAIR
  (JNIEnv *env, jclass cls, jobject ecKey)
{
    EC_KEY *k = eckey(env, ecKey);

    return k != NULL && EC_KEY_generate_key(k);
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1SECRET_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray outBuf)
{
    EC_KEY *k = eckey(env, ecKey);
    const BIGNUM *s = k != NULL ? EC_KEY_get0_private_key(k) : NULL;
    unsigned char b[SEC_SIZE];
    int ok = s != NULL && BN_bn2binpad(s, b, SEC_SIZE) == SEC_SIZE && jput(env, outBuf, b, SEC_SIZE);

    OPENSSL_cleanse(b, sizeof(b));
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1PUBLIC_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray outBuf)
{
    EC_KEY *k = eckey(env, ecKey);
    unsigned char b[PUB_SIZE];

    return k != NULL && point2bin(EC_KEY_get0_group(k), EC_KEY_get0_public_key(k), b)
        && jput(env, outBuf, b, PUB_SIZE);
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1SET_1PUBLIC_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray publicKey, jint pubLen)
{
    EC_KEY *k = eckey(env, ecKey);
    unsigned char *b = pubLen == PUB_SIZE ? jbytes(env, publicKey, pubLen) : NULL;
    EC_POINT *p = k != NULL && b != NULL ? bin2point(EC_KEY_get0_group(k), b) : NULL;
    int ok = p != NULL && EC_KEY_set_public_key(k, p);

    EC_POINT_free(p);
    OPENSSL_free(b);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1SET_1SECRET_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray secretKey, jint secLen)
{
    EC_KEY *k = eckey(env, ecKey);
    unsigned char *b = secLen > 0 && secLen <= SEC_SIZE ? jbytes(env, secretKey, secLen) : NULL;
    BIGNUM *s = b != NULL ? BN_bin2bn(b, secLen, NULL) : NULL;
    int ok = k != NULL && s != NULL && reduce(s, EC_KEY_get0_group(k)) && EC_KEY_set_private_key(k, s);

    BN_clear_free(s);
    OPENSSL_clear_free(b, secLen > 0 ? secLen : 0);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1SIGN_1ENCRYPTED
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray buf, jint bufLen, jbyteArray outBuf)
{
    EC_KEY *k = eckey(env, ecKey);
    unsigned char *m = jbytes(env, buf, bufLen), d[SHA256_DIGEST_LENGTH], sb[SIG_SIZE];
    ECDSA_SIG *sig = NULL;
    int ok = k != NULL && m != NULL && SHA256(m, bufLen, d) != NULL
        && (sig = ECDSA_do_sign(d, sizeof(d), k)) != NULL
        && BN_bn2binpad(ECDSA_SIG_get0_r(sig), sb, 32) == 32
        && BN_bn2binpad(ECDSA_SIG_get0_s(sig), sb + 32, 32) == 32
        && jput(env, outBuf, sb, SIG_SIZE);

    ECDSA_SIG_free(sig);
    OPENSSL_free(m);
    return ok;
}

/* ECC.verifyECSignature passes (signature, publicKey, message) in that order. */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1VERIFY_1SIGNATURE
  (JNIEnv *env, jclass cls, jint nid, jbyteArray signature, jint sigLen, jbyteArray publicKey, jint pubLen,
   jbyteArray message, jint msgLen)
{
    unsigned char *sb = NULL, *pb = NULL, *m = NULL, d[SHA256_DIGEST_LENGTH];
    EC_KEY *k = NULL;
    EC_POINT *p = NULL;
    ECDSA_SIG *sig = NULL;
    BIGNUM *r = NULL, *s = NULL;
    int ok = 0;

    if (nid != NID_X9_62_prime256v1 || sigLen != SIG_SIZE || pubLen != PUB_SIZE)
        return 0;
    if ((sb = jbytes(env, signature, sigLen)) == NULL || (pb = jbytes(env, publicKey, pubLen)) == NULL
        || (m = jbytes(env, message, msgLen)) == NULL || (k = EC_KEY_new_by_curve_name(nid)) == NULL
        || (p = bin2point(EC_KEY_get0_group(k), pb)) == NULL || !EC_KEY_set_public_key(k, p)
        || (sig = ECDSA_SIG_new()) == NULL || (r = BN_bin2bn(sb, 32, NULL)) == NULL
        || (s = BN_bin2bn(sb + 32, 32, NULL)) == NULL || !ECDSA_SIG_set0(sig, r, s))
        goto end;
    r = s = NULL;
    ok = SHA256(m, msgLen, d) != NULL && ECDSA_do_verify(d, sizeof(d), sig, k) == 1;
end:
    BN_free(r);
    BN_free(s);
    ECDSA_SIG_free(sig);
    EC_POINT_free(p);
    EC_KEY_free(k);
    OPENSSL_free(sb);
    OPENSSL_free(pb);
    OPENSSL_free(m);
    return ok;
}

/* public := secret x public (or x G when no public point is set) */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1GENERATE_1PUBLIC_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey)
{
    EC_KEY *k = eckey(env, ecKey);
    const BIGNUM *s = k != NULL ? EC_KEY_get0_private_key(k) : NULL;

    return s != NULL && set_pub_mul(k, s, EC_KEY_get0_public_key(k));
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_SHA_1256
  (JNIEnv *env, jclass cls, jbyteArray message, jint messageLen, jbyteArray outBuf)
{
    unsigned char *m = jbytes(env, message, messageLen), d[SHA256_DIGEST_LENGTH];
    int ok = m != NULL && SHA256(m, messageLen, d) != NULL && jput(env, outBuf, d, sizeof(d));

    OPENSSL_free(m);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_HMAC_1SHA_1256
  (JNIEnv *env, jclass cls, jbyteArray key, jint keyLen, jbyteArray message, jint messageLen, jbyteArray outBuf)
{
    unsigned char *k = jbytes(env, key, keyLen), *m = jbytes(env, message, messageLen), d[EVP_MAX_MD_SIZE];
    unsigned int dl = 0;
    int ok = k != NULL && m != NULL && HMAC(EVP_sha256(), k, keyLen, m, messageLen, d, &dl) != NULL
        && jput(env, outBuf, d, dl);

    OPENSSL_clear_free(k, keyLen > 0 ? keyLen : 0);
    OPENSSL_free(m);
    return ok;
}

/* P = h x G with h = SHA-256(salt || password) mod n; secret := random r, public := r x P */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1PASSWORD_1TO_1KEYPAIR
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray password, jint passwordLen, jbyteArray salt, jint saltLen)
{
    EC_KEY *k = eckey(env, ecKey);
    const EC_GROUP *g = k != NULL ? EC_KEY_get0_group(k) : NULL;
    unsigned char *pw = jbytes(env, password, passwordLen), *sl = jbytes(env, salt, saltLen), h[SHA256_DIGEST_LENGTH];
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    BIGNUM *hb = NULL, *r = BN_secure_new();
    EC_POINT *p = NULL;
    int ok = g != NULL && pw != NULL && sl != NULL && md != NULL && r != NULL
        && EVP_DigestInit_ex(md, EVP_sha256(), NULL) && EVP_DigestUpdate(md, sl, saltLen)
        && EVP_DigestUpdate(md, pw, passwordLen) && EVP_DigestFinal_ex(md, h, NULL)
        && (hb = BN_bin2bn(h, sizeof(h), NULL)) != NULL && reduce(hb, g)
        && (p = EC_POINT_new(g)) != NULL && EC_POINT_mul(g, p, hb, NULL, NULL, NULL);

    while (ok && (ok = BN_priv_rand_range(r, EC_GROUP_get0_order(g))) && BN_is_zero(r))
        ;
    ok = ok && EC_KEY_set_private_key(k, r) && set_pub_mul(k, r, p);
    OPENSSL_cleanse(h, sizeof(h));
    EC_POINT_clear_free(p);
    BN_clear_free(hb);
    BN_clear_free(r);
    EVP_MD_CTX_free(md);
    OPENSSL_clear_free(pw, passwordLen > 0 ? passwordLen : 0);
    OPENSSL_free(sl);
    return ok;
}

/* public := secret^-1 x public */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1INVERT_1WITH_1SECRET_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey)
{
    EC_KEY *k = eckey(env, ecKey);
    const BIGNUM *s = k != NULL ? EC_KEY_get0_private_key(k) : NULL;
    const EC_POINT *p = k != NULL ? EC_KEY_get0_public_key(k) : NULL;
    BIGNUM *inv = BN_secure_new();
    int ok = s != NULL && p != NULL && inv != NULL
        && BN_mod_inverse(inv, s, EC_GROUP_get0_order(EC_KEY_get0_group(k)), NULL) != NULL
        && set_pub_mul(k, inv, p);

    BN_clear_free(inv);
    return ok;
}

/* ECDH: the point secret x peer, written as X||Y */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_ECC_1COMPUTE_1SHARED_1KEY
  (JNIEnv *env, jclass cls, jobject ecKey, jbyteArray publicKey, jbyteArray outBuf)
{
    EC_KEY *k = eckey(env, ecKey);
    const EC_GROUP *g = k != NULL ? EC_KEY_get0_group(k) : NULL;
    const BIGNUM *s = k != NULL ? EC_KEY_get0_private_key(k) : NULL;
    unsigned char *pb = publicKey != NULL && (*env)->GetArrayLength(env, publicKey) == PUB_SIZE
        ? jbytes(env, publicKey, PUB_SIZE) : NULL;
    unsigned char out[PUB_SIZE];
    EC_POINT *p = s != NULL && pb != NULL ? bin2point(g, pb) : NULL, *r = NULL;
    int ok = p != NULL && (r = EC_POINT_new(g)) != NULL && EC_POINT_mul(g, r, NULL, p, s, NULL)
        && point2bin(g, r, out) && jput(env, outBuf, out, PUB_SIZE);

    OPENSSL_cleanse(out, sizeof(out));
    EC_POINT_clear_free(r);
    EC_POINT_free(p);
    OPENSSL_free(pb);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_PKCS5_1PBKDF2_1HMAC
  (JNIEnv *env, jclass cls, jstring pass, jint passlen, jbyteArray salt, jint saltlen, jint iter, jlong digest,
   jint keylen, jbyteArray out)
{
    unsigned char *p = jstrbytes(env, pass, passlen), *s = jbytes(env, salt, saltlen);
    unsigned char *o = keylen > 0 ? OPENSSL_malloc(keylen) : NULL;
    int ok = p != NULL && s != NULL && o != NULL && digest != 0 && iter > 0
        && PKCS5_PBKDF2_HMAC((const char *)p, passlen, s, saltlen, iter, (const EVP_MD *)(intptr_t)digest, keylen, o)
        && jput(env, out, o, keylen);

    OPENSSL_clear_free(o, keylen > 0 ? keylen : 0);
    OPENSSL_clear_free(p, passlen > 0 ? passlen : 0);
    OPENSSL_free(s);
    return ok;
}

JNIEXPORT jlong JNICALL Java_com_elronor_openssl_OpenSSLJNI_EVP_1sha256
  (JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)EVP_sha256();
}

/* ASCII binary digits of n, most significant first (empty for 0), as SecurityUtil.getBitString */
static int bits(unsigned char *b, unsigned int n)
{
    int i = 0, j;
    unsigned char t[32];

    for (; n != 0; n >>= 1)
        t[i++] = '0' + (n & 1);
    for (j = 0; j < i; j++)
        b[j] = t[i - 1 - j];
    return i;
}

/* Counter-mode HMAC-SHA256 KDF, byte for byte as SecurityUtil.deriveSymKey:
 * K(i) = HMAC(masterKey, K(i-1) || bits(i) || label || 0x00 || context || bits(keyLen * 8)) */
JNIEXPORT jint JNICALL Java_com_elronor_openssl_OpenSSLJNI_KDF_1CREATE_1KEY
  (JNIEnv *env, jclass cls, jbyteArray masterKey, jint masterKeyLen, jstring label, jint labelLen,
   jstring resource, jint resourceLen, jint keyLen, jbyteArray out)
{
    unsigned char *mk = jbytes(env, masterKey, masterKeyLen), *lb = jstrbytes(env, label, labelLen);
    unsigned char *rs = jstrbytes(env, resource, resourceLen), *o = NULL, *b = NULL, K[SHA256_DIGEST_LENGTH];
    size_t n;
    int ok = mk != NULL && lb != NULL && rs != NULL && keyLen >= 0 && keyLen <= INT_MAX / 8 - 32
        && (o = OPENSSL_malloc(keyLen + 32)) != NULL
        && (b = OPENSSL_malloc(sizeof(K) + 64 + (size_t)labelLen + 1 + resourceLen)) != NULL;
    int i, off, kl = 0;

    for (i = 1, off = 0; ok && off < keyLen; i++, off += sizeof(K)) {
        memcpy(b, K, kl);
        n = kl;
        n += bits(b + n, i);
        memcpy(b + n, lb, labelLen);
        n += labelLen;
        b[n++] = 0;
        memcpy(b + n, rs, resourceLen);
        n += resourceLen;
        n += bits(b + n, (unsigned int)keyLen * 8);
        ok = HMAC(EVP_sha256(), mk, masterKeyLen, b, n, K, NULL) != NULL;
        kl = sizeof(K);
        memcpy(o + off, K, sizeof(K));
    }
    ok = ok && jput(env, out, o, keyLen);
    OPENSSL_cleanse(K, sizeof(K));
    OPENSSL_clear_free(o, o != NULL ? keyLen + 32 : 0);
    OPENSSL_clear_free(b, b != NULL ? sizeof(K) + 64 + (size_t)labelLen + 1 + resourceLen : 0);
    OPENSSL_clear_free(mk, masterKeyLen > 0 ? masterKeyLen : 0);
    OPENSSL_free(lb);
    OPENSSL_free(rs);
    return ok;
}
