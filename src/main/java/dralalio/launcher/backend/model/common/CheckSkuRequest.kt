package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** Asks the store whether a product may be bought by this app version before the purchase flow opens. */
@Serializable
data class CheckSkuRequest(val sku: String, val versionCode: String)
