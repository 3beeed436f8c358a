/*
 * Pairs a purchase product with its offers, a summary text and an icon resource, failing
 * construction when all three offers are null and loading the icon only when asked.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import dralalio.launcher.R
import androidx.core.content.ContextCompat
import core.PurchaseProduct

class ShortcutEntity (
    private val context: Context,
    val product: PurchaseProduct,
    val skus: PurchaseOffers<String>,
    @StringRes summaryRes: Int = 0,
    val summary: CharSequence = context.getString(summaryRes),
    private val iconRes: Int = R.drawable.circuitboard_400523,
    val highlighted: Boolean,
) {
    init {
        // At least one offer has to be present.
        require(skus.firstOffer() != null || skus.secondOffer() != null || skus.thirdOffer() != null)
    }

    /**
     * Each call asks ContextCompat for the drawable again through the held context, so nothing is
     * cached here.
     */
    fun loadIcon(): Drawable? {
        return ContextCompat.getDrawable(context, iconRes)
    }
}
