/*
 * Adapts a callback into a lifecycle Observer that forwards each changed value.
 */
package app.launcher

import androidx.lifecycle.Observer

internal class ObserverWrapper(private val callback: (Any?) -> Unit): Observer<Any?> {
    override fun onChanged(value: Any?) {
        callback.invoke(value)
    }
}
