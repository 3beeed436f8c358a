package app.launcher

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Records an opening of [item] in the usage table, which ranks the most used apps. */
class LogOpenItemCoroutine(
    private val openTime: MutableDelay,
    private val item: ItemInfo,
    private val launcher: LauncherComponent
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            try {
                launcher.database.sessionDao().addSession(UsageStatsSource.Session(openTime.timestamp, item.info, 0))
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }
    }
}
