/*
 * Checks that `credentialDecrypt` opens a two-part text blob with the matching private key and
 * fails on malformed or mismatched input. The `seal` helper builds the blob on the sending side:
 * the first part is the RSA-OAEP wrapped AES key and the second is the AES-encrypted payload. Each
 * part is Base64 and a dot separates the two. Each refusal case is expected to surface as a
 * `RuntimeException`.
 */
package com.vmware.vwsa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.CredentialCryptUtil;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class CredentialCryptUtilTest {
    // The sender's side: an AES key wrapped with the receiver's public key, then the payload under that key
    private static String seal(PublicKey publicKey, String text) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey aesKey = generator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.WRAP_MODE, publicKey);
        Cipher aes = Cipher.getInstance("AES/CFB8/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
        Base64.Encoder encoder = Base64.getEncoder();
        // The dot is the only separator between the two parts, and Base64 output never contains
        // one, so the receiver can split on it.
        return encoder.encodeToString(rsa.wrap(aesKey)) + "." + encoder.encodeToString(aes.doFinal(text.getBytes(UTF_8)));
    }

    @Test
    void decryptsWhatWasSealedForItsKey() throws Exception {
        KeyPair pair = CredentialCryptUtil.createKeyPair();
        String blob = seal(pair.getPublic(), "s3cret password");
        assertEquals("s3cret password", new String(CredentialCryptUtil.credentialDecrypt(pair.getPrivate(), blob), UTF_8));
    }

    @Test
    void refusesBadInput() throws Exception {
        PrivateKey key = CredentialCryptUtil.createKeyPair().getPrivate();
        String blob = seal(CredentialCryptUtil.createKeyPair().getPublic(), "text");
        // A blank blob has no parts to split.
        assertThrows(RuntimeException.class, () -> CredentialCryptUtil.credentialDecrypt(key, " "));
        // A null key must fail rather than return data.
        assertThrows(RuntimeException.class, () -> CredentialCryptUtil.credentialDecrypt(null, blob));
        // Removing the dot joins the two parts into one, so the expected two-part shape is gone.
        assertThrows(RuntimeException.class, () -> CredentialCryptUtil.credentialDecrypt(key, blob.replace(".", "")));
        // A third dot-separated part is refused as well, so the blob must have exactly two parts.
        assertThrows(RuntimeException.class, () -> CredentialCryptUtil.credentialDecrypt(key, blob + ".AA=="));
        // The blob is well formed but was sealed for a different key pair, so unwrapping the AES
        // key fails.
        assertThrows(RuntimeException.class, () -> CredentialCryptUtil.credentialDecrypt(key, blob));
    }
}
