/*
 * Builds the launcher database and wraps it in a DatabaseSnapshot, as a suspend function taking a
 * CoroutineScope; it runs on the caller's dispatcher.
 */
package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.LauncherDatabaseFactory
import kotlinx.coroutines.CoroutineScope

internal class PreQueriedDbLoader(
    private val context: Context
) : suspend CoroutineScope.() -> DatabaseSnapshot {

    override suspend fun invoke(scope: CoroutineScope): DatabaseSnapshot {
        val db: Database = LauncherDatabaseFactory.buildDatabase(context)
        return DatabaseSnapshot(db)
    }
}
