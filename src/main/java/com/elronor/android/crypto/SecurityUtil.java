/*
 * Static helpers that turn PINs, master keys and random bytes into Base64 key strings, EC key
 * pairs, signed tokens and ciphertexts. Most paths start by Base64-decoding an input key, run it
 * through deriveSymKey or an ECC call, and Base64-encode the result, so callers only pass strings
 * around. deriveSymKey is the shared derivation step: labels and contexts select independent keys
 * from one master key. The attribute methods emit "ciphertext.tag" strings that decryptAttribute
 * splits and checks, and encryptAsymm emits "ciphertext.ephemeralPublicKey" strings that
 * decryptAsymm splits. No state is kept between calls.
 */
package com.elronor.android.crypto;

import com.elronor.android.model.DerivedKey;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.Base64;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

public class SecurityUtil {
    /**
     * Byte lengths used as the l argument of deriveSymKey and generateRandomWithBytes: 16 for
     * symmetric keys and 32 for EC secret keys.
     */
    public static final int SYMKEYSIZE = 16;
    public static final int ASYMKEYSIZE = 32;

    /**
     * Fixed HMAC key shared by singleHashBRK and doubleHashBRK, so the same BRK always hashes to
     * the same value.
     */
    private static final String NULL_HMAC_KEY = "";
    private static final Logger logger = Logger.getLogger(SecurityUtil.class);
    // PRF-OUTPUT-SIZE = 32 for HMAC_SHA_256
    private static final int PRF_OUTPUT_SIZE = 32;

    public static ECKey generatePairingKeyForPin(String pin) {
        ECKey eckey = ECC.encryptPIN(pin);
        return eckey;
    }

    /**
     * Recomputes the verifier from the entered PIN and salt and compares it with the stored
     * verifier string, so PIN and SDK must be the same ones used when VID was made.
     */
    public static boolean verifyPIN(String pin, String SDK, String VID) {
        String verifier = generateVerifierForPIN(pin, SDK);
        logger.debug("VERIFY " + verifier.equals(VID));
        return verifier.equals(VID);
    }

    public static String encryptEPASSK(String ePASSK,String vEnc) {
        ECKey eckey = new ECKey();
        setPublicKey(eckey, ePASSK);
        setSecretKey(eckey, vEnc);
        return Base64.encode(ECC.generatePublicKey(eckey));
    }

    public static String decryptVerifier(String eVerifier,String eVid) {
        ECKey eckey = new ECKey();
        setPublicKey(eckey, eVerifier);
        setSecretKey(eckey, eVid);
        ECC.decryptPIN(eckey);
        return getPublicKey(eckey);
    }

    /**
     * The verifier is the Base64 public key left in the key after ECC.encryptPIN with the decoded
     * salt and then ECC.decryptPIN. Equal pin and salt give an equal verifier, which is what
     * verifyPIN relies on.
     */
    public static String generateVerifierForPIN(String pin,String SDK) {
        ECKey eckey = ECC.encryptPIN(pin,Base64.decode(SDK));
        ECC.decryptPIN(eckey);
        return getPublicKey(eckey);
    }

    /**
     * Hashes the verifier's string bytes with SHA-256, so the PIN secret key is always 32 bytes,
     * the EC secret-key size.
     */
    public static String generatePINSecretKeyWithVerifier(String verifier) {
        String secretKey = Base64.encode(Digests.SHA_256(verifier.getBytes()));
        return secretKey;
    }

    public static ECKey generatePINKeypairWithVerifier(String verifier) {
        String secretKey = generatePINSecretKeyWithVerifier(verifier);

        ECKey eckey = new ECKey();
        setSecretKey(eckey, secretKey);
        ECC.generatePublicKey(eckey);

        return eckey;
    }

    public static String generateRandom256SymKey() {
        return generateRandomWithBytes(SecurityUtil.ASYMKEYSIZE);
    }

    public static String generateRandom128SymKey() {
        return generateRandomWithBytes(SecurityUtil.SYMKEYSIZE);
    }

    /**
     * Uses an empty context, so this key pair, generateDerivedPublicKeyForLabel and
     * generateDerivedSecretKeyForLabel all agree for the same label and CMK.
     */
    public static ECKey generateDerivedKeypairForLabel(String label, String CMK) {
        byte[] cmk = Base64.decode(CMK);
        String secretKey = deriveSymKey(cmk, label, "", SecurityUtil.ASYMKEYSIZE);

        ECKey eckey = new ECKey();
        setSecretKey(eckey, secretKey);
        ECC.generatePublicKey(eckey);

        return eckey;
    }

    public static String generateDerivedPublicKeyForLabel(String label,
            String CMK) {
        byte[] cmk = Base64.decode(CMK);
        String secretKey = deriveSymKey(cmk, label, "", SecurityUtil.ASYMKEYSIZE);

        ECKey eckey = new ECKey();
        ECC.setECSecretKey(eckey, Base64.decode(secretKey));
        ECC.generatePublicKey(eckey);

        return Base64.encode(ECC.getECPublicKey(eckey));
    }

    public static String generateDerivedSecretKeyForLabel(String label, String CMK) {
        byte[] cmk = Base64.decode(CMK);
        String secretKey = deriveSymKey(cmk, label, "", SecurityUtil.ASYMKEYSIZE);

        return secretKey;
    }
    
    /**
     * The RP name is the derivation context, so two RPs with the same label and MK get unrelated
     * keys.
     */
    public static String generateDerivedSecretKeyForRP(String rpdn, String label, String MK) {
        byte[] mk = Base64.decode(MK);
        String secretKey = deriveSymKey(mk, label, rpdn, SecurityUtil.ASYMKEYSIZE);

        return secretKey;
    }

    public static String generateDerivedPublicKeyForRP(String rpdn, String label, String MK) {
        byte[] mk = Base64.decode(MK);
        String secretKey = deriveSymKey(mk, label, rpdn, SecurityUtil.ASYMKEYSIZE);

        ECKey eckey = new ECKey();
        ECC.setECSecretKey(eckey, Base64.decode(secretKey));
        ECC.generatePublicKey(eckey);

        return Base64.encode(ECC.getECPublicKey(eckey));
    }
    
    /**
     * The 16-byte result is not a prefix of the 32-byte key for the same label: deriveSymKey also
     * hashes the length in bits ("10000000" versus "100000000"), which changes the whole HMAC
     * output.
     */
    public static String generateDerivedSymmetricKeyForLabel(String label, String CMK) {
        byte[] cmk = Base64.decode(CMK);
        String secretKey = deriveSymKey(cmk, label, "", SecurityUtil.SYMKEYSIZE);

        return secretKey;
    }

    public static String generateDerivedSymmetricKeyForRP(String RP, String label, String CMK) {
        byte[] cmk = Base64.decode(CMK);
        String secretKey = deriveSymKey(cmk, label, RP, SecurityUtil.SYMKEYSIZE);

        return secretKey;
    }

    public static String generateRandomWithBytes(int numBytes) {
        byte[] secretKeyAsBytes = new byte[numBytes];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(secretKeyAsBytes);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.toString(), e);
        }
        return Base64.encode(secretKeyAsBytes);
    }

    /**
     * The PIN is not sent: the salt turns it into a verifier, the verifier into a 32-byte secret,
     * and that secret signs the nonce and device agent guid claims. The token is written into
     * authRequest.pinToken.
     */
    public static void signAuthRequestWithPIN(OOBRequest authRequest, String pin, String vSalt, String deviceAgentGuid) {
        String verifier = generateVerifierForPIN(pin, vSalt);
        String secretKey = generatePINSecretKeyWithVerifier(verifier);

        SimpleJSON claims = new SimpleJSON();
        claims.put("nonce", authRequest.nonce);
        // Add the device agent guid to the request
        claims.put("device_agent_guid", deviceAgentGuid);
        authRequest.pinToken = createTokenForClaims(claims, secretKey);
    }

    /**
     * Signs the request nonce with a key pair derived from CMK under the label DerivedKey.getCIS
     * returns for the RPCN. The token and the matching Base64 public key are both stored in
     * signatureRPCN.
     */
    public static void signAuthRequestForRPCN(OOBRequest authRequest, String CMK) {
        String label = DerivedKey.getCIS(authRequest.RPCN);
        ECKey eckey = generateDerivedKeypairForLabel(label, CMK);

        SimpleJSON claims = new SimpleJSON();
        claims.put("nonce", authRequest.nonce);

        String nonceJWT = createTokenForClaims(claims, getSecretKey(eckey));
        authRequest.signatureRPCN.put("nonce", nonceJWT);
        authRequest.signatureRPCN.put("key", getPublicKey(eckey));
    }

    public static String getPublicKeyForSecretKey(String privateKey) {
        ECKey key = new ECKey();
        ECC.setECSecretKey(key, Base64.decode(privateKey));
        return Base64.encode(ECC.generatePublicKey(key));
    }

    public static String getPublicKey(ECKey eckey) {
        return Base64.encode(ECC.getECPublicKey(eckey));
    }

    public static String getSecretKey(ECKey eckey) {
        return Base64.encode(ECC.getECSecretKey(eckey));
    }

    public static void setPublicKey(ECKey eckey, String publicKeyEncodedAsBase64) {
        ECC.setECPublicKey(eckey, Base64.decode(publicKeyEncodedAsBase64));
    }

    public static void setSecretKey(ECKey eckey, String secretKeyEncodedAsBase64) {
        ECC.setECSecretKey(eckey, Base64.decode(secretKeyEncodedAsBase64));
    }

    /**
     * Null plaintext returns null without touching the key. Otherwise the Base64 key is decoded
     * and passed to AES.encryptAES, and the ciphertext bytes are Base64-encoded.
     */
    public static String encrypt(String plaintext, String symmetricKeyBase64) {
        if (plaintext == null)
            return null;

        byte[] sk = Base64.decode(symmetricKeyBase64);
        byte[] ciphertext = AES.encryptAES(plaintext, sk);
        return Base64.encode(ciphertext);
    }

    /**
     * Does not use the given key directly: it first derives a 32-byte key under the label
     * "symm-sdk", then calls the deterministic AES variant.
     */
    public static String encryptDeterm(String plaintext, String symmetricKeyBase64) {
        if (plaintext == null)
            return null;

        String derivedKey = generateDerivedSecretKeyForLabel("symm-sdk", symmetricKeyBase64);
        byte[] sk = Base64.decode(derivedKey);
        byte[] ciphertext = AES.encryptDetermAES(plaintext, sk);
        return Base64.encode(ciphertext);
    }

    /**
     * Output is "ciphertextBase64.tag". The tag is the first half of an HMAC-SHA-256 over the
     * Base64 ciphertext text, keyed by symmetricKeyHMAC(SDK). With a 32-byte HMAC this is 16
     * bytes, 24 Base64 characters.
     */
    public static String encryptAttribute(String plaintext, String SDK) {
        if (plaintext == null)
            return null;

        byte[] sk = Base64.decode(SDK);
        byte[] ciphertext = AES.encryptAES(plaintext, sk);

        String ciphertext_base64 = Base64.encode(ciphertext);
        String hmac_key = symmetricKeyHMAC(SDK);
        byte[] bhash = Digests.HMAC_SHA_256(Base64.decode(hmac_key), ciphertext_base64.getBytes());
        // Only the first bhash.length/2 bytes are kept; decryptAttribute truncates the same way
        // before comparing.
        byte[] b_half = new byte[bhash.length/2];

        System.arraycopy(bhash, 0, b_half, 0, bhash.length/2);
        String lhash = Base64.encode(b_half);

        return ciphertext_base64+"."+lhash;
    }

    public static String encryptAttributeDeterm(String plaintext, String mkey) {
        if (plaintext == null)
            return null;

        // The full 32-byte derived key encrypts, but the HMAC key comes from its first 16 bytes.
        // Verifying this output with decryptAttribute therefore needs that 16-byte slice as its
        // SDK argument.
        String SDK = generateDerivedSecretKeyForLabel("symm-sdk", mkey);
        byte[] sk = Base64.decode(SDK);
        byte[] ciphertext = AES.encryptDetermAES(plaintext, sk);

        String ciphertext_base64 = Base64.encode(ciphertext);
        String hmac_key = symmetricKeyHMAC(sliceKey(SDK,SYMKEYSIZE));
        byte[] bhash = Digests.HMAC_SHA_256(Base64.decode(hmac_key), ciphertext_base64.getBytes());
        byte[] b_half = new byte[bhash.length/2];

        System.arraycopy(bhash, 0, b_half, 0, bhash.length/2);
        String lhash = Base64.encode(b_half);

        return ciphertext_base64+"."+lhash;
    }


    /**
     * A fresh key pair is made per call, and its public half is appended after the dot.
     * decryptAsymm rebuilds the same shared key from that public key and the recipient's secret
     * key.
     */
    public static String encryptAsymm(String plaintext, String base64PublicKey) {
        ECKey eckeyPublic = new ECKey();
        ECC.generateKeypair(eckeyPublic);
        String sharedKey = computeSharedKeyForPublicKey(eckeyPublic,
                base64PublicKey);
        String ciphertext = encrypt(plaintext, sharedKey);
        return ciphertext + "." + Base64.encode(ECC.getECPublicKey(eckeyPublic));
    }

    /**
     * Anything other than exactly one dot, such as extra dots or none, returns null before any key
     * work.
     */
    public static String decryptAsymm(String ciphertext, String base64SecretKey) {
        String[] vals = ciphertext.split("\\.");
        if (vals.length != 2) {
            return null;
        }

        ECKey eckeyPrivate = new ECKey();
        ECC.setECSecretKey(eckeyPrivate, Base64.decode(base64SecretKey));
        ECC.generatePublicKey(eckeyPrivate);

        String sharedKey = computeSharedKeyForPublicKey(eckeyPrivate, vals[1]);
        String plaintext = decrypt(vals[0], sharedKey);

        return plaintext;
    }

    public static String decrypt(String ciphertextBase64, String symmetricKeyBase64) {
        byte[] ciphertext = Base64.decode(ciphertextBase64);
        byte[] sk = Base64.decode(symmetricKeyBase64);
        String plaintext = AES.decryptAES(ciphertext, sk);
        return plaintext;
    }

    /**
     * The tag is checked with a key derived from SDK, but decryption uses SDCK, so the two keys
     * play different roles. A bad split or a tag mismatch returns null and nothing is decrypted.
     */
    public static String decryptAttribute(String eKey, String SDCK, String SDK) {
        String plaintext = null;

        String[] eKeys = eKey.split("\\.");
        if (eKeys.length != 2) {
            return plaintext;
        }

        String received_valid = eKeys[1];
        String ciphertext_base64 = eKeys[0];
        String hmac_key = symmetricKeyHMAC(SDK);

        // Verify ciphertext here first
        byte[] bhash = Digests.HMAC_SHA_256(Base64.decode(hmac_key), ciphertext_base64.getBytes());

        byte[] b_half = new byte[bhash.length/2];
        System.arraycopy(bhash, 0, b_half, 0, bhash.length/2);
        String local_get_valid = Base64.encode(b_half);

        if (received_valid != null && received_valid.equals(local_get_valid)) {
            byte[] ciphertext = Base64.decode(ciphertext_base64);
            byte[] sk = Base64.decode(SDCK);
            plaintext = AES.decryptAES(ciphertext, sk);
        }

        return plaintext;
    }


    /*
     * Wraps the token in a JSON object under the given key label.
     */
    public static String createTokenForClaims(SimpleJSON claims, String base64symmetricKey, String keyLabel) {
        // The decoded key bytes become the EC secret key that signs the token; the token string is
        // then stored under keyLabel in a new JSON object.
        String jwt = tokenForClaims(claims, Base64.decode(base64symmetricKey));
        SimpleJSON som = new SimpleJSON();
        som.put(keyLabel, jwt);
        return som.toString();
    }
    
    public static String createTokenForClaims(SimpleJSON claims, String base64symmetricKey) {
        return tokenForClaims(claims, Base64.decode(base64symmetricKey));
    }

    /**
     * Builds l bytes in 32-byte HMAC blocks. Each block hashes the previous block, then the loop
     * index, label, a 0x00 byte, context and the length in bits. The index and length are written
     * as ASCII '0'/'1' digit strings from getBitString. Example: l = 32 gives n = 1 and one block
     * over "1" + label + 0x00 + context + "100000000". l = 12 gives one block, cut to its first 12
     * bytes. Returns null if the write throws IOException. A negative l fails at new byte[l].
     */
    public static String deriveSymKey(byte[] key, String label, String context, int l) {

        // PRF-OUTPUT-SIZE = 32 for HMAC_SHA_256
        String secret_key = null;
        try {
            // n = [L/PRF-OUTPUT-SIZE]
            int n = (int) Math.ceil(l / (double) PRF_OUTPUT_SIZE);
            if (n > Integer.MAX_VALUE - 1)
                return secret_key;

            byte[] result = new byte[n * PRF_OUTPUT_SIZE];
            int off = 0;
            byte[] K = new byte[] {};
            for (int i = 1; i <= n; i++) {
                // The ASCII binary representation of the loop index
                String bi = getBitString(i);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Chains the previous block into the next one. On the first pass K is empty, so
                // only the fixed fields are hashed.
                os.write(K);
                os.write(bi.getBytes()); // i
                String bl = getBitString(l * 8);
                os.write(label.getBytes()); // label
                os.write(0x00); // 0x00
                os.write(context.getBytes()); // context
                os.write(bl.getBytes()); // L
                K = Digests.HMAC_SHA_256(key, os.toByteArray());
                System.arraycopy(K, 0, result, off, PRF_OUTPUT_SIZE);
                off = off + PRF_OUTPUT_SIZE;
            }
            // Truncates the whole blocks down to exactly l bytes; for l = 16 the last 16 HMAC
            // bytes are dropped.
            byte[] kres = new byte[l];
            System.arraycopy(result, 0, kres, 0, l);
            secret_key = Base64.encode(kres);
        } catch (IOException e) {
            logger.error("Error deriveSymKey: " + e.toString(), e);
        }
        return secret_key;
    }

    /**
     * Every character must be a digit. The last character is a check digit over the others:
     * characters at odd 1-based positions weigh 3 and the rest weigh 1. Example "1236": ODD = 1 +
     * 3 = 4, EVEN = 2, (12 + 2) % 10 = 4, 10 - 4 = 6, which matches. A lone "0" is valid because
     * both sums stay 0.
     */
    public static boolean isValidPairingCode(String pairingCode) {
        boolean isValidCode = false;

        if (pairingCode == null || pairingCode.length() == 0) {
            return isValidCode;
        }

        int ODD = 0;
        int EVEN = 0;
        // The loop stops before the last character, which is checked on its own below as the check
        // digit.
        for (int ii = 1; ii < pairingCode.length(); ii++) {
            char c = pairingCode.charAt(ii - 1);
            if (c < '0' || c > '9') {
                return isValidCode;
            }
            if (ii % 2 == 0) {
                EVEN += c - '0';
            } else {
                ODD += c - '0';
            }
        }

        char c = pairingCode.charAt(pairingCode.length() - 1);
        if (c < '0' || c > '9') {
            return isValidCode;
        }

        int checkDigit = (ODD * 3 + EVEN) % 10;
        checkDigit = 10 - checkDigit % 10;
        // Maps a remainder of 0 to check digit 0 instead of 10.
        checkDigit = checkDigit % 10;
        if (checkDigit == (c - '0')) {
            isValidCode = true;
        }

        return isValidCode;
    }

    /**
     * Writes n in binary, most significant digit first, as '0'/'1' characters; for example 6 gives
     * "110" and 0 gives an empty string. deriveSymKey passes only positive values.
     */
    private static String getBitString(int n) {
        String result = new String();
        while (n != 0) {
            result = String.valueOf(n & 0x01) + result;
            n = n >> 1;
        }
        return result;
    }

    private static String tokenForClaims(SimpleJSON claims, byte[] derivedKey) {
        ECKey eckey = new ECKey();
        ECC.setECSecretKey(eckey, derivedKey);
        JSONWebToken jwt = new JSONWebToken(eckey);
        jwt.setClaims(claims);
        return jwt.createToken();
    }

    /**
     * Rejects PINs shorter than 4, PINs of one repeated character, and PINs whose characters all
     * step by +1 or all step by -1. "1234" and "4321" fail; "1235", and "1357" with a step of 2,
     * pass.
     */
    public static boolean isValidPIN(String pin) {
        char ep, cp;
        int i, d = 0;

        if ((pin == null) || (pin.length() < 4)) {
            return false;
        }

        // verify not all the same
        ep = pin.charAt(0);
        for (i = 1; i < pin.length(); i++)
            if (pin.charAt(i) != ep)
                break;
        if (i == pin.length())
            return false;

        // verify not all formulaic values
        for (i = 0; i < pin.length() - 1; i++) {
            if (i == 0) {
                // The first step sets the direction. Any step other than +1 or -1 (d*d != 1)
                // already proves the PIN is not a run.
                d = pin.charAt(i + 1) - pin.charAt(i);
                if (d * d != 1)
                    return true;
            }
            ep = pin.charAt(i + 1);
            cp = pin.charAt(i);
            if (i > 0) {
                // Any later step that differs from the first breaks the run, so the PIN is
                // accepted at once.
                if (ep != cp + d) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String singleHashBRK(String BRK) {
        return Base64.encode(Digests.HMAC_SHA_256(NULL_HMAC_KEY.getBytes(), Base64.decode(BRK)));
    }
    
    public static String doubleHashBRK(String BRK) {
        return Base64.encode(Digests.DOUBLE_HMAC_SHA256(NULL_HMAC_KEY.getBytes(), Base64.decode(BRK)));
    }

    /**
     * Derives a 32-byte HMAC key from the symmetric key under a fixed label, so the tag key
     * differs from the encryption key.
     */
    public static String symmetricKeyHMAC(String symmetricKey) {
        return deriveSymKey(Base64.decode(symmetricKey), "sdk-attr-hash", "", SecurityUtil.ASYMKEYSIZE);
    }

    /**
     * Hashes the raw ECC shared secret with SHA-256, giving a 32-byte key that both sides compute
     * to the same value.
     */
    public static String computeSharedKeyForPublicKey(ECKey eckey, String base64PublicKey) {
        byte[] sk = ECC.computeSharedKey(eckey, Base64.decode(base64PublicKey));
        String sharedKey = Base64.encode(Digests.SHA_256(sk));
        return sharedKey;
    }

    /**
     * Keeps the first keylength bytes of the decoded key. If keylength is longer than the key,
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    public static String sliceKey(String key, int keylength) {
        byte[] data = Base64.decode(key);
        byte[] bytes = new byte[keylength];
        System.arraycopy(data, 0, bytes, 0, keylength);
        String slice = Base64.encode(bytes);
        return slice;
    }

    /**
     * XORs the overlapping bytes and copies the tail of the longer input unchanged. Example: 16
     * and 32 bytes give 32 bytes, the first 16 XORed and the last 16 taken from the longer key.
     */
    public static String generateXORedKey(String one, String two) throws IllegalStateException {
        byte[] b1 = Base64.decode(one);
        byte[] b2 = Base64.decode(two);
        int length = Math.max(b1.length, b2.length);
        byte[] new_key = new byte[length];
        for (int i = 0; i < length; i++) {
            if (i >= b2.length) {
                new_key[i] = b1[i];
            } else if (i >= b1.length) {
                new_key[i] = b2[i];
            } else {
                new_key[i] = (byte) (b1[i] ^ b2[i]);
            }
        }

        return Base64.encode(new_key);
    }
    
    /**
     * Derives 12 bytes, which Base64-encode to 16 characters with no padding. These are
     * uppercased, and then 0, 1, I, L, O, + and / are replaced by D, E, A, B, C, F and G. The
     * result holds only uppercase letters and the digits 2 to 9.
     */
    public static String generateRecoveryKey(String rkContrib, String BRK) {
        String RK = SecurityUtil.deriveSymKey(Base64.decode(BRK), rkContrib, "", 12).toUpperCase();
        StringBuffer keyData = new StringBuffer();
        for (int j = 0; j < RK.length(); j++) {
            char c = RK.charAt(j);
            switch (c) {
                case '0':
                    c = 'D';
                    break;

                case '1':
                    c = 'E';
                    break;

                case 'I':
                    c = 'A';
                    break;

                case 'L':
                    c = 'B';
                    break;

                case 'O':
                    c = 'C';
                    break;

                case '+':
                    c = 'F';
                    break;

                case '/':
                    c = 'G';
                    break;

                default:
                    break;
            }
            keyData.append(c);
        }

        RK = keyData.toString();
        return RK;
    }
    
    public static ECKey generateRandomKeypair() {
        ECKey eckey = new ECKey();
        ECC.generateKeypair(eckey);
        return eckey;
    }

}
