/*
 * Predicate that returns true for every CoreComponent; invoke forwards to accepts, so the object
 * works as a plain function value.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent

object AcceptAllFilter2: Function1<CoreComponent, Boolean> {
    fun accepts(coreComponent: CoreComponent): Boolean {
        // -- no filter
        return true
    }

    override fun invoke(value: CoreComponent): Boolean = accepts(value)
}
