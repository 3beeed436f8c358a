/*
 * Makes a new Channel of BillingResult with unlimited buffer on each call.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.channels.Channel

object EventChannelFactory : () -> Channel<BillingResult> {

    override fun invoke(): Channel<BillingResult> {
        return Channel(Channel.UNLIMITED)
    }

}
