/*
 * A suspending action, given a ThemeRecreator typed for T or any supertype.
 */
package app.launcher

interface SuspendBlock<T> {
    suspend fun execute(recreator: ThemeRecreator<in T>)
}
