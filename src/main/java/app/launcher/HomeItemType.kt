package app.launcher

/** Cards that the purchase state puts on the home page. */
enum class HomeItemType {
    PRO_PROMOTION,
    PRO_UPGRADE,
    PURCHASE_FAILED
}
