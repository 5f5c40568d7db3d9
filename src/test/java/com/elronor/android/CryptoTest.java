package com.elronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.android.crypto.JSONWebToken;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

import org.junit.Test;

import java.util.Base64;

/** The native crypto library through SecurityUtil, the app's own entry to it. */
public class CryptoTest extends AppTest {

    @Test
    public void symmetricEncryptionRoundTripsAndAWrongKeyGivesNoPlaintext() {
        String key = SecurityUtil.generateRandom128SymKey();
        String ciphertext = SecurityUtil.encrypt("secret text", key);
        assertEquals("secret text", SecurityUtil.decrypt(ciphertext, key));
        // A wrong key may return garbage or null rather than throw; the test requires only that
        // the plaintext does not come back.
        assertNotEquals("secret text", SecurityUtil.decrypt(ciphertext, SecurityUtil.generateRandom128SymKey()));
    }

    @Test
    public void attributeDecryptsAndATamperedHashIsRefused() {
        String sdk = SecurityUtil.generateRandom128SymKey();
        String attribute = SecurityUtil.encryptAttribute("user@example.com", sdk);
        assertEquals("user@example.com", SecurityUtil.decryptAttribute(attribute, sdk, sdk));
        // The part after the first dot, which the test name calls the hash, is replaced by a fixed
        // Base64 string, and decryptAttribute must then return null.
        String tampered = attribute.substring(0, attribute.indexOf('.') + 1) + "AAAAAAAAAAAAAAAAAAAAAA==";
        assertNull(SecurityUtil.decryptAttribute(tampered, sdk, sdk));
    }

    @Test
    public void asymmetricEncryptionOpensOnlyWithTheRecipientsKey() {
        ECKey recipient = SecurityUtil.generateRandomKeypair();
        ECKey other = SecurityUtil.generateRandomKeypair();
        String ciphertext = SecurityUtil.encryptAsymm("cmk", SecurityUtil.getPublicKey(recipient));
        assertEquals("cmk", SecurityUtil.decryptAsymm(ciphertext, SecurityUtil.getSecretKey(recipient)));
        assertNotEquals("cmk", SecurityUtil.decryptAsymm(ciphertext, SecurityUtil.getSecretKey(other)));
    }

    @Test
    public void tokenVerifiesWithTheSignersPublicKeyOnly() {
        ECKey signer = SecurityUtil.generateRandomKeypair();
        SimpleJSON claims = new SimpleJSON();
        claims.put("nonce", 7);
        String token = SecurityUtil.createTokenForClaims(claims, SecurityUtil.getSecretKey(signer));
        assertTrue(JSONWebToken.verifyToken(token, SecurityUtil.getPublicKey(signer)));
        assertFalse(JSONWebToken.verifyToken(token, SecurityUtil.getPublicKey(SecurityUtil.generateRandomKeypair())));

        // A zero byte is prepended to the secret, as a two's-complement encoding adds one when the
        // top bit is set, and the derived public key must stay the same.
        byte[] secret = Base64.getDecoder().decode(SecurityUtil.getSecretKey(signer));
        byte[] withSignByte = new byte[secret.length + 1];
        System.arraycopy(secret, 0, withSignByte, 1, secret.length);
        assertEquals(SecurityUtil.getPublicKey(signer),
                SecurityUtil.getPublicKeyForSecretKey(Base64.getEncoder().encodeToString(withSignByte)));
    }

    @Test
    public void pinVerifierDependsOnThePinAndTheSaltAlone() {
        String salt = SecurityUtil.generateRandom256SymKey();
        // The verifier is the same for a fixed PIN and salt, and changing one digit changes it.
        String verifier = SecurityUtil.generateVerifierForPIN("2580", salt);
        assertEquals(verifier, SecurityUtil.generateVerifierForPIN("2580", salt));
        assertNotEquals(verifier, SecurityUtil.generateVerifierForPIN("2581", salt));
    }

    @Test
    public void recoveryKeyIsRebuiltFromItsPartsAndOpensTheBackupKey() {
        String sdk = SecurityUtil.generateRandom128SymKey();
        String contrib = SecurityUtil.generateRandom256SymKey();
        // brk is a random keypair's secret key, used here only as the plaintext to seal.
        String brk = SecurityUtil.getSecretKey(SecurityUtil.generateRandomKeypair());
        String code = SecurityUtil.generateRecoveryKey(contrib, sdk);
        // The recovery code is 16 characters long and follows entirely from the contribution and
        // the SDK, so it can be rebuilt later instead of stored.
        assertEquals(16, code.length());
        assertEquals(code, SecurityUtil.generateRecoveryKey(contrib, sdk));
        String rk = OIDUtil.formatSymmetricKeyFromRecoveryKey(code);
        // The backup key is sealed under the key derived from the code. Rebuilding the code from
        // the same parts must give the same hash and a key that opens it.
        String eBrk = SecurityUtil.encrypt(brk, rk);
        String sameRk = OIDUtil.formatSymmetricKeyFromRecoveryKey(SecurityUtil.generateRecoveryKey(contrib, sdk));
        assertEquals(SecurityUtil.singleHashBRK(rk), SecurityUtil.singleHashBRK(sameRk));
        assertEquals(brk, SecurityUtil.decrypt(eBrk, sameRk));
    }
}
