package dralalio.launcher.purchase

/** A plan's three products: the monthly and yearly subscriptions and the lifetime purchase. */
data class PurchaseOffers<T>(val first: T?, val second: T?, val third: T?) {
    fun getMonthly() = first
    fun getYearly() = second
    fun getLifetime() = third

    fun firstOffer() = first
    fun secondOffer() = second
    fun thirdOffer() = third

    /** The product put forward: the yearly plan, else the monthly one, else the lifetime purchase. */
    val highlighted: T get() = (second ?: first ?: third)!!
}
