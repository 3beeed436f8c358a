/*
 * Keeps a duplicate-free list of scrollbar callbacks and forwards timeout and stop events to each
 * of them.
 */
package app.launcher

class ListenerRegistry {

    private val listeners = ArrayList<ScrollbarCallback>()

    fun addListener(callback: ScrollbarCallback) {
        if (callback !in listeners) {
            listeners += callback
        }
    }

    fun removeListener(callback: ScrollbarCallback) {
        listeners -= callback
    }

    fun dispatchTimeout(milliseconds: Long) {
        // Iterates a snapshot so callbacks can add or remove listeners while an event is being
        // dispatched.
        listeners.toList().forEach {
            it.setTimeout(milliseconds)
        }
    }

    fun notifyStop() {
        listeners.toList().forEach(ScrollbarCallback::onStop)
    }

}
