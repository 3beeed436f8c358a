/*
 * Supplies app items by returning the workspace model's valid cells; the given coroutine scope is
 * ignored and nothing is filtered.
 */
package dralalio.launcher.notification

import app.launcher.AppItem
import app.launcher.WorkspaceModel
import kotlinx.coroutines.CoroutineScope

internal class InstalledAppsSearch(private val workspace: WorkspaceModel) : suspend (CoroutineScope) -> List<AppItem> {

  override suspend fun invoke(scope: CoroutineScope): List<AppItem> = workspace.validCells
}
