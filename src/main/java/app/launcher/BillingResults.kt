package app.launcher

import com.android.billingclient.api.BillingResult

/** A billing result as the logs and errors show it: its response code and the library's message. */
fun describeBillingResult(result: BillingResult): String =
    "responseCode=${result.responseCode}, debugMessage=${result.debugMessage}"
