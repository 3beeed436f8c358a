package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData whose value, once sent with [sendValue], is delivered only once and only to the
 * first observer that is notified of it. Null values are not delivered.
 */
open class SingleLiveEvent<T> : androidx.lifecycle.MutableLiveData<T>() {

    /**
     * Maps observers passed to observeForever to their wrappers, so removeObserver can find them.
     */
    private val wrappers = ArrayList<ObserverWrapper>(2)

    override fun observeForever(observer: Observer<in T>) {
        hasActiveObservers()
        val wrapper = ObserverWrapper(observer)
        super.observeForever(wrapper)
        wrappers += wrapper
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer is SingleLiveEvent<*>.ObserverWrapper) {
            super.removeObserver(observer)
        } else {
            // Removes every wrapper around this observer, since observeForever can register it
            // more than once.
            val foundWrappers = wrappers.filter { w -> w.observer == observer }
            if (foundWrappers.any()) {
                wrappers -= foundWrappers
                for (w in foundWrappers) {
                    super.removeObserver(w)
                }
            }
        }
    }

    /**
     * Marks the value as pending and sets it, so that the next notified observer receives it.
     */
    fun sendValue(value: T) {
        // Must be set before setValue, which dispatches synchronously to the wrappers.
        pending.set(true)
        setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()
        super.observe(owner, ObserverWrapper(observer))
    }

    private val pending = AtomicBoolean(false)

    inner class ObserverWrapper(val observer: Observer<in T>) : Observer<T> {

        override fun onChanged(t: T) {
            // Only the first wrapper to run clears the flag; every other wrapper skips this value.
            if (pending.compareAndSet(true, false)) {
                if (t != null) {
                    observer.onChanged(t)
                }
                // Clears the stored value so new observers never see it; the nested dispatch
                // delivers nothing because the flag is already false.
                setValue(null)
            }
        }
    }
}
