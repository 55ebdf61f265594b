package com.draviza.sdk.pay

import android.text.TextUtils
import android.util.Base64
import com.draviza.sdk.util.LogUtil
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks ONE store purchases on the device: the purchase JSON must carry a valid RSA signature
 * (SHA512withRSA, as ONE store IAP v21 signs) made with the app's license key, the Base64 X.509
 * public key from the developer console (string resource "one_key" or the pay parameters).
 */
object OneStoreAppSecurity {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA512withRSA"

    private var base64PublicKey: String = ""

    @JvmStatic
    fun setPublicKey(publicKey: String) {
        // Stored trimmed, so an all-blank key becomes empty and makes every check fail.
        base64PublicKey = publicKey.trim()
    }

    @JvmStatic
    fun getPublicKey(): String = base64PublicKey

    /**
     * @param signedData the purchase's original JSON, exactly as received
     * @param signature its Base64 signature
     * @return true only when the signature verifies against the public key; false when either is
     * missing or malformed, or on any other error
     */
    @JvmStatic
    fun verifyPurchase(signedData: String?, signature: String?): Boolean {
        // The key is checked too, so an unset key rejects every purchase.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            LogUtil.e("OneStore purchase verification failed: missing data")
            return false
        }
        return try {
            // Key and Base64 errors throw and land in the catch, so they read as false rather than
            // crashing.
            verify(generatePublicKey(base64PublicKey), signedData!!, signature!!)
        } catch (e: Exception) {
            LogUtil.e("OneStore purchase verification failed: $e")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
        sig.initVerify(publicKey)
        // Verified over the UTF-8 bytes of the string, so any change to the JSON, even in spacing,
        // fails.
        sig.update(signedData.toByteArray(Charsets.UTF_8))
        return sig.verify(signatureBytes)
    }
}
