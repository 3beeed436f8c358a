/*
 * Predicate over CoreComponent that accepts every component; invoke delegates to accepts, so the
 * object can be passed as a function value.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent

object AcceptAllFilter: Function1<CoreComponent, Boolean> {
    fun accepts(coreComponent: CoreComponent): Boolean =
        // -- no filter
        true

    override fun invoke(value: CoreComponent): Boolean = accepts(value)
}
