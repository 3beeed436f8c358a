/*
 * Predicate that ignores the component and accepts it only when SdkVersionFlags.isAtLeastOreo is
 * true, so all components get the same result.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SdkVersionFlags

object ConfigFlagFilter : Function1<CoreComponent, Boolean> {
    fun accept(coreComponent: CoreComponent): Boolean {
        return SdkVersionFlags.isAtLeastOreo
    }

    override fun invoke(value: CoreComponent): Boolean {
        return accept(value)
    }
}
