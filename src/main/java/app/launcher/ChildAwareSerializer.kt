/*
 * Extends KSerializer so callers can fetch type-parameter and child serializers.
 */
package app.launcher

import kotlinx.serialization.KSerializer

public interface ChildAwareSerializer<T> : KSerializer<T> {

    public fun typeParametersSerializers(): Array<KSerializer<*>>

    public fun childSerializers(): Array<KSerializer<*>> = emptyArray()
}
