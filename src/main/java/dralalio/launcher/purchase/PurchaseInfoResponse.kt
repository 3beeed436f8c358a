package dralalio.launcher.purchase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Purchase info with its expiry time and payment state.
 */
@Serializable
data class PurchaseInfoResponse(
    @SerialName("expiryTimeMillis") val expiryTimeMillis: Long,
    @SerialName("paymentState") val paymentState: Int,
) {
    /**
     * Only payment state 2 counts as paid; every other value counts as unpaid.
     */
    val isPaid get() = paymentState == 2

    fun isFreeTrial() = paymentState == 2
}
