/*
 * Wraps a billing result that may be null in an exception whose message describes the result. It
 * also sorts the response code into two groups: connection problems and retryable errors.
 */
package dralalio.launcher.util

import com.android.billingclient.api.BillingResult
import app.launcher.describeBillingResult

class BRException(private val billingResult: BillingResult?) :
    Exception(billingResult?.let { describeBillingResult(it) } ?: "result is null")
{
    /** The billing service could not be reached. */
    fun isConnectionProblem() = billingResult?.responseCode in listOf(-1, 2, 3)

    // Code 2 counts as both retryable and a connection problem, while a null result is neither.
    val isRetryable get() = billingResult?.responseCode == 6 || billingResult?.responseCode == 2
}
