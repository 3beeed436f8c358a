package dralalio.launcher.purchase

import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature

/** The signature of the licence server's tokens: SHA256withRSA over the token's header and payload. */
class SignatureAlgorithm private constructor(private val algorithm: String) {
    /**
     * What a token is checked against: the device id that it must name and the server's public key.
     * The app's key is not in this repository: without it no signature holds.
     */
    class KeySource(val did: String?, val publicKey: PublicKey?)

    fun verify(publicKey: PublicKey?, data: ByteArray, signature: ByteArray): Boolean {
        if (publicKey == null) return false
        return try {
            Signature.getInstance(algorithm).run {
                initVerify(publicKey)
                update(data)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    companion object {
        val instance = SignatureAlgorithm("SHA256withRSA")
    }
}
