/*
 * Lazily builds one ViewModel of viewModelClass: the first read of value pulls the factory and
 * then the store from their providers, asks a ViewModelProvider for the instance and caches it.
 * Later reads return the cached instance without reading the providers again, and isInitialized
 * reports whether that has happened.
 */
package androidx.lifecycle

import kotlin.reflect.KClass
import app.launcher.ValueProvider
import app.launcher.getValue

/**
 * [Lazy] implementation that creates, stores, and returns a [ViewModel]
 * built from a [ViewModelStore] and a [ViewModelProvider.Factory].
 */
class CachedViewModelLazy<VM : ViewModel>(
    private val viewModelClass: KClass<VM>,
    private val storeProducer: ValueProvider<out ViewModelStore>,
    private val factoryProducer: ValueProvider<out ViewModelProvider.Factory>
) : Lazy<VM> {
    private var cached: VM? = null

    override val value: VM
        get() {
            var viewModel = cached
            return if (viewModel == null) {
                val factory = factoryProducer.getValue()
                val store = storeProducer.getValue()
                ViewModelProvider(
                    store,
                    factory
                ).get(viewModelClass.java).also {
                    cached = it
                }
            } else {
                viewModel
            }
        }

    override fun isInitialized(): Boolean = cached != null
}
