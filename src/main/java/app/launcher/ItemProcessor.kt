/*
 * Handles untyped items, either through suspending process or through non-suspending accept.
 */
package app.launcher

interface ItemProcessor {
    suspend fun process(item: Any?)
    fun accept(item: Any?)
}
