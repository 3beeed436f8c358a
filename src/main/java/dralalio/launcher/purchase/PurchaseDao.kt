package dralalio.launcher.purchase

import androidx.lifecycle.LiveData

abstract class PurchaseDao {

    abstract fun getAll(): List<PurchaseEntitlement>

    abstract fun observeAll(): LiveData<List<PurchaseEntitlement>>

    abstract fun insertAll(purchases: List<PurchaseEntitlement>)

    abstract fun updateState(orderId: String, state: Int)

    abstract fun updateDescription(orderId: String, json: String)

    abstract fun updateQuantity(orderId: String, quantity: Int)

    abstract fun updateTitle(orderId: String, title: String)

    abstract fun updateToken(orderId: String, token: String)

    abstract fun updateSignature(orderId: String, signature: String)

    abstract fun updateTimestamp(orderId: String, timestamp: Long)

}
