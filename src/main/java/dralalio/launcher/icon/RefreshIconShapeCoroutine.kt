/*
 * Rebuilds every item's icon when invoked, after a shape change. It creates a ReinitItemInfoTask
 * for ALL_ICONS with startNow set to false and runs doInBackground directly inside this suspend
 * call.
 */
package dralalio.launcher.icon

import app.launcher.ReinitItemInfoTask
import dralalio.launcher.core.ServiceLocator
import kotlinx.coroutines.CoroutineScope

internal class RefreshIconShapeCoroutine(
    private val serviceLocator: ServiceLocator
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ReinitItemInfoTask(
            serviceLocator,
            ReinitItemInfoTask.ReinitType.ALL_ICONS,
            startNow = false)
            .doInBackground()
    }
}
