package dralalio.launcher.purchase

import com.auth0.android.jwt.DecodeException
import app.launcher.JwtVerifier
import com.auth0.android.jwt.JWT
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.SIException

/**
 * Decides which stored purchases unlock pro: a purchase counts once the purchase server's token
 * (its JWT) is present, decodes, has not expired and passes [JwtVerifier] (this device's id, the
 * server as issuer, the signature under the server's key).
 */
object PurchaseEvaluator {
    /** [candidates]: bought and not removed or invalid; [verified]: those with a valid token; [rejected]: those whose token no longer holds. */
    class Result(val candidates: List<PurchaseEntitlement>, val verified: List<PurchaseEntitlement>, val rejected: List<PurchaseEntitlement>)

    fun evaluate(api: PurchaseStateStore, core: FullCoreComponent, entitlements: List<PurchaseEntitlement>, initial: Boolean = false): Result {
        val candidates = entitlements.filter { it.isPurchased && !it.isRemoved && !it.isInvalid && api.getProductType(it.productId) != null }
        // the server's public key comes with the release build; this repository has none, so no token passes
        val keySource = SignatureAlgorithm.KeySource(ClientIdentity.load(core.context, core.preferences).installId, null)
        val (valid, invalid) = candidates.partition { isValid(it.jwt, keySource) }
        val verified = valid.filter { it.isAcknowledged }
        // At start the stored state is only read; stale tokens are dropped once the launcher runs
        val rejected = if (initial) emptyList() else invalid.filter { it.jwt != null }
        return Result(candidates, verified, rejected)
    }

    private fun isValid(jwt: String?, keySource: SignatureAlgorithm.KeySource): Boolean {
        if (jwt == null) return false
        return try {
            !JwtVerifier.verify(JWT(jwt), keySource).isExpired(0)
        } catch (e: DecodeException) {
            false
        } catch (e: DIDException) {
            false
        } catch (e: SIException) {
            false
        }
    }
}
