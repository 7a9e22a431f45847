package com.miberen.mapapp

import android.text.TextUtils
import android.util.Base64
import app.util.ErrorLogger
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Security-related methods.
 */
object SignatureVerifier {

    /**
     * Expects base64 of an X.509-encoded RSA public key. A bad key spec is thrown as IOException
     * to the caller rather than returned as false.
     */
    private fun decodePublicKey(base64PublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // Missing RSA support is treated as unrecoverable.
            throw RuntimeException(e)
        }
        catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            ErrorLogger.error(msg)
            throw IOException(msg)
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param publicKey the public key to verify with
     * @param signedData the purchase data in JSON format
     * @param signature the base64-encoded SHA1 signature of the data
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.error("Base64 decoding failed.")
            // Malformed base64 counts as a failed verification.
            return false
        }
        try {
            // Verifies over the UTF-8 bytes of the JSON exactly as received; any reformatting of
            // the text makes verification fail.
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            sig.update(signedData.toByteArray(Charsets.UTF_8))
            if (!sig.verify(signatureBytes)) {
                ErrorLogger.error("Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
        catch (e: InvalidKeyException) {
            ErrorLogger.error("Invalid key specification.")
        } catch (e: SignatureException) {
            ErrorLogger.error("Signature exception.")
        }
        return false
    }

    /**
     * Verifies the signed purchase data with the given public key.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @throws IOException if the key specification is invalid
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty input fails before the key is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            ErrorLogger.error("Purchase verification failed: missing data.")
            return false
        }
        val key: PublicKey = decodePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature);
    }
}
