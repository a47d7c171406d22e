/*
 * Generates RSA key pairs and decrypts hybrid-encrypted credential blobs. A blob carries an AES
 * key wrapped with RSA and a payload encrypted with that AES key; credentialDecrypt unwraps the
 * key with the matching private key, then decrypts the payload. Every failure surfaces as an
 * unchecked RuntimeException, including missing algorithms, bad keys and bad padding, so callers
 * need no checked-exception handling.
 */
package com.vmware.vwsa.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialCryptUtil {
    private static final Logger log = LoggerFactory.getLogger(CredentialCryptUtil.class);

    public static final String ENCRYPTION_ALGORITHM_RSA = "RSA";

    private static final String ENCRYPTION_ALGORITHM_AES = "AES";

    private static final String ENCRYPTION_TRANSFORM_RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private static final String ENCRYPTION_TRANSFORM_AES = "AES/CFB8/PKCS5Padding";

    private static final int KEY_LENGTH_BYTES = 16; /* AES has block sizes 128-bits = 16 bytes */

    private static final int KEY_SIZE = 2048; /* For RSA */

    /**
     * Sixteen-byte IV used for every AES decryption; a payload decrypts correctly only if it was
     * encrypted in CFB8 mode with the same IV.
     */
    private static final IvParameterSpec CONSTANT_IV = new IvParameterSpec(new byte[KEY_LENGTH_BYTES]);

    private static final Base64.Decoder DECODER = Base64.getDecoder();

    private static final Base64.Encoder ENCODER = Base64.getEncoder();

    /**
     * Produces a fresh 2048-bit RSA pair on each call; its public half is what wraps the AES key
     * that credentialDecrypt later unwraps with the private half.
     */
    public static KeyPair createKeyPair() throws RuntimeException {
        log.debug("Start to create key pair");

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM_RSA);
            kpg.initialize(KEY_SIZE);
            return kpg.generateKeyPair();
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null, empty or whitespace-only blobs are rejected before the key is checked, so a call
     * missing both reports the blob.
     */
    public static byte[] credentialDecrypt(PrivateKey privateKey, String blob) throws RuntimeException {

        if ((null == blob) || (blob.isBlank())) {
            log.error("Attempt to decrypt null blob");
            throw new RuntimeException("attempt to decrypt null blob");
        }

        if (null == privateKey) {
            log.error("Attempt to decrypt with null privateKey");
            throw new RuntimeException("attempt to decrypt with null privateKey");
        }

        // Expected format: <RSA-wrapped AES key>.<AES-encrypted payload>, both Base64 encoded
        String[] parts = blob.split("\\.");

        // Exactly one dot is required: "k.p.x" gives three parts and is rejected, and "k." gives
        // one part because split drops trailing empty strings.
        if (2 != parts.length)  {
            log.error("Unexpected format for encrypted string");
            throw new RuntimeException("badly structure master key block");
        }

        try {

            // Invalid Base64 raises IllegalArgumentException from the decoder, which none of the
            // catch blocks below handle, so it reaches the caller unwrapped.
            byte[] cryptKey = DECODER.decode(parts[0]);
            byte[] cryptPayload = DECODER.decode(parts[1]);

            Cipher rsaCipher = Cipher.getInstance(ENCRYPTION_TRANSFORM_RSA);

            rsaCipher.init(Cipher.UNWRAP_MODE, privateKey);

            // UNWRAP_MODE rebuilds the AES key object directly, so the key must have been wrapped
            // with the same OAEP/SHA-256 transform.
            SecretKey decryptedKey = (SecretKey) rsaCipher.unwrap(cryptKey, ENCRYPTION_ALGORITHM_AES, Cipher.SECRET_KEY);

            Cipher aesCipher = Cipher.getInstance(ENCRYPTION_TRANSFORM_AES);

            aesCipher.init(Cipher.DECRYPT_MODE, decryptedKey, CONSTANT_IV);

            return aesCipher.doFinal(cryptPayload);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Missing JCE algorithms point to the platform rather than to bad input, so they are
            // rethrown without logging.
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            log.error("Invalid key when attempting to decrypt data:" + e.getMessage());
            throw new RuntimeException(e);
        }
        catch (BadPaddingException | IllegalBlockSizeException e) {
            log.error("Failed to decrypt data:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
