/*
 * Predicate that accepts all CoreComponents unconditionally; invoke delegates to accepts so
 * callers can pass the object wherever a one-argument function is expected.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent

object AcceptAllPredicate: Function1<CoreComponent, Boolean> {
    fun accepts(coreComponent: CoreComponent): Boolean =
        // -- all components accepted
        true

    override fun invoke(value: CoreComponent): Boolean = accepts(value)
}
