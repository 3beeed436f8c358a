/*
 * Defines how a scope runs suspend blocks producing R, either for each value of a flow or once
 * after a delay.
 */
package app.launcher

interface ChannelScope<R> {
    fun <Q> collectFlowIn(flow: kotlinx.coroutines.flow.Flow<Q>, block: suspend (Q) -> R)
    fun launchAfterDelay(delay: Long, block: suspend () -> R)
}
