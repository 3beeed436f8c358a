/*
 * Declares the storage contract for purchase entitlements. Rows are read as a list or as LiveData.
 * Single fields are updated by purchase token, and flags or JWT are changed in bulk by SKU or JWT.
 */
package dralalio.launcher.purchase

import androidx.lifecycle.LiveData

abstract class PurchaseDao {

    abstract fun getAll(): List<PurchaseEntitlement>

    /**
     * Calls getAll on every read and keeps nothing, so each access queries storage again.
     */
    val entitlements: List<PurchaseEntitlement> get() = getAll()

    abstract fun observeAll(): LiveData<List<PurchaseEntitlement>>

    abstract fun insertAll(purchases: List<PurchaseEntitlement>)

    /**
     * Selects rows by JWT value, not by purchase token as the update methods below do.
     */
    abstract fun resetFlag(jwt: String?, flags: Int)

    abstract fun updateJwt(purchaseToken: String, jwt: String?)

    abstract fun updateFlags(purchaseToken: String, flags: Int)

    abstract fun updateOrderId(purchaseToken: String, orderId: String)

    abstract fun updateBySku(sku: String, jwt: String?)

    abstract fun updateSku(purchaseToken: String, sku: String)

    abstract fun updatePurchaseDate(purchaseToken: String, purchaseTime: Long)

}
