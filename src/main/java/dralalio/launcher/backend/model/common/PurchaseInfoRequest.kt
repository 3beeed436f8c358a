/*
 * Serializable request body that pairs a purchase's sku with its purchase token.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoRequest(val sku: String, val purchaseToken: String)
