package dralalio.launcher.purchase

/** The kinds of Pro product: a one-off purchase or a subscription. */
enum class ProductType {
    /**
     * Reordering the entries changes their ordinals and their compareTo order.
     */
    PRO_IAP,
    PRO_SUB
}
