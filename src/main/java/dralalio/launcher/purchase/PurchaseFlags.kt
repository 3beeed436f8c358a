package dralalio.launcher.purchase

import app.launcher.FeatureFlags
class PurchaseFlags(
    val purchased: Boolean,
    val trial: Boolean,
    val promo: Boolean,
    val lifetime: Boolean,
    val freeAccess: Boolean,
) {
    /**
     * Purchase or trial enables features, as does FeatureFlags.ENABLE_ALL_FEATURES; promo,
     * lifetime and freeAccess alone do not.
     */
    val enabled: Boolean = purchased || trial || FeatureFlags.ENABLE_ALL_FEATURES
    /**
     * A promo counts as owned but a trial does not, so trial users still see offers.
     */
    val unowned: Boolean = !purchased && !promo
    /** An offer may be shown: nothing is owned yet. */
    val visible: Boolean get() = unowned

    /** The menu offers the pro screen while pro is not owned. */
    fun isProScreenAvailable() = visible

    fun isPro() = enabled

    fun isPremium() = enabled

    val isPurchased get() = purchased

    /** Owns the lifetime purchase ("purchased"), so a lapsed subscription needs no resubscribe. */
    val subscribed get() = purchased

    override fun toString() =
        "E(1=$purchased, 2=$trial, 3=$promo, 4=$lifetime, 5=$freeAccess, 6=$enabled, 7=$unowned)"
}
