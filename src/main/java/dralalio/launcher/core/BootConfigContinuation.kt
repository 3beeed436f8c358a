package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.RemoteConfig
import kotlinx.coroutines.CoroutineScope

internal class BootConfigContinuation(private val context: Context) : suspend (CoroutineScope) -> RemoteConfig {

    override suspend fun invoke(scope: CoroutineScope): RemoteConfig {
        return RemoteConfig(context)
    }
}
