/*
 * Runs a flow body through a SafeCollector tied to the caller's coroutine context, releasing it
 * afterwards. Subclasses supply the emitting logic in collectSafely.
 */
package app.launcher

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.internal.SafeCollector

abstract class AbstractFlow<T> : Flow<T> {
    public final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectSafely(safeCollector)
        } finally {
            // Runs in finally so the collector is released even when collection throws or is
            // cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    public abstract suspend fun collectSafely(collector: FlowCollector<T>)
}
