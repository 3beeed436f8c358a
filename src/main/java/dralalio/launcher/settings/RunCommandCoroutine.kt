/*
 * Suspend function of a scope that applies the cell's resize to its host and does nothing else.
 */
package dralalio.launcher.settings

import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.CoroutineScope

internal class RunCommandCoroutine(
    private val cell: ResizableWidgetCell
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cell.applyResizeToHost()
    }
}
