package dralalio.launcher.purchase

import android.content.Context

/** A time-limited offer of pro plans ([skus]) shown from [dateRange]'s start to its end. */
class PromotionOffer(
    private val context: Context,
    val dateRange: LongRange,
    @get:JvmName("skuOffers") val skus: PurchaseOffers<String>,
    private val infoTextId: Int = 0,
    private val extraMessage: CharSequence? = null,
    val highlighted: Boolean = false,
) {
    fun getSkus() = skus

    /** The offered product's time, as the pro screen reads it: the offer ends with its window. */
    val product get() = this
    val expiresAt get() = dateRange.last
    val endTime get() = expiresAt

    /** The offer's line on the home page and on the pro button. */
    fun getHeadline(): CharSequence? = extraMessage ?: if (infoTextId != 0) context.getText(infoTextId) else null
}
