package dralalio.launcher.purchase

object SkuIdMapper : (PurchaseEntitlement) -> CharSequence {
    /**
     * Returns the entitlement's own describe() text as the mapped value.
     */
    override fun invoke(entitlement: PurchaseEntitlement): CharSequence {
        return entitlement.describe()
    }
}
