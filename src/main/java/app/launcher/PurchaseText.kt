package app.launcher

import android.content.Context
import app.TextResolver
import com.android.billingclient.api.Purchase

/** The promotion's headline, with its fallback title and description. */
fun Context.buildPromotionText(headlineRes: Int, titleRes: Int, descriptionRes: Int): CharSequence =
    TextResolver.buildLabel(this, headlineRes, titleRes, descriptionRes)

/** A purchase in one line for the purchase log. */
fun Purchase.toLogString(): String =
    "Purchase(skus=$skus, state=$purchaseState, acknowledged=$isAcknowledged, autoRenewing=$isAutoRenewing)"
