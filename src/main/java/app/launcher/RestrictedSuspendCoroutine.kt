/*
 * Base for continuations that must run with no coroutine context: construction rejects any other
 * context, and context always returns EmptyCoroutineContext.
 */
package app.launcher

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base for coroutines with restricted suspension; their context is always empty.
 */
abstract class RestrictedSuspendCoroutine(completion: Continuation<Any?>?) :
    BaseContinuation(completion) {
    init {
        // A null completion passes; otherwise the context must be identical to
        // EmptyCoroutineContext, or require throws IllegalArgumentException.
        require(completion == null || completion.context === EmptyCoroutineContext) {
            "Coroutines with restricted suspension must have EmptyCoroutineContext"
        }
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
