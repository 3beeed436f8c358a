package dralalio.launcher.purchase

import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import dralalio.launcher.core.FullCoreComponent

/**
 * Decides which stored purchases unlock pro: a purchase counts once the purchase server's token
 * (its JWT) is present, decodes and has not expired.
 */
object PurchaseEvaluator {
    /** [candidates]: bought and not removed or invalid; [verified]: those with a valid token; [rejected]: those whose token no longer holds. */
    class Result(val candidates: List<PurchaseEntitlement>, val verified: List<PurchaseEntitlement>, val rejected: List<PurchaseEntitlement>)

    fun evaluate(api: PurchaseStateStore, core: FullCoreComponent, entitlements: List<PurchaseEntitlement>, initial: Boolean = false): Result {
        val candidates = entitlements.filter { it.isPurchased && !it.isRemoved && !it.isInvalid && api.getProductType(it.productId) != null }
        val (valid, invalid) = candidates.partition { isValid(it.jwt) }
        val verified = valid.filter { it.isAcknowledged }
        // At start the stored state is only read; stale tokens are dropped once the launcher runs
        val rejected = if (initial) emptyList() else invalid.filter { it.jwt != null }
        return Result(candidates, verified, rejected)
    }

    private fun isValid(jwt: String?): Boolean {
        if (jwt == null) return false
        return try {
            !JWT(jwt).isExpired(0)
        } catch (e: DecodeException) {
            false
        }
    }
}
