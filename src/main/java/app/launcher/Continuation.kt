/*
 * Declares a contract that exposes a ContextHolder binding and accepts any value through bind.
 */
package app.launcher

interface Continuation<T> {
    val binding: ContextHolder
    fun bind(value: Any)
}
