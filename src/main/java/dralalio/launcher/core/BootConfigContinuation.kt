/*
 * Builds an AppEnvironment from the given Context and calls fetch on it before returning it, as a
 * suspending function that takes a CoroutineScope.
 */
package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.AppEnvironment
import kotlinx.coroutines.CoroutineScope

internal class BootConfigContinuation(private val context: Context) : suspend (CoroutineScope) -> AppEnvironment {

    override suspend fun invoke(scope: CoroutineScope): AppEnvironment {
        return AppEnvironment(context).also { it.fetch() }
    }
}
