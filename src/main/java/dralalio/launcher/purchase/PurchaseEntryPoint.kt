/*
 * Lists the places a purchase can start from; PurchaseSource is an alias.
 */
package dralalio.launcher.purchase

enum class PurchaseEntryPoint {
    UNKNOWN, BOTTOM_HSI, SETTINGS, FEATURE_PREVIEW, DETAILS
}
typealias PurchaseSource = PurchaseEntryPoint
