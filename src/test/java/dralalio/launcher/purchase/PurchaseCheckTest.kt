package dralalio.launcher.purchase

import android.util.Base64
import app.launcher.JwtVerifier
import com.auth0.android.jwt.JWT
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.LauncherDriver
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.SIException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The licence check: a purchase unlocks pro only with the server's token that JwtVerifier accepts.
@RunWith(RobolectricTestRunner::class)
class PurchaseCheckTest : LauncherDriver() {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server key.
     */
    private val serverKey: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /**
     * JWT parts are base64url without padding, on one line.
     */
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** A token as the licence server issues one, signed with [key]. */
    private fun token(did: String, issuer: String = "launcher-backend", key: KeyPair = serverKey): String {
        // The token is valid for an hour from now and was issued an hour ago. With now = 1,000,000
        // s, exp = 1,003,600 and iat = 996,400.
        val exp = System.currentTimeMillis() / 1000 + 3600
        val body = base64("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
            base64("""{"iss":"$issuer","did":"$did","iat":${exp - 7200},"exp":$exp}""".toByteArray())
        // RS256 signs the ASCII text "header.payload", which is also the text the verifier checks.
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(key.private)
            update(body.toByteArray())
            sign()
        }
        return body + "." + base64(signature)
    }

    /** Room refuses the main thread: the test's own reads and writes run on another. */
    private fun <T> offMain(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun theVerifierRefusesAnotherDeviceAnotherIssuerAndAnotherKeysSignature() {
        // The verifier trusts only this device id and this public key.
        val keys = SignatureAlgorithm.KeySource("device-1", serverKey.public)
        assertEquals("device-1", JwtVerifier.getDid(JwtVerifier.verify(JWT(token("device-1")), keys)))

        // The failures map to distinct exceptions: a device mismatch throws DIDException, while a
        // wrong issuer or a foreign signature throws SIException.
        assertThrows(DIDException::class.java) { JwtVerifier.verify(JWT(token("device-2")), keys) }
        assertThrows(SIException::class.java) { JwtVerifier.verify(JWT(token("device-1", issuer = "someone-else")), keys) }
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        assertThrows(SIException::class.java) { JwtVerifier.verify(JWT(token("device-1", key = otherKey)), keys) }
    }

    @Test
    fun aStoredPurchaseWhoseTokenTheVerifierRefusesStaysUnverifiedAndLosesItsToken() {
        val activity = home(listOf("Camera"), "Camera")
        val component = LauncherApplication.getComponent(activity)
        // The token names this install's id, so only its signature can make the verifier refuse
        // it.
        val did = ClientIdentity.load(context, component.preferences).installId
        // bought and acknowledged, with a well-formed, unexpired token for this device that the app's key does not sign
        offMain { component.database.purchaseDao().insertAll(listOf(PurchaseEntitlement("GPA.1", "6.iap.pro.lifetime", System.currentTimeMillis(), "GPA.1", token(did), 3))) }
        idle(activity)
        // the check runs off the main thread and can outlast the main thread's quiet spell: give it up to ten seconds
        val end = System.currentTimeMillis() + 10_000
        // The loop ends when the token is cleared or after ten seconds, whichever comes first; the
        // asserts below report which.
        while (offMain { component.database.purchaseDao().getAll().single().jwt } != null && System.currentTimeMillis() < end) idle(activity)

        assertFalse(component.purchaseManager.getPurchaseFlags().enabled)
        assertNull(offMain { component.database.purchaseDao().getAll().single().jwt })
    }
}
