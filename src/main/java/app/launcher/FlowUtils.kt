/*
 * Small helpers reaching into kotlinx.coroutines internals, which the suppression at the top
 * allows: a buffering shortcut for state flows, a lock-free counter increment, a state flow
 * constructor that accepts null, and two marker symbols.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.launcher

import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.internal.NULL
import kotlinx.coroutines.internal.Symbol

fun <T> bufferImpl(flow: StateFlow<out T>, context: ContextHolder, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> {
    if (ASSERTIONS_ENABLED && capacity == Channel.CONFLATED) {
        throw AssertionError()
    }
    // With capacity 0, 1 or BUFFERED plus DROP_OLDEST the flow comes back as is; capacity 64, for
    // example, goes on to fuseBuffer.
    if ((capacity in 0..1 || capacity == Channel.BUFFERED) && onBufferOverflow == BufferOverflow.DROP_OLDEST) return flow as Flow<T>
    return FlowOperators.fuseBuffer(flow, context, capacity, onBufferOverflow)
}

public fun MutableStateFlow<Int>.addToCounter(valueToAdd: Int) {
    while (true) {
        val oldValue: Int = value
        val newValue: Int = oldValue + valueToAdd
        // compareAndSet fails if another writer changed the value after the read, so the loop
        // rereads and tries again.
        if (this.compareAndSet(oldValue, newValue)) {
            break
        }
    }
}

public fun <T> stateFlowOf(value: T?): MutableStateFlow<T> = StateFlowImpl(value ?: NULL)

val noneSymbol = Symbol("NONE")

val pendingSymbol = Symbol("PENDING")
