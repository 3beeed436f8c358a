package dralalio.launcher.purchase

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Common view over a purchase.
 */
interface PurchaseInfo {
    val purchaseTime: Long
    val orderId: String
    val orderId2: String?
    val isAcknowledged: Boolean
    val purchaseToken: String

    /** `true` if the purchase happened within the last hour. */
    fun isPurchasedWithinHour(): Boolean {
        val gap = System.currentTimeMillis() - purchaseTime
        // The gap must fall within 0..3_600_000 ms, inclusive. A purchase time in the future gives
        // a negative gap and returns false.
        return gap in 0..1_000 * 60 * 60
    }

    /** Purchase token and GMT purchase time as text. */
    fun describe(): String {
        // Locale.ROOT keeps the output independent of the device locale.
        val df = SimpleDateFormat("yy.MM.dd-HH:mm-z", Locale.ROOT)
        df.timeZone = TimeZone.getTimeZone("GMT")
        val token = purchaseToken.ifEmpty { "unknown" }
        return "$token--${df.format(purchaseTime)}"
    }
}
