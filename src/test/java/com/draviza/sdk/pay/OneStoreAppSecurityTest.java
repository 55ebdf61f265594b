/*
 * Checks OneStoreAppSecurity's purchase verification against a fresh 2048-bit RSA key that signs a
 * fixed purchase JSON with SHA512withRSA. The Base64 public key is installed through the static
 * setPublicKey and read back, and the genuine JSON and signature must verify. A changed product
 * id, one flipped signature bit, a non-Base64 signature, another key pair's key and an empty key
 * must each fail. The key is static state, so each verification uses whatever key was set last.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneStoreAppSecurityTest {

    private static final String JSON = "{\"orderId\":\"ONE-1\",\"productId\":\"gem_100\",\"purchaseToken\":\"t1\"}";

    @Test
    public void acceptsOnlyTheKeysOwnSignatureOverTheExactJson() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(JSON.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the signature on one line with no line breaks.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        OneStoreAppSecurity.setPublicKey(publicKey);
        assertEquals(publicKey, OneStoreAppSecurity.getPublicKey());

        assertTrue(OneStoreAppSecurity.verifyPurchase(JSON, signature));
        assertFalse(OneStoreAppSecurity.verifyPurchase(JSON.replace("gem_100", "gem_999"), signature));
        byte[] bent = Base64.decode(signature, Base64.NO_WRAP);
        // Flips the lowest bit of the eleventh signature byte and leaves the JSON untouched.
        bent[10] ^= 1;
        assertFalse(OneStoreAppSecurity.verifyPurchase(JSON, Base64.encodeToString(bent, Base64.NO_WRAP)));
        assertFalse(OneStoreAppSecurity.verifyPurchase(JSON, "not base64 !"));

        KeyPair other = generator.generateKeyPair();
        // Encoded with DEFAULT flags, which wrap lines, unlike the NO_WRAP key above.
        OneStoreAppSecurity.setPublicKey(Base64.encodeToString(other.getPublic().getEncoded(), Base64.DEFAULT));
        assertFalse(OneStoreAppSecurity.verifyPurchase(JSON, signature));
        OneStoreAppSecurity.setPublicKey("");
        assertFalse(OneStoreAppSecurity.verifyPurchase(JSON, signature));
    }
}
