/*
 * Verifies purchase data against an RSA public key that the host stores as base64 X.509 text;
 * every decoding, key-building or verification failure ends as false rather than an exception.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Security {
    /** The app's Google Play licence key (base64 X.509), set by the host before MembershipManager.init. */
    @JvmField
    var BASE_64_ENCODED_PUBLIC_KEY: String? = null

    /** True only when signature is the SHA1withRSA signature of signedData under the key; a missing or bad key refuses. */
    @JvmStatic
    fun verifyPurchase(base64PublicKey: String?, signedData: String, signature: String) = runCatching {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8, so the signature is checked over the UTF-8
            // bytes of signedData.
            update(signedData.toByteArray())
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    }.getOrDefault(false)
}
