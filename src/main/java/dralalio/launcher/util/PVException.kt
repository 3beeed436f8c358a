package dralalio.launcher.util

import dralalio.launcher.purchase.PurchaseInfo

class PVException(val code: Int, val purchase: PurchaseInfo?, cause: Throwable?) : Exception(
    "Error code $code" + (cause?.message?.let { ": $it" } ?: ": No message attached."), cause) {
    // Only these codes are retryable; 0 means success.
    val retryable: Boolean = arrayOf(
        7, 4, 2, 3,
        9, 10).contains(code)
    val success: Boolean = code == 0

    /** The server does not know the purchase (404): the purchase is rejected. */
    fun isRejected(): Boolean = code == 1

    /** Play has no such purchase for the signed-in account: only the user can change that. */
    fun requiresUserAction(): Boolean = code == 8
}
