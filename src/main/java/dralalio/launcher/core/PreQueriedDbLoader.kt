package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.LauncherDatabaseFactory
import kotlinx.coroutines.CoroutineScope

internal class PreQueriedDbLoader(
    private val context: Context
) : suspend CoroutineScope.() -> PreQueriedDb {

    override suspend fun invoke(scope: CoroutineScope): PreQueriedDb {
        val db: Database = LauncherDatabaseFactory.buildDatabase(context)
        return PreQueriedDb(db)
    }
}
