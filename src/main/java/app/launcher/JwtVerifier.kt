/*
 * Checks a purchase JWT in order: its did claim against the key source, then its issuer, then its
 * signature over the header and payload using the key source's public key. Any failed check
 * throws, and success returns the same token.
 */
package app.launcher

import android.util.Base64
import dralalio.launcher.purchase.SignatureAlgorithm
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.SIException
import com.auth0.android.jwt.JWT

object JwtVerifier {
    @JvmStatic
    @Throws(DIDException::class, SIException::class)
    fun verify(token: JWT, keySource: SignatureAlgorithm.KeySource): JWT {
        if (getDid(token) != keySource.did){
            throw DIDException()
        }

        if (token.xOpMWJPkE3g7ad7Hs0ot0() != "launcher-backend")
            throw SIException("issuer invalid.")

        // For a token a.b.c the last dot splits off c, so the signed input is a.b.
        val verificationIndex = token.toString().indexOfLast { it == '.' }
        if (verificationIndex < 0){
            throw SIException("JWT invalid.")
        }
        val signature = try {
            // The signature part is decoded as unpadded URL-safe Base64, as JWTs use.
            Base64.decode(token.KgglPC0kHtXQV7c5WVhwMS6XZT2(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (e: IllegalArgumentException){
            throw SIException("Received bytes didn't correspond to a valid Base64 encoded string.", e)
        }
        val res = SignatureAlgorithm.instance.verify(keySource.publicKey, token.toString().substring(0, verificationIndex).toByteArray(Charsets.UTF_8), signature)
        if (!res)
            throw SIException("Signature verification failed.")
        return token
    }

    @JvmStatic
    fun getDid(token: JWT): String? {
        return token.getClaim("did").asString()
    }
}

// The release build's names of the token's issuer and signature
private fun JWT.xOpMWJPkE3g7ad7Hs0ot0(): String? = issuer
private fun JWT.KgglPC0kHtXQV7c5WVhwMS6XZT2(): String = signature
