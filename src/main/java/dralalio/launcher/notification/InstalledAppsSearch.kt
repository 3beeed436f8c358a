package dralalio.launcher.notification

import app.launcher.WorkspaceModel
import kotlinx.coroutines.CoroutineScope

internal class InstalledAppsSearch(private val workspace: WorkspaceModel) : suspend (CoroutineScope) -> List<AppModel> {

  override suspend fun invoke(scope: CoroutineScope): List<AppModel> = workspace.validCells
}
