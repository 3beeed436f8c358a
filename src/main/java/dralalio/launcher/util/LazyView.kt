package dralalio.launcher.util

import android.view.View
import app.launcher.ValueProvider

/**
 * Looks up a view by its id on first access and caches it.
 */
class LazyView<V : View>(
    private val provider: ValueProvider<View>,
    private val viewId: Int
) : Lazy<V> {

    private var cache: V? = null

    /**
     * The provider is read only on the first access, so the view must be findable by then. Later
     * reads return the cached view without another lookup.
     */
    override val value: V
        get() {
            if (cache == null) {
                @Suppress("UNCHECKED_CAST")
                cache = provider.value.findViewById<View>(viewId) as V
            }

            return cache as V
        }

    override fun isInitialized(): Boolean = cache != null
}
