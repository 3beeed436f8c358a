package dralalio.launcher.purchase

/** How long a purchase of Pro lasts. */
enum class BillingPeriod {
    MONTHLY,
    YEARLY,
    LIFETIME
}
