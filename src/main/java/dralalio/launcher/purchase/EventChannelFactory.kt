package dralalio.launcher.purchase

import com.android.billingclient.api.ecOENzdLUGFlFKQzzPkmvZri
import kotlinx.coroutines.channels.Channel

object EventChannelFactory : () -> Channel<ecOENzdLUGFlFKQzzPkmvZri> {

    override fun invoke(): Channel<ecOENzdLUGFlFKQzzPkmvZri> {
        return Channel(Channel.UNLIMITED)
    }

}
