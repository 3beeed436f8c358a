/*
 * No-op callback: invoking it calls doNothing, which performs no work.
 */
package app.launcher

internal object EmptyAction : () -> Unit {

    override fun invoke() {
        doNothing()
    }

    fun doNothing() {
        // Do nothing.
    }
}
