package app.launcher

/**
 * Only value is redeclared; implementers must still supply Lazy.isInitialized.
 */
interface ValueProvider<R> : Lazy<R> {
    override val value: R
}

/** The provided value, in the form that CachedViewModelLazy reads it. */
fun <R> ValueProvider<R>.getValue(): R = value
